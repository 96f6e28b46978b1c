/*
 * Sends a caller-supplied input stream as a JPEG HTTP body and closes that stream once it has been
 * written.
 */
package responsebody;

import app.core.util.FileShareLog;

import com.yanzhenjie.andserver.util.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.util.IOUtils;

/**
 * image data
 */
public class ImageBody implements ResponseBody {
	public InputStream image;

	public ImageBody(InputStream inputStream) {
		if (inputStream == null) {
			throw new IllegalArgumentException("The image stream cannot be null.");
		}
		image = inputStream;
	}

	@Override
	public MediaType contentType() {
		return MediaType.IMAGE_JPEG;
	}

	@Override
	public long contentLength() {
		try {
			// available() gives the bytes readable without blocking, and that count is used as the
			// body length.
			return image.available();
		} catch (IOException e) {
			FileShareLog.error("ShowIMageBody.contentLength Error: "+e.getCause());
		}
		return 1;
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		try {
			IOUtils.write(image, outputStream);
		} finally {
			// The stream is closed even if the copy fails, so an ImageBody can be written only
			// once.
			image.close();
		}
	}
}
