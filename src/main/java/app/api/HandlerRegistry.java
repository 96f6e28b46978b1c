package app.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HandlerRegistry extends b.h.a.f.i.b_2 {
    public IndexPage indexPage;
    public Map<b.h.a.h.b_2, b.h.a.f.i.e_2> handlers;

    public HandlerRegistry() {
        this.indexPage = new IndexPage();
        // LinkedHashMap keeps routes in insertion order; only one route, GET "/", is registered
        // here.
        this.handlers = new LinkedHashMap();
        b.h.a.h.b_2 ojRoute = new b.h.a.h.b_2();
        b.h.a.h.e_2 pathPattern = new b.h.a.h.e_2();
        pathPattern.a("/");
        ojRoute.h(pathPattern);
        b.h.a.h.c_2 methodRule = new b.h.a.h.c_2();
        methodRule.a("GET");
        ojRoute.g(methodRule);
        b.h.a.h.a_2 configuration = new b.h.a.h.a_2();
        // The same route object is both the map key and the adapter's info, so the two stay
        // paired.
        IndexRoute adapter = new IndexRoute(this.indexPage, ojRoute, configuration, false);
        this.handlers.put(ojRoute, adapter);
    }

    @Override
    public Map<b.h.a.h.b_2, b.h.a.f.i.e_2> e() {
        return this.handlers;
    }
}
