package app.api;

import com.yanzhenjie.andserver.mapping.Mime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the fixed route table for the HTTP server. All routes share the one ApiHandler created
 * here, so any state it holds is shared by requests to every path.
 */
public final class ApiHandlerRegistry extends b.h.a.f.i.b_2 {

    public ApiHandler controller;
    /**
     * LinkedHashMap keeps insertion order, so iterating the map returned by e() visits routes in
     * the order they are registered below.
     */
    public Map<b.h.a.h.b_2, b.h.a.f.i.e_2> handlers;

    public ApiHandlerRegistry() {
        this.controller = new ApiHandler();
        this.handlers = new LinkedHashMap<>();

        b.h.a.h.b_2 mapping;
        b.h.a.h.e_2 path;
        b.h.a.h.c_2 method;
        b.h.a.h.a_2 bodyResolver;
        b.h.a.f.i.e_2 handler;
        Mime mime;

        // Each route gets new mapping, path, method and body resolver objects. The map stores
        // references, so changing an object already used by an earlier route would also change
        // that route's stored key.
        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/download");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        // /download and /delete/file take both POST and GET, /upload takes POST only, and every
        // other route takes GET only.
        method.a("POST");
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        // Only /download is given "application/octet-stream". The listing, count, search and
        // phone-info routes get the JSON type with UTF-8.
        mime.a("application/octet-stream");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        // Every handler gets the same controller and the flag true.
        handler = new DownloadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/delete/file");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("POST");
        method.a("GET");
        mapping.g(method);
        // No Mime is attached here. The mime variable still holds the /download object, but it is
        // not passed to this mapping. The thumbnail, source image, connect, disconnect,
        // clearRedPoint, login and upload routes skip it the same way.
        bodyResolver = new b.h.a.h.a_2();

        handler = new DeleteFileHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/files/load");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new FilesLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/directory/load");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new DirectoryLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/pictures/load");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new PicturesLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/show/thumbnail");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        bodyResolver = new b.h.a.h.a_2();

        handler = new ThumbnailHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/show/source/image");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        bodyResolver = new b.h.a.h.a_2();

        handler = new SourceImageHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/videos/load");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new VideosLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/audios/load");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new AudiosLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/installers/load");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new InstallersLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/documents/load");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new DocumentsLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/category/file/count");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new CategoryFileCountHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/recent/load");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new RecentLoadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/search/file");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new SearchFileHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/connect");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        bodyResolver = new b.h.a.h.a_2();

        handler = new ConnectHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/disconnect");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        bodyResolver = new b.h.a.h.a_2();

        handler = new DisconnectHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/loadPhoneInfo");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        mime = new Mime();
        mime.a("application/json;charset=UTF-8");
        mapping.i(mime);
        bodyResolver = new b.h.a.h.a_2();

        handler = new PhoneInfoHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/clearRedPoint");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        bodyResolver = new b.h.a.h.a_2();

        handler = new ClearRedPointHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/login");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        method.a("GET");
        mapping.g(method);
        bodyResolver = new b.h.a.h.a_2();

        handler = new LoginHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);

        mapping = new b.h.a.h.b_2();
        path = new b.h.a.h.e_2();
        path.a("/upload");
        mapping.h(path);
        method = new b.h.a.h.c_2();
        // This is the only route registered without GET.
        method.a("POST");
        mapping.g(method);
        bodyResolver = new b.h.a.h.a_2();

        handler = new UploadHandler(controller, mapping, bodyResolver, true);
        handlers.put(mapping, handler);
    }

    @Override
    public Map<b.h.a.h.b_2, b.h.a.f.i.e_2> e() {
        return handlers;
    }
}
