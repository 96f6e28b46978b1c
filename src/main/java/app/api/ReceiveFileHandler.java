/*
 * Bridges an upload route to ApiHandler.receiveFile. handle gathers the request context, runs the
 * body and path-variable steps, and requires a multipart part named file. Without that part it
 * fails before the target runs; with it, the part is passed to the target, which writes the reply
 * into the response.
 */
package app.api;

import android.content.Context;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.http.HttpMethod;

import java.io.IOException;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.multipart.MultipartFile;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.mapping.Addition;
import com.yanzhenjie.andserver.mapping.Mapping;

public final class ReceiveFileHandler extends MappingHandler {
    /**
     * The host from the constructor. It is cast to ApiHandler on each request, so any other type
     * fails with ClassCastException.
     */
    public Object target;

    public ReceiveFileHandler(Object target, Mapping info, Addition config, boolean acceptSuffix) {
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

        // The body is read only when allowBody is true for the method.
        if (httpMethod.allowBody()) {
            request.getBody();
        }

        this.getPathVariable(servePath);
        MultipartFile file = null;
        // Only a multipart request can supply the upload; any other request leaves file null.
        if (multipartRequest != null) {
            // The form field must be named file; a part under any other name is not found.
            MultipartFile filePart = multipartRequest.getFile("file");
            file = filePart;
        }

        // A missing upload stops here with ParamMissingException naming the file parameter, so
        // receiveFile never sees a null part.
        if (file == null) {
            throw new ParamMissingException("file");
        }

        // The context passed along comes from the android.context attribute and is null if that
        // attribute is absent.
        try {
            ((ApiHandler)this.target).receiveFile(file, context, request, response);
        } catch (Throwable e) {
            throw e;
        }

        // true marks a REST result, and the null output leaves the response as receiveFile wrote
        // it.
        return new ObjectView(true, null);
    }
}
