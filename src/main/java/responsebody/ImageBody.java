package responsebody;

import app.core.util.FileShareLog;
import b.h.a.g.h;
import b.h.a.j.e_2;

import com.yanzhenjie.andserver.util.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * image data
 */
public class ImageBody implements h {
	public InputStream image;

	public ImageBody(InputStream inputStream) {
		if (inputStream == null) {
			throw new IllegalArgumentException("The image stream cannot be null.");
		}
		image = inputStream;
	}

	@Override
	public MediaType a() {
		return MediaType.IMAGE_JPEG;
	}

	@Override
	public long contentLength() {
		try {
			return image.available();
		} catch (IOException e) {
			FileShareLog.error("ShowIMageBody.contentLength Error: "+e.getCause());
		}
		return 1;
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		e_2.i(image, outputStream);
	}
}
