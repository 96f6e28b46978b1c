/*
 * splitFile writes a file's chunks under the hub data directory, and listChunks rebuilds their
 * paths from the directory's file count. The two therefore rely on the chunks being named 0 up to
 * count minus one.
 */
package tct.datahub.support;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a file into chunks of chunkSize bytes, named 0, 1, ... in a directory of their own.
 */
public class FileSplitter {

    /**
     * Returns the chunk directory, or null when splitting fails.
     */
    public static String splitFile(Context context, String sourceKey, String path, int chunkSize) {
        String dir = FileUtil.getHubDataDir(context) + sourceKey + "_split" + File.separator;
        FileUtil.createDir(dir);
        byte[] buffer = new byte[chunkSize];
        try (InputStream in = new FileInputStream(path)) {
            int index = 0;
            // Each read fills at most chunkSize bytes, which become the next numbered file. A
            // 2,500-byte file with chunkSize 1,000, read in full buffers, gives 0 (1,000 bytes), 1
            // (1,000) and 2 (500). read returns -1 at the end, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; index++) {
                try (FileOutputStream out = new FileOutputStream(dir + index)) {
                    out.write(buffer, 0, n);
                }
            }
            return dir;
        } catch (IOException e) {
            return null;
        }
    }

    public static List<String> listChunks(String dir) throws IOException {
        String[] names = new File(dir).list();
        if (names == null) {
            throw new IOException("no chunks in " + dir);
        }
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            chunks.add(dir + i);
        }
        return chunks;
    }
}
