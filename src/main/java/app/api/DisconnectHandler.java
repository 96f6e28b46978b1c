package app.api;

import android.content.Context;

import com.yanzhenjie.andserver.http.HttpMethod;

import java.io.IOException;

/**
 * Routes /disconnect to ApiHandler.handleOptions. The controller is stored as Object and cast on
 * each request, so a controller of another type fails with ClassCastException at request time.
 */
public final class DisconnectHandler extends b.h.a.f.i.c_2 {

    public Object controller;

    public DisconnectHandler(Object controller, b.h.a.h.b_2 mapping, b.h.a.h.a_2 bodyResolver, boolean responseBody) {
        super(controller, mapping, bodyResolver, responseBody);
        this.controller = controller;
    }

    @Override
    public b.h.a.f.j.c_2 d(b.h.a.g.b_2 request, b.h.a.g.c_2 response) throws IOException {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod requestMethod = request.getMethod();
        Object converterAttribute = request.getAttribute("http.message.converter");
        if (converterAttribute != null && converterAttribute instanceof b.h.a.f.e_2) {
            b.h.a.f.e_2 converter = (b.h.a.f.e_2) converterAttribute;
        }
        if (request instanceof b.h.a.g.n.c_2) {
            b.h.a.g.n.c_2 typedRequest = (b.h.a.g.n.c_2) request;
        }

        if (requestMethod.a()) {
            request.j();
        }

        f(path);
        try {
            ((ApiHandler) controller).handleOptions(request, response);
        } catch (Throwable throwable) {
            throw throwable;
        }
        // Once handleOptions returns, this always returns a result built from true and null.
        // Exceptions thrown by the controller propagate unchanged.
        return new b.h.a.f.j.b_2(true, null);
    }
}
