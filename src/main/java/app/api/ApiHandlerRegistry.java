/*
 * Builds the route table that AndServer uses to send HTTP requests to this app's API. The
 * constructor creates one ApiHandler and twenty Mapping entries. Each entry pairs a path rule, a
 * set of allowed HTTP methods and, on most routes, a produced content type with a MappingHandler
 * subclass that forwards to one ApiHandler method. Every handler gets the same controller
 * instance, so any state ApiHandler holds is shared by all routes. The framework reads the
 * finished table through getMappingMap and the controller through getHost, and nothing is added
 * after construction.
 */
package app.api;

import com.yanzhenjie.andserver.mapping.Mime;

import java.util.LinkedHashMap;
import java.util.Map;
import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.mapping.Addition;
import com.yanzhenjie.andserver.mapping.Mapping;
import com.yanzhenjie.andserver.mapping.Method;
import com.yanzhenjie.andserver.mapping.Path;

/**
 * Supplies AndServer's MappingAdapter with its mapping table and host object; request matching
 * itself is left to the framework.
 */
public final class ApiHandlerRegistry extends MappingAdapter {

    /**
     * The one controller shared by every handler built below and returned by getHost. Each handler
     * keeps the reference it was given, so assigning a new object here after construction would
     * not reach them.
     */
    public ApiHandler controller;
    /**
     * Route table keyed by Mapping; the LinkedHashMap keeps entries in the order they are put,
     * from /download through /upload.
     */
    public Map<Mapping, RequestHandler> handlers;

    /**
     * Every block below follows the same steps: a new Mapping, a new Path with one rule, a new
     * Method with its verbs, an optional new Mime set as the produced type, and a fresh empty
     * Addition. It then builds a handler with the shared controller and the flag true and stores
     * it under that Mapping.
     */
    public ApiHandlerRegistry() {
        this.controller = new ApiHandler();
        this.handlers = new LinkedHashMap<>();

        // These locals are reassigned for every route. Each block creates new Path, Method, Mime
        // and Addition objects, so no rule carries over from one route to the next. A block that
        // never calls setProduce leaves its Mapping with no produced type, even though mime still
        // holds the previous block's object.
        Mapping mapping;
        Path path;
        Method method;
        Addition bodyResolver;
        RequestHandler handler;
        Mime mime;

        // /download accepts both POST and GET and declares application/octet-stream. It is the
        // only route here whose produced type is not JSON or absent.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/download");
        mapping.setPath(path);
        method = new Method();
        method.addRule("POST");
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/octet-stream");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new DownloadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        // /delete/file also accepts POST as well as GET, so when a body is sent, DeleteFileHandler
        // fetches it before calling deleteFiles.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/delete/file");
        mapping.setPath(path);
        method = new Method();
        method.addRule("POST");
        method.addRule("GET");
        mapping.setMethod(method);
        bodyResolver = new Addition();

        handler = new DeleteFileHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        // The listing routes from /files/load on are GET only and declare
        // application/json;charset=UTF-8 as their produced type, except where a block below skips
        // setProduce.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/files/load");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new QueryFileListHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/directory/load");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new QueryFileListDirectHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/pictures/load");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new QueryImageListHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        // /show/thumbnail and the /show/source/image route after it are GET only and declare no
        // produced type.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/show/thumbnail");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        bodyResolver = new Addition();

        handler = new ShowThumbnailHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/show/source/image");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        bodyResolver = new Addition();

        handler = new StreamFileHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        // /videos/load is bound to QueryCategoryListHandler. Which ApiHandler method runs depends
        // on the handler class chosen here, not on the path text.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/videos/load");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new QueryCategoryListHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/audios/load");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new AudiosLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/installers/load");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new InstallersLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/documents/load");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new QueryDocumentListHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/category/file/count");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new QueryFileTotalHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        // /recent/load is served by QueryDiskUsageHandler, and /loadPhoneInfo further down by
        // QueryStorageInfoHandler. As with /videos/load, check the handler class before changing
        // what a path returns.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/recent/load");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new QueryDiskUsageHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/search/file");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new SearchFilesHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        // /connect, /disconnect, /clearRedPoint and /login are GET-only routes with no produced
        // type.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/connect");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        bodyResolver = new Addition();

        handler = new ConnectHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/disconnect");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        bodyResolver = new Addition();

        handler = new DisconnectHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/loadPhoneInfo");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        mime = new Mime();
        mime.addRule("application/json;charset=UTF-8");
        mapping.setProduce(mime);
        bodyResolver = new Addition();

        handler = new QueryStorageInfoHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/clearRedPoint");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        bodyResolver = new Addition();

        handler = new ClearRedPointHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new Mapping();
        path = new Path();
        path.addRule("/login");
        mapping.setPath(path);
        method = new Method();
        method.addRule("GET");
        mapping.setMethod(method);
        bodyResolver = new Addition();

        handler = new LoginHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        // /upload is the only route that accepts POST alone; this mapping does not allow a GET to
        // this path.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/upload");
        mapping.setPath(path);
        method = new Method();
        method.addRule("POST");
        mapping.setMethod(method);
        bodyResolver = new Addition();

        handler = new ReceiveFileHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);
    }

    /**
     * Returns the field itself rather than a copy, holding exactly the twenty entries the
     * constructor stored.
     */
    @Override
    public Map<Mapping, RequestHandler> getMappingMap() {
        return handlers;
    }

    /**
     * Supplies the same ApiHandler instance that every handler in the table was built with.
     */
    @Override
    protected Object getHost() {
        return controller;
    }
}
