package app.core.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * File kinds by MIME type: the type of a file (told by its extension), the category tests on a
 * type, and the MediaStore selection of documents by extension.
 */
public final class FileTypes {
    public static final String[] documentExtensions = {"doc", "ppt", "pdf", "xls", "txt", "docx", "xlsx", "pptx"};
    private static final List<String> documentTypes = Arrays.asList("text/plain", "application/pdf",
            "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation");

    private FileTypes() {
    }

    public static boolean isImage(String type) {
        return type != null && type.startsWith("image/");
    }

    public static boolean isAudio(String type) {
        return type != null && type.startsWith("audio/");
    }

    public static boolean isVideo(String type) {
        return type != null && type.startsWith("video/");
    }

    public static boolean isApp(String type) {
        return "application/vnd.android.package-archive".equals(type);
    }

    public static boolean isDocument(String type) {
        return documentTypes.contains(type);
    }

    /** The MIME type of the file, the type tests above take. */
    public static String typeOf(File file) {
        return getMimeType(file);
    }

    /** MediaStore selection of the files whose _data ends with one of the extensions. */
    public static String buildSelection(String[] extensions) {
        StringBuilder selection = new StringBuilder("(");
        for (int i = 0; i < extensions.length; i++) {
            selection.append(i == 0 ? "" : " OR ").append("_data LIKE '%.").append(extensions[i]).append("'");
        }
        return selection.append(")").toString();
    }

    /** The MIME type of the file's extension, "*&#47;*" when it is unknown. */
    public static String getMimeType(File file) {
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "*/*";
    }
}
