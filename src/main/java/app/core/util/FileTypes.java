package app.core.util;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * File kinds told by the name's extension, grouped as FileUtils.getCategoryOfName groups them, the
 * MediaStore selection of documents and the MIME type that opens a file.
 */
public final class FileTypes {
    public static final String[] documentExtensions = {"doc", "ppt", "pdf", "xls", "txt", "docx", "xlsx", "pptx"};

    private FileTypes() {
    }

    public static boolean isImage(String name) {
        return "image".equals(FileUtils.getCategoryOfName(name));
    }

    public static boolean isAudio(String name) {
        return "audio".equals(FileUtils.getCategoryOfName(name));
    }

    public static boolean isVideo(String name) {
        return "video".equals(FileUtils.getCategoryOfName(name));
    }

    public static boolean isApp(String name) {
        return "app".equals(FileUtils.getCategoryOfName(name));
    }

    public static boolean isDocument(String name) {
        return "document".equals(FileUtils.getCategoryOfName(name));
    }

    /** "folder" for a directory, else the category of its name. */
    public static String typeOf(File file) {
        return FileUtils.getTypeOfFile(file);
    }

    /** MediaStore selection of the files whose _data ends with one of the extensions. */
    public static String buildSelection(String[] extensions) {
        StringBuilder selection = new StringBuilder("(");
        for (int i = 0; i < extensions.length; i++) {
            selection.append(i == 0 ? "" : " OR ").append("_data LIKE '%.").append(extensions[i]).append("'");
        }
        return selection.append(")").toString();
    }

    public static String getMimeType(File file) {
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "*/*";
    }
}
