package tct.datahub.support;

import app.core.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the upload files.
 */
public class ArchiveWriter {

    /**
     * Writes a zip at zipPath holding one entry with the given content. Returns zipPath, or null
     * when writing fails.
     */
    public static String unzipFile(String content, String entryName, String zipPath) {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content.getBytes("utf-8"));
            zip.closeEntry();
            return zipPath;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Zips the files directly in dir (not its subdirectories) into zipPath.
     */
    public static boolean zipDirectory(String dir, String zipPath) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return false;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : files) {
                if (file.isFile()) {
                    ZipUtils.addToZip(zip, file, file.getName(), false);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
