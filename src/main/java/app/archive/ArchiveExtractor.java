/*
 * Base for archive handlers: create turns a numeric format code into a subclass, and each subclass
 * supplies canHandle, extract and canCompress. For packing, collectFiles flattens the chosen files
 * and folders into entries, each pairing a file on disk with its path inside the archive. It sums
 * their sizes into totalBytes and renames clashing top-level names through usedNames. copy adds to
 * processedBytes as it writes, so progress can be read against totalBytes. The cancelled flag set
 * by cancel is polled by subclass loops between entries.
 */
package app.archive;

import android.content.Context;
import android.text.TextUtils;

import app.activity.StoragePaths;
import app.filemanager.util.FileUtils;
import app.filemanager.util.MimeTypes;

import com.obdarel.filemanager.model.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ArchiveExtractor {

    public abstract boolean canHandle(String archivePath);

    public abstract boolean extract(String archivePath, String dest);

    public abstract boolean canCompress();

    public Context context;
    public ProgressListener progressListener;
    public CompletionListener completionListener;
    /**
     * Set by cancel and read by subclass loops between entries; collectFiles and
     * RarExtractor.extract reset it when they start.
     */
    public boolean cancelled = false;
    public boolean hasEntries = false;
    public long totalBytes;
    public long processedBytes;
    public String destinationPath;
    /**
     * collectFiles appends to entries and usedNames but does not clear them, so a second call adds
     * to what earlier calls left.
     */
    public ArrayList<PathEntry> entries = new ArrayList<>();
    public ArrayList<String> usedNames = new ArrayList<>();

    public ArchiveExtractor(Context context) {
        this.context = context;
    }

    /**
     * Codes 1, 2 and 3 map to ZipExtractor, SevenZipExtractor and RarExtractor; any other code
     * yields null, so callers must check the result before use.
     */
    public static ArchiveExtractor create(Context context, int archiveFormat) {

        ArchiveExtractor extractor;
        switch (archiveFormat) {
            case 1:
                extractor = new ZipExtractor(context);
                break;
            case 2:
                extractor = new SevenZipExtractor(context);
                break;
            case 3:
                extractor = new RarExtractor(context);
                break;
            default:
                extractor = null;
                break;
        }

        return extractor;
    }

    /**
     * Only raises the flag; work stops when a subclass loop next checks it, so an entry already
     * being written is finished first.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Tries name(n) from n = 1 upward until the name is absent from usedNames, then records it so
     * later calls skip it. Folders get the suffix at the end; files get it between base name and
     * extension, with no dot when the extension is empty. E.g. if getBaseName gives "notes",
     * getExtension gives "txt", and "notes(1).txt" is taken, the result is "notes(2).txt".
     */
    public final String generateUniqueName(FileInfo fileInfo, String fileName) {

        String newName;

        if (fileInfo.isDirectory) {
            newName = fileName + "(1)";
        } else {
            newName = FileUtils.getBaseName(fileName);
            newName += "(1)";
            newName += TextUtils.isEmpty(FileUtils.getExtension(fileName)) ? "" : "." + FileUtils.getExtension(fileName);
        }

        int count = 1;
        while (usedNames.contains(newName)) {
            count++;
            if (fileInfo.isDirectory) {
                newName = fileName + "(" + count + ")";
            } else {
                newName = FileUtils.getBaseName(fileName);
                newName += "(" + count + ")";
                newName += TextUtils.isEmpty(FileUtils.getExtension(fileName)) ? "" : "." + FileUtils.getExtension(fileName);
            }
        }
        usedNames.add(newName);
        return newName;
    }

    public boolean collectFiles(List<FileInfo> fileInfos, String archiveName) {

        if (TextUtils.isEmpty(archiveName) || null == fileInfos) {
            hasEntries = false;
            return false;
        }

        cancelled = false;
        destinationPath = archiveName;
        totalBytes = 0;

        for (FileInfo fileInfo : fileInfos) {
            File file = new File(fileInfo.filePath);
            String fileName = file.getName();
            // Only top-level names are deduplicated; nested entries stay distinct through their
            // parent's prefix.
            if (!usedNames.contains(fileName)) {
                usedNames.add(fileName);
            } else {
                fileName = generateUniqueName(fileInfo, fileName);
            }
            if (file.isFile()) {
                entries.add(new PathEntry(file, fileName));
                totalBytes += file.length();
            } else {
                // listFiles gives null for an unreadable folder, which then adds nothing. An empty
                // folder is kept as its own entry so it still appears in the archive; it adds no
                // bytes.
                File[] files = file.listFiles();
                if (files == null) {
                    continue;
                }
                if (files.length <= 0) {
                    entries.add(new PathEntry(file, fileName));
                } else {
                    for (File child : files) {
                        collectFile(child, fileName + "/");
                    }
                }
            }
        }
        // True when at least one entry exists, counting entries left by earlier calls.
        hasEntries = entries.size() != 0;
        return hasEntries;
    }

    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Recursion carries the archive path down: a file "b.txt" in folder "a" under top-level "docs"
     * is named "docs/a/b.txt". Unreadable folders are skipped and empty ones added, as in
     * collectFiles.
     */
    public final void collectFile(File file, String parentName) {
        if (!file.isDirectory()) {
            entries.add(new PathEntry(file, parentName + file.getName()));
            totalBytes += file.length();
        } else {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            if (files.length <= 0) {
                entries.add(new PathEntry(file, parentName + file.getName()));
            } else {
                for (File childFile : files) {
                    collectFile(childFile, parentName + file.getName() + "/");
                }
            }
        }
    }

    /**
     * A stream that writes the file: through the SD card's document tree when the app can't write
     * there directly (as RarExtractor does), else a plain file stream.
     */
    public final OutputStream openOutput(File file) throws IOException {
        // The caller must close the returned stream. In the document-tree branch, the target
        // file's MIME type goes to prepareFile before the document is resolved and opened through
        // the content resolver.
        if (StoragePaths.getInstance().isWritablePath(file.getAbsolutePath())) {
            FileUtils.prepareFile(context, MimeTypes.getMimeType(file), file);
            return context.getContentResolver().openOutputStream(FileUtils.getDocumentFile(context, file).getUri());
        }
        return new FileOutputStream(file);
    }

    /**
     * Makes a folder of the extracted tree, through the document tree when mkdirs is refused.
     */
    public final void makeDirs(File dir) {
        // Existing folders are left as they are; the fallback runs only when mkdirs reports
        // failure.
        if (!dir.exists() && !dir.mkdirs()) {
            FileUtils.createDirWithPermission(context, dir);
        }
    }

    /**
     * Copies one entry and counts its bytes into processedBytes.
     */
    public final void copy(InputStream in, OutputStream out) throws IOException {
        // Reads 8192-byte chunks until end of stream; neither stream is closed here, so the caller
        // owns both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            processedBytes += read;
        }
    }

    /**
     * name is the "/"-separated path inside the archive, built from the top-level name; file is
     * the source on disk.
     */
    public static class PathEntry {
        public File file;
        public String name;

        public PathEntry(File file, String name) {
            this.file = file;
            this.name = name;
        }
    }

    /**
     * RarExtractor passes state 2 in its document-tree branch and 3 in its direct-file branch,
     * with the entry count so far as progress and the header count as total.
     */
    public interface ProgressListener {
        void onProgress(int state, File file, long progress, long total);
    }

    public interface CompletionListener {
        void onComplete(File destFile, long destFileSize, long errorKey);
    }
}
