/*
 * Extracts a .rar archive with junrar into a destination folder, one header at a time. Two copies
 * of the same entry loop run: when StoragePaths.isWritablePath(store) holds, folders and files are
 * created through FileUtils helpers and content-resolver streams; otherwise through mkdirs and
 * FileOutputStream. Each entry name is normalized, then checked with isInsideDirectory against the
 * destination; an entry that escapes it is skipped and the run is marked failed. Failures of
 * single entries are logged and extraction continues. Cancellation is polled before each entry,
 * and the result is false whenever anything failed or the run was cancelled.
 */
package app.archive;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import app.activity.StoragePaths;
import app.filemanager.util.FileUtils;
import app.filemanager.util.MimeTypes;
import app.filemanager.util.Logger;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RarExtractor extends ArchiveExtractor {

    public RarExtractor(Context context) {
        super(context);
    }

    @Override
    public boolean canHandle(String archivePath) {
        return true;
    }

    @Override
    public boolean extract(String archivePath, String store) {
        // Clears a flag left from an earlier run, so a cancel made before this call is dropped.
        cancelled = false;
        // Only the extension is checked, case-insensitively, so "A.RAR" passes and any other name
        // returns false at once.
        if (!archivePath.toLowerCase().endsWith(".rar")) {
            return false;
        }
        // Starts true and is only ever set false, so one failing entry makes the result false
        // while later entries are still extracted.
        boolean succeed = true;
        // Both branches below differ only in how folders and files are created and in the progress
        // state they report (2 or 3).
        if (StoragePaths.getInstance().isWritablePath(store)) {
            File dest = new File(store);
            if (!dest.exists()) {
                if (!dest.mkdirs()) {
                    FileUtils.createDirWithPermission(context, dest);
                }
            }

            Archive rar = null;
            try {
                FileHeader rh;
                rar = new Archive(new File(archivePath));
                rh = rar.nextFileHeader();
                // The header count is the progress total; count starts at 1, so the first report
                // reads 1 of size.
                int size = rar.getFileHeaders().size();
                int count = 1;
                while (rh != null) {
                    // Checked once per entry, so the entry in progress completes before the loop
                    // stops.
                    if (cancelled) {
                        break;
                    }
                    String fileName;
                    // Prefers the Unicode name and falls back to the plain name string when it is
                    // empty.
                    if (rh.getFileNameW().isEmpty()) {
                        fileName = rh.getFileNameString();
                    } else {
                        fileName = rh.getFileNameW();
                    }

                    File targetFile;
                    if (rh.isDirectory()) {
                        // RAR names use backslashes; replacing them with the platform separator
                        // turns "docs\img" into the nested path "docs/img" under dest.
                        fileName = fileName.replace("\\", File.separator);
                        targetFile = new File(dest + File.separator + fileName);
                        // A name such as "..\x" resolves outside dest and is skipped. The header
                        // must be advanced before continue, or the loop would revisit the same
                        // entry forever.
                        if (!isInsideDirectory(dest, targetFile)) {
                            succeed = false;
                            rh = rar.nextFileHeader();
                            continue;
                        }
                        if (!targetFile.exists()) {
                            if (!targetFile.mkdirs()) {
                                FileUtils.createDirWithPermission(context, targetFile);
                            }
                        }
                        if (progressListener != null) {
                            progressListener.onProgress(2, targetFile, count++, size);
                        }

                    } else {
                        // Unlike folder names, file names are trimmed of surrounding whitespace
                        // first.
                        fileName = fileName.trim().replace("\\", File.separator);
                        targetFile = new File(dest + File.separator + fileName);
                        if (!isInsideDirectory(dest, targetFile)) {
                            succeed = false;
                            rh = rar.nextFileHeader();
                            continue;
                        }
                        File parent = targetFile.getParentFile();
                        if (!parent.exists()) {
                            if (!parent.mkdirs()) {
                                FileUtils.createDirWithPermission(context, parent);
                            }
                        }
                        // Creates the file through FileUtils and opens it through its document
                        // Uri. The stream is closed in finally, even when extractFile throws.
                        try {
                            String mimeType = MimeTypes.getMimeType(targetFile);
                            FileUtils.prepareFile(context, mimeType, targetFile);
                            DocumentFile file = FileUtils.getDocumentFile(context, targetFile);
                            OutputStream outputStream = context.getContentResolver().
                                    openOutputStream(file.getUri());
                            try {
                                rar.extractFile(rh, outputStream);
                            } finally {
                                if (null != outputStream) {
                                    outputStream.close();
                                }
                            }
                        } catch (OutOfMemoryError|Exception ex) {
                            Logger.error(ex.getMessage());
                            succeed = false;
                        }

                        // Reported even when the write above failed, so count advances once per
                        // file entry either way.
                        if (progressListener != null) {
                            progressListener.onProgress(2, targetFile, count++, size);
                        }
                    }
                    rh = rar.nextFileHeader();
                }

            } catch (Exception ex) {
                Logger.error(ex.getMessage());
                succeed = false;
            } finally {
                // The archive is closed on every path; a close failure is only logged and leaves
                // the result unchanged.
                if (rar != null) {
                    try {
                        rar.close();
                    } catch (IOException ex) {
                        Logger.error(ex.getMessage());
                    }
                }
            }

        } else {
            File dest = new File(store);
            if (!dest.exists()) {
                // The result of mkdirs is ignored here.
                dest.mkdirs();
            }
            Archive rar = null;
            try {
                FileHeader rh;
                rar = new Archive(new File(archivePath));
                rh = rar.nextFileHeader();
                int size = rar.getFileHeaders().size();
                int count = 1;
                while (rh != null) {
                    if (cancelled) {
                        break;
                    }
                    String fileName;
                    if (rh.getFileNameW().isEmpty()) {
                        fileName = rh.getFileNameString();
                    } else {
                        fileName = rh.getFileNameW();
                    }

                    File targetFile;
                    if (rh.isDirectory()) {
                        fileName = fileName.replace("\\", File.separator);
                        targetFile = new File(dest + File.separator + fileName);
                        if (!isInsideDirectory(dest, targetFile)) {
                            succeed = false;
                            rh = rar.nextFileHeader();
                            continue;
                        }
                        if (!targetFile.exists()) {
                            targetFile.mkdirs();
                        }
                        if (progressListener != null) {
                            progressListener.onProgress(3, targetFile, count++, size);
                        }

                    } else {
                        fileName = fileName.trim().replace("\\", File.separator);
                        targetFile = new File(dest + File.separator + fileName);
                        if (!isInsideDirectory(dest, targetFile)) {
                            succeed = false;
                            rh = rar.nextFileHeader();
                            continue;
                        }
                        File parent = targetFile.getParentFile();
                        if (parent != null) {
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                        }
                        try {
                            // createNewFile returns false when the file already exists, so
                            // existing files are never overwritten; that entry counts as a failure
                            // and gets no progress report.
                            if (targetFile.createNewFile()) {
                                FileOutputStream fileOutputStream = new FileOutputStream(
                                        targetFile);
                                try {
                                    rar.extractFile(rh, fileOutputStream);
                                } finally {
                                    fileOutputStream.close();
                                }
                                // In this branch progress is reported only after a successful
                                // write.
                                if (progressListener != null) {
                                    progressListener.onProgress(3, targetFile, count++, size);
                                }
                            } else {
                                succeed = false;
                            }
                        } catch (OutOfMemoryError|Exception ex) {
                            Logger.error(ex.getMessage());
                            succeed = false;
                        }
                    }
                    rh = rar.nextFileHeader();
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage());
                succeed = false;
            } finally {
                if (rar != null) {
                    try {
                        rar.close();
                    } catch (IOException ex) {
                        Logger.error(ex.getMessage());
                    }
                }
            }
        }

        // A cancelled run always returns false and leaves the flag cleared for the next run.
        if (cancelled) {
            cancelled = false;
            succeed = false;
        }

        return succeed;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
     * appended so that a sibling such as "/sd/out2/a" is not taken as inside "/sd/out". For
     * example, "/sd/out/../etc" becomes "/sd/etc" and fails, while dest itself passes. Throws
     * IOException when a path can't be canonicalized.
     */
    static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    @Override
    public boolean canCompress() {
        return false;
    }
}
