/*
 * Registers the root route. The constructor builds a Mapping that matches GET on "/" and stores an
 * IndexRoute for it, bound to the one IndexPage instance held in indexPage. The framework reads
 * routes through getMappingMap and the host object through getHost, and both return these fields.
 */
package app.api;

import java.util.LinkedHashMap;
import java.util.Map;
import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.mapping.Addition;
import com.yanzhenjie.andserver.mapping.Mapping;
import com.yanzhenjie.andserver.mapping.Method;
import com.yanzhenjie.andserver.mapping.Path;

public final class HandlerRegistry extends MappingAdapter {
    public IndexPage indexPage;
    public Map<Mapping, RequestHandler> handlers;

    public HandlerRegistry() {
        this.indexPage = new IndexPage();
        this.handlers = new LinkedHashMap();
        Mapping ojRoute = new Mapping();
        Path pathPattern = new Path();
        pathPattern.addRule("/");
        ojRoute.setPath(pathPattern);
        Method methodRule = new Method();
        methodRule.addRule("GET");
        ojRoute.setMethod(methodRule);
        Addition configuration = new Addition();
        // The Addition is created empty and acceptSuffix is false. The same Mapping object serves
        // as the handler's info and as the map key.
        IndexRoute adapter = new IndexRoute(this.indexPage, ojRoute, configuration, false);
        this.handlers.put(ojRoute, adapter);
    }

    @Override
    public Map<Mapping, RequestHandler> getMappingMap() {
        return this.handlers;
    }

    @Override
    protected Object getHost() {
        return this.indexPage;
    }
}
