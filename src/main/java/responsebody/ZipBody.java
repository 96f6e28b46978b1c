/*
 * Compresses a list of paths into a zip and streams it as the HTTP body, logging how long
 * compression took.
 */
package responsebody;

import android.text.TextUtils;

import app.core.util.FileShareLog;
import app.core.util.ZipUtils;

import com.yanzhenjie.andserver.util.MediaType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import com.yanzhenjie.andserver.http.ResponseBody;

public class ZipBody implements ResponseBody {

    public File zipFile;
    public List<String> entries;

    public ZipBody(List<String> uriPaths, String zipPath) {
        // Both fields are set only when the list is non-null and the path non-empty; otherwise
        // they stay null.
        if (null != uriPaths && !TextUtils.isEmpty(zipPath)) {
            entries = uriPaths;
            zipFile = new File(zipPath);
            FileShareLog.debug("Start compress:" + System.currentTimeMillis() + ",zip path:" + zipFile.getAbsolutePath());
        }
    }

    @Override
    public MediaType contentType() {
        return MediaType.APPLICATION_OCTET_STREAM;

    }

    @Override
    public long contentLength() {
        // -1 marks the length as unknown, since the archive size is only known after compression
        // has run.
        return -1;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // Turns a false result into an IOException so the failure reaches the server as an
        // exception.
        if (!compressTo(outputStream)) {
            throw new IOException("Compress download file failed");
        }
    }

    public final boolean compressTo(OutputStream outputStream) {
        long startTime = System.currentTimeMillis();
        // The response stream is passed in, so ZipUtils writes the compressed bytes itself and
        // nothing is copied here afterwards.
        boolean result = ZipUtils.compressFileList(entries, zipFile.getAbsolutePath(),
                1, outputStream);
        FileShareLog.debug("Compress download file use:" + (System.currentTimeMillis() - startTime));
        return result;
    }
}
