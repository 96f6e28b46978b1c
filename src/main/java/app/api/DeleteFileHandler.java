/*
 * Serves /delete/file, which accepts both POST and GET. It passes the Android Context from the
 * request attributes, with the request and response, to ApiHandler.deleteFiles. The registry
 * builds it with the shared ApiHandler and the flag true.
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

public final class DeleteFileHandler extends MappingHandler {

    public Object controller;

    /**
     * The controller is given to MappingHandler and also kept here typed as Object, so handle must
     * cast it to ApiHandler.
     */
    public DeleteFileHandler(Object controller, Mapping mapping, Addition bodyResolver, boolean responseBody) {
        super(controller, mapping, bodyResolver, responseBody);
        this.controller = controller;
    }

    @Override
    public View handle(HttpRequest request, HttpResponse response) throws IOException {
        // A missing attribute gives a null Context, which is passed on to deleteFiles; a value of
        // another type fails this cast.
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

        // On a POST allowBody is true and the body is fetched before deleteFiles runs; on a GET
        // this step is skipped.
        if (requestMethod.allowBody()) {
            request.getBody();
        }

        getPathVariable(path);
        // Any exception from the cast or deleteFiles is rethrown as is.
        try {
            ((ApiHandler) controller).deleteFiles(context, request, response);
        } catch (Throwable throwable) {
            throw throwable;
        }
        // Returns a view with a null value; deleteFiles had the response to write to.
        return new ObjectView(true, null);
    }
}
