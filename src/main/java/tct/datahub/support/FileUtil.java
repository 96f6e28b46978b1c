package tct.datahub.support;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import app.core.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the upload pipeline. dataDir is the app's files directory, set by ConfigStore when the
 * SDK starts; the hub data directory below it holds the JSON batches and their zip.
 */
public class FileUtil {
    public static String dataDir = "";

    /**
     * Reads one string of a preferences-format XML file; "" when the file or the key is absent.
     */
    public static String readXmlValue(String key, String dir, String file) throws Exception {
        File f = new File(dir, file);
        if (!f.exists()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(f)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && key.equals(parser.getAttributeValue(null, "name"))) {
                    return parser.nextText();
                }
            }
        }
        return "";
    }

    public static String getDataPath() {
        return getDataDir();
    }

    public static String getDataDir() {
        return dataDir;
    }

    public static String getDataHubDir(Context context) {
        return getHubDataDir(context);
    }

    public static String getHubDataDir(Context context) {
        return context.getFilesDir().getPath() + File.separator + "datahub" + File.separator;
    }

    public static void createDir(String dir) {
        new File(dir).mkdirs();
    }

    public static boolean prepareFile(String dir, String name) {
        createDir(dir);
        try {
            return new File(dir, name).createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeStringToFile(String data, String fileName) {
        createDir(getDataDir());
        try (FileOutputStream out = new FileOutputStream(getDataDir() + fileName)) {
            out.write(data.getBytes("utf-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a directory with all it holds; null is ignored.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            deleteFile(new File(path));
        }
    }

    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static String getBaseName(File file) {
        return FileUtils.getFileNameWithoutExtension(file.getPath());
    }

    /**
     * The zip beside a file or directory: "a/datahub/" and "a/datahub" give "a/datahub.zip".
     */
    public static String getZipPath(String localPath) {
        if (localPath.endsWith(File.separator)) {
            localPath = localPath.substring(0, localPath.length() - 1);
        }
        return localPath + ".zip";
    }
}
