/*
 * Handles GET / by asking the IndexPage host for its view path and returning it as a non-REST
 * view, so the framework forwards to /index.html instead of writing a body. The request
 * attributes, body step and path variables are handled the same way as in the API handlers.
 */
package app.api;

import android.content.Context;

import com.yanzhenjie.andserver.http.HttpMethod;

import java.io.IOException;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.mapping.Addition;
import com.yanzhenjie.andserver.mapping.Mapping;

public final class IndexRoute extends MappingHandler {
    /**
     * Must be an IndexPage, because handle casts it on every request.
     */
    public Object target;

    public IndexRoute(Object target, Mapping info, Addition config, boolean acceptSuffix) {
        super(target, info, config, acceptSuffix);
        this.target = target;
    }

    @Override
    public View handle(HttpRequest request, HttpResponse response) throws IOException {
        Context context = (Context)request.getAttribute("android.context");
        String servePath = request.getPath();
        HttpMethod httpMethod = request.getMethod();
        Object converterAttribute = request.getAttribute("http.message.converter");
        MessageConverter converter = null;
        if (converterAttribute != null && converterAttribute instanceof MessageConverter) {
            converter = (MessageConverter)converterAttribute;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest)request;
        }

        // Only methods whose allowBody is true reach getBody, so a plain GET to this route skips
        // it.
        if (httpMethod.allowBody()) {
            request.getBody();
        }

        this.getPathVariable(servePath);
        String viewPath = null;

        try {
            viewPath = ((IndexPage)this.target).getViewPath();
        } catch (Throwable e) {
            throw e;
        }

        // false marks viewPath as a view name rather than a response body, and the forward: prefix
        // makes the server answer the same request with /index.html.
        return new ObjectView(false, viewPath);
    }
}
