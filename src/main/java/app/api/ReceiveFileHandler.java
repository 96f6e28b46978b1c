package app.api;

import android.content.Context;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.http.HttpMethod;

import java.io.IOException;

/**
 * Hands the multipart part named "file" to ApiHandler.receiveFile along with the Context, request
 * and response.
 */
public final class ReceiveFileHandler extends b.h.a.f.i.c_2 {
    public Object target;

    /**
     * Any object is accepted; it is cast to ApiHandler per request, so a wrong type fails only
     * then.
     */
    public ReceiveFileHandler(Object target, b.h.a.h.b_2 info, b.h.a.h.a_2 config, boolean acceptSuffix) {
        super(target, info, config, acceptSuffix);
        this.target = target;
    }

    @Override
    public b.h.a.f.j.c_2 d(b.h.a.g.b_2 request, b.h.a.g.c_2 response) throws IOException {
        Context context = (Context)request.getAttribute("android.context");
        String servePath = request.getPath();
        HttpMethod httpMethod = request.getMethod();
        Object converterAttribute = request.getAttribute("http.message.converter");
        b.h.a.f.e_2 converter = null;
        if (converterAttribute != null && converterAttribute instanceof b.h.a.f.e_2) {
            converter = (b.h.a.f.e_2)converterAttribute;
        }

        b.h.a.g.n.c_2 multipartRequest = null;
        if (request instanceof b.h.a.g.n.c_2) {
            multipartRequest = (b.h.a.g.n.c_2)request;
        }

        if (httpMethod.a()) {
            request.j();
        }

        this.f(servePath);
        b.h.a.g.n.b_2 file = null;
        if (multipartRequest != null) {
            b.h.a.g.n.b_2 filePart = multipartRequest.c("file");
            file = filePart;
        }

        // A request that is not multipart, or whose lookup for "file" returns null, fails with
        // ParamMissingException before receiveFile is called.
        if (file == null) {
            throw new ParamMissingException("file");
        }

        // Target exceptions propagate unchanged; the result is built only on normal return.
        try {
            ((ApiHandler)this.target).receiveFile(file, context, request, response);
        } catch (Throwable e) {
            throw e;
        }

        return new b.h.a.f.j.b_2(true, null);
    }
}
