/*
 * Streams a whole file as an octet-stream HTTP body whose declared length is the file's size.
 */
package responsebody;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import com.yanzhenjie.andserver.util.MediaType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.util.IOUtils;

public class FileBody implements ResponseBody {

    public File file;

    /**
     * Rejects null at construction so contentLength and writeTo can use the file without checks.
     */
    public FileBody(File file) {
        if (file == null)
            throw new IllegalArgumentException("The file cannot be null.");
        this.file = file;
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return MediaType.APPLICATION_OCTET_STREAM;
    }

    @Override
    public long contentLength() {
        // Read on each call; File.length returns 0 for a file that does not exist.
        return file.length();
    }

    @Override
    public void writeTo(@NonNull OutputStream stream) throws IOException  {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            IOUtils.write(fis, stream);
        } finally {
            // Runs even when the copy throws, so the input stream is closed on every path; the
            // output stream is not closed here.
            IOUtils.closeQuietly(fis);
        }
    }

}
