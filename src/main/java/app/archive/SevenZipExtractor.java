/*
 * Extracts TAR archives with commons-compress TarFile. canHandle checks that the file opens as
 * TAR, extract writes each entry under the target folder and reports progress after each entry,
 * and canCompress always answers false.
 */
package app.archive;

import android.content.Context;

import app.filemanager.util.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * TAR extraction (the format FileOperationTask sends here) with commons-compress. Progress is
 * reported in bytes (state 1); compression is not offered.
 */
public class SevenZipExtractor extends ArchiveExtractor {

    public SevenZipExtractor(Context context) {
        super(context);
    }

    @Override
    public boolean canHandle(String archivePath) {
        // Opening the file is the whole test; any IOException, such as from a non-TAR file, is
        // logged and means no.
        try (TarFile tar = new TarFile(new File(archivePath))) {
            return true;
        } catch (IOException e) {
            Logger.error(e.getMessage());
            return false;
        }
    }

    @Override
    public boolean extract(String archivePath, String store) {
        // A cancel set before the run starts is discarded here.
        cancelled = false;
        boolean succeed = true;
        File dest = new File(store);
        makeDirs(dest);
        try (TarFile tar = new TarFile(new File(archivePath))) {
            List<TarArchiveEntry> entries = tar.getEntries();
            // The sizes of all entries are summed first so that progress has a fixed total.
            long total = 0;
            for (TarArchiveEntry entry : entries) {
                total += entry.getSize();
            }
            processedBytes = 0;
            for (TarArchiveEntry entry : entries) {
                if (cancelled) {
                    break;
                }
                File targetFile = new File(dest, entry.getName());
                // An entry whose path resolves outside dest is skipped and makes the run fail,
                // while later entries still extract.
                if (!RarExtractor.isInsideDirectory(dest, targetFile)) {
                    succeed = false;
                    continue;
                }
                if (entry.isDirectory()) {
                    makeDirs(targetFile);
                } else if (entry.isFile()) {
                    makeDirs(targetFile.getParentFile());
                    try (InputStream in = tar.getInputStream(entry); OutputStream out = openOutput(targetFile)) {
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
        // A cancelled run returns false and clears the flag; entries already written stay on disk.
        if (cancelled) {
            cancelled = false;
            succeed = false;
        }
        return succeed;
    }

    @Override
    public boolean canCompress() {
        return false;
    }
}
