/*
 * Serves the GET-only /clearRedPoint route by calling ApiHandler.returnEmpty with the request and
 * response; no Context is passed along. The registry builds it with the shared ApiHandler and the
 * flag true, and declares no produced type for this path.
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

public final class ClearRedPointHandler extends MappingHandler {

    public Object controller;

    /**
     * The controller goes to MappingHandler and is also kept here as a plain Object, so handle
     * casts it to ApiHandler before calling it.
     */
    public ClearRedPointHandler(Object controller, Mapping mapping, Addition bodyResolver, boolean responseBody) {
        super(controller, mapping, bodyResolver, responseBody);
        this.controller = controller;
    }

    @Override
    public View handle(HttpRequest request, HttpResponse response) throws IOException {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod requestMethod = request.getMethod();
        Object converterAttribute = request.getAttribute("http.message.converter");
        if (converterAttribute != null && converterAttribute instanceof MessageConverter) {
            MessageConverter converter = (MessageConverter) converterAttribute;
        }
        if (request instanceof MultipartRequest) {
            MultipartRequest typedRequest = (MultipartRequest) request;
        }

        // For GET requests allowBody is false, so no body is read on this route.
        if (requestMethod.allowBody()) {
            request.getBody();
        }

        getPathVariable(path);
        // A failed cast or any exception thrown by returnEmpty leaves handle as is.
        try {
            ((ApiHandler) controller).returnEmpty(request, response);
        } catch (Throwable throwable) {
            throw throwable;
        }
        // The view holds a null value; returnEmpty receives the response directly.
        return new ObjectView(true, null);
    }
}
