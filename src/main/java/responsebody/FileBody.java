package responsebody;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b.h.a.g.h;
import b.h.a.j.e_2;

import com.yanzhenjie.andserver.util.MediaType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileBody implements h {

    public File file;

    public FileBody(File file) {
        if (file == null)
            throw new IllegalArgumentException("The file cannot be null.");
        this.file = file;
    }

    @Nullable
    @Override
    public MediaType a() {
        return MediaType.APPLICATION_OCTET_STREAM;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(@NonNull OutputStream stream) throws IOException  {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            e_2.i(fis, stream);
        } finally {
            e_2.a(fis);
        }
    }

}
