package app.core.util;

import app.filemanager.util.MimeTypes;

import java.io.File;
import java.util.Arrays;

/**
 * File kinds by MIME type for PC share, answered by the file manager's MimeTypes: the type of a
 * file, the category tests on a type, and the MediaStore selection of documents by extension.
 */
public final class FileTypes {
    public static final String[] documentExtensions = MimeTypes.documentExtensions;

    private FileTypes() {
    }

    public static boolean isImage(String type) {
        return MimeTypes.isImage(type);
    }

    public static boolean isAudio(String type) {
        return MimeTypes.isAudio(type);
    }

    public static boolean isVideo(String type) {
        return MimeTypes.isVideo(type);
    }

    public static boolean isApp(String type) {
        return MimeTypes.isApk(type);
    }

    public static boolean isDocument(String type) {
        return Arrays.asList(MimeTypes.mimeGroupH).contains(type);
    }

    /** The MIME type of the file, the type tests above take. */
    public static String typeOf(File file) {
        return MimeTypes.getMimeType(file);
    }

    public static String getMimeType(File file) {
        return typeOf(file);
    }

    /** MediaStore selection of the files whose _data ends with one of the extensions. */
    public static String buildSelection(String[] extensions) {
        StringBuilder selection = new StringBuilder("(");
        for (int i = 0; i < extensions.length; i++) {
            selection.append(i == 0 ? "" : " OR ").append("_data LIKE '%.").append(extensions[i]).append("'");
        }
        return selection.append(")").toString();
    }
}
