package app.filemanager.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obdarel.filemanager.model.FileInfo;

import java.io.File;
import java.util.Locale;

/**
 * MIME types by file extension, the type tests the lists use, and the MIME groups of the archive,
 * installer and document categories.
 */
public class MimeTypes {

    /** Archives. */
    public static final String[] mimeGroupD = {"application/zip", "application/rar", "application/vnd.rar", "application/x-rar-compressed",
            "application/x-tar", "application/x-7z-compressed", "application/gzip", "application/x-gzip"};

    /** Installers. */
    public static final String[] mimeGroupG = {"application/vnd.android.package-archive"};

    /** Documents. */
    public static final String[] mimeGroupH = {"text/plain", "application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"};

    public static final String[] documentExtensions = {"txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx"};

    /**
     * The MediaStore selection of the files whose MIME type is in the group.
     */
    public static String selectionFor(String[] group) {
        return "mime_type in ('" + TextUtils.join("','", group) + "')";
    }

    /**
     * The lower-case extension without the dot, "" when the name has none.
     */
    public static String getExtension(File file) {
        return FileUtils.getExtension(file.getName());
    }

    /**
     * The MIME type of the file's extension, "*&#47;*" when it is unknown.
     */
    public static String getMimeType(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file));
        return type == null ? "*/*" : type;
    }

    public static boolean isApk(String mime) {
        return mimeGroupG[0].equals(mime);
    }

    public static boolean isWeb(String mime) {
        return "text/html".equals(mime) || "application/xhtml+xml".equals(mime);
    }

    public static boolean isZip(String mime) {
        return mime != null && contains(mimeGroupD, mime);
    }

    /**
     * An image/ type, or the bare "image" that the album covers carry.
     */
    public static boolean isImage(String mime) {
        return mime != null && (mime.startsWith("image/") || mime.equals("image"));
    }

    public static boolean isImageType(String mime) {
        return isImage(mime);
    }

    public static boolean isVideo(String mime) {
        return mime != null && mime.startsWith("video/");
    }

    public static boolean isVideoType(String mime) {
        return isVideo(mime);
    }

    public static boolean isAudio(String mime) {
        return mime != null && mime.startsWith("audio/");
    }

    public static boolean isAudioType(String mime) {
        return isAudio(mime);
    }

    public static boolean isDocument(String extension) {
        return extension != null && contains(documentExtensions, extension.toLowerCase(Locale.ROOT));
    }

    /**
     * "image", "video", "audio" or "other".
     */
    public static String getCategory(FileInfo info) {
        if (isImage(info.mimeType)) {
            return "image";
        } else if (isVideo(info.mimeType)) {
            return "video";
        } else if (isAudio(info.mimeType)) {
            return "audio";
        }
        return "other";
    }

    private static boolean contains(String[] group, String value) {
        for (String item : group) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
