/*
 * Handles ZIP archives with java.util.zip. canHandle checks that the file opens as a ZIP, extract
 * unpacks its entries under a folder, and canCompress writes the entries collected by the base
 * class to destinationPath. Both directions share the inherited cancelled flag and processedBytes,
 * and both report progress after each entry.
 */
package app.archive;

import android.content.Context;

import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ZIP extraction and compression with java.util.zip. Progress is reported in bytes (state 1).
 */
public class ZipExtractor extends ArchiveExtractor {

    public ZipExtractor(Context context) {
        super(context);
    }

    @Override
    public boolean canHandle(String archivePath) {
        // Only whether the file opens as a ZIP is tested; no entries are read.
        try (ZipFile zip = new ZipFile(archivePath)) {
            return true;
        } catch (IOException e) {
            Logger.error(e.getMessage());
            return false;
        }
    }

    @Override
    public boolean extract(String archivePath, String store) {
        // Clearing the flag first means a cancel from before this run does not stop it.
        cancelled = false;
        boolean succeed = true;
        File dest = new File(store);
        makeDirs(dest);
        try (ZipFile zip = new ZipFile(archivePath)) {
            long total = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                // getSize returns -1 for an unknown size, so that entry counts as 0; for example,
                // entries of 100, -1 and 50 bytes give a total of 150.
                total += Math.max(0, e.nextElement().getSize());
            }
            processedBytes = 0;
            // A fresh enumeration is needed because the first one is used up.
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // Cancel is checked before each entry.
            while (entries.hasMoreElements() && !cancelled) {
                ZipEntry entry = entries.nextElement();
                File targetFile = new File(dest, entry.getName());
                // An entry that would land outside dest, such as "../x", is skipped and fails the run.
                if (!RarExtractor.isInsideDirectory(dest, targetFile)) {
                    succeed = false;
                    continue;
                }
                if (entry.isDirectory()) {
                    makeDirs(targetFile);
                } else {
                    makeDirs(targetFile.getParentFile());
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = openOutput(targetFile)) {
                        copy(in, out);
                    }
                }
                if (progressListener != null) {
                    progressListener.onProgress(1, targetFile, processedBytes, total);
                }
            }
        } catch (IOException ex) {
            Logger.error(ex.getMessage());
            succeed = false;
        }
        if (cancelled) {
            cancelled = false;
            succeed = false;
        }
        return succeed;
    }

    /**
     * Writes the collected entries into destinationPath; a cancelled run leaves no archive.
     */
    @Override
    public boolean canCompress() {
        // With nothing collected, no file is created and the call returns false.
        if (!hasEntries) {
            return false;
        }
        File destFile = new File(destinationPath);
        processedBytes = 0;
        try (ZipOutputStream zip = new ZipOutputStream(openOutput(destFile))) {
            for (PathEntry entry : entries) {
                if (cancelled) {
                    break;
                }
                // An empty folder is kept as a directory entry.
                if (entry.file.isDirectory()) {
                    // The trailing slash is what marks a ZIP entry as a directory.
                    zip.putNextEntry(new ZipEntry(entry.name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(entry.name));
                    try (InputStream in = new FileInputStream(entry.file)) {
                        copy(in, zip);
                    }
                }
                zip.closeEntry();
                // Progress goes to completionListener after each entry, and only when totalBytes
                // is positive.
                if (completionListener != null && totalBytes > 0) {
                    completionListener.onComplete(destFile, processedBytes, totalBytes);
                }
            }
        } catch (IOException e) {
            Logger.error(e.getMessage());
            return false;
        }
        // A cancel returns false once the loop stops; the flag is reset so that the next run
        // starts clear.
        if (cancelled) {
            cancelled = false;
            FileUtils.deleteLocal(destFile);
            return false;
        }
        return true;
    }
}
