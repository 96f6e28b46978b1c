/*
 * Sets up AndServer to serve static files from the "/web" assets folder and sets the multipart
 * upload limits.
 */
package app.core.transfer;

import android.content.Context;

import java.io.File;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.AssetsWebsite;

/**
 * AndServer 的配置。
 */
public class WebServerConfigurer implements WebConfig {

    @Override
    public void onConfig(Context context, WebConfig.Delegate delegate) {
        // 配置web目录。
        delegate.addWebsite(new AssetsWebsite(context, "/web"));
        Multipart.Builder builder = Multipart.newBuilder();
        // A value of -1 removes the size limit for the whole request and for each file.
        builder.allFileMaxSize(-1L);
        builder.fileMaxSize(-1L);
        // Parts larger than 10 KiB are written to the temp directory under the cache directory
        // instead of being held in memory.
        builder.maxInMemorySize(10 * 1024);
        builder.uploadTempDir(new File(context.getCacheDir(), "_server_upload_cache_"));
        // 配置服务器参数。
        delegate.setMultipart(builder.build());
    }
}
