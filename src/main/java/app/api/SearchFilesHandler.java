package app.api;

import android.content.Context;

import com.yanzhenjie.andserver.http.HttpMethod;

import java.io.IOException;

/**
 * Forwards each request to ApiHandler.searchFiles with the Context stored on the request.
 */
public final class SearchFilesHandler extends b.h.a.f.i.c_2 {
    public Object target;

    /**
     * Any object is accepted; it is cast to ApiHandler per request, so a wrong type fails only
     * then.
     */
    public SearchFilesHandler(Object target, b.h.a.h.b_2 info, b.h.a.h.a_2 config, boolean acceptSuffix) {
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
        // Target exceptions propagate unchanged; the result is built only on normal return.
        try {
            ((ApiHandler)this.target).searchFiles(context, request, response);
        } catch (Throwable e) {
            throw e;
        }

        return new b.h.a.f.j.b_2(true, null);
    }
}
