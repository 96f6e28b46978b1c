package app.core.transfer;

import android.content.Context;

import java.io.File;

/**
 * AndServer 的配置。
 */
public class WebServerConfigurer implements b.h.a.f.h.c_2 {

    /**
     * Settings are built fresh on each call and handed to the delegate only after every field is
     * set.
     */
    @Override
    public void a(Context context, b.h.a.f.h.c_2.a_2 delegate) {
        // 配置web目录。
        delegate.b(new b.h.a.f.k.a_2(context, "/web"));
        b.h.a.f.h.b_2.b_3 builder = b.h.a.f.h.b_2.e();
        builder.e(-1L);
        builder.g(-1L);
        builder.h(10 * 1024);
        builder.i(new File(context.getCacheDir(), "_server_upload_cache_"));
        // 配置服务器参数。
        delegate.a(builder.f());
    }
}
