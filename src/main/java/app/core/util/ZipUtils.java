package app.core.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Deletes a temporary file.
     *
     * @param zipPath Full path of the zip file to be deleted.
     */
    public static void deleteTempFile(String zipPath) {
        // A path without a separator is ignored, and nothing is deleted.
        if (zipPath.contains(File.separator)) {
            int lastIndex = zipPath.lastIndexOf(File.separator);
            String parent = zipPath.substring(0, lastIndex); // parent directory path
            String name = zipPath.substring(lastIndex + 1); // temp file name

            // Delete the temp file.
            try {
                // A failed delete is only logged and is not reported to the caller.
                if (!FileUtils.deleteNamedFile(parent, name)) {
                    String logStr = "FileCompressUtil.deleteTempFile failed to delete: " + parent
                            + "/" + name;
                    FileShareLog.info(logStr);
                }
            } catch (FileNotFoundException e) {
                FileShareLog.error("FileCompressUtil.deleteTempFile Error: " + e.getCause());
            }
        }
    }

    /**
     * Compresses the srcDirOrFile into the zip output stream.
     *
     * @param output              Target zip file output stream
     * @param srcDirOrFile        Source file or directory
     * @param srcDirOrFileRelName Entry name of the source inside the zip
     * @param isDir               Whether the directory's own path is used as prefix for its children
     * @throws IOException
     */
    public static void addToZip(ZipOutputStream output, File srcDirOrFile, String srcDirOrFileRelName, boolean isDir)
            throws IOException {
        if (output == null) {
            throw new FileNotFoundException("outputStream == null");
        }

        if (srcDirOrFile == null) {
            throw new FileNotFoundException("srcDirOrFile == null");
        }

        // Blank names become empty so the checks below can fall back to the file's own name.
        if (StringUtils.isBlank(srcDirOrFileRelName)) {
            srcDirOrFileRelName = "";
        }
        FileInputStream in = null;
        try {
            // Create the zip entry and add it to the output zip file.
            if (srcDirOrFile.isDirectory()) {
                // With isDir true, children are named under the source's own path instead of the
                // given entry name.
                String childPrefix = isDir ? srcDirOrFile.getPath() : srcDirOrFileRelName;
                File[] fs = srcDirOrFile.listFiles();
                if (fs == null) {
                    FileShareLog.error("FileCompressUtil.dpCompressZip cannot list: " + srcDirOrFile.getPath());
                    return;
                }

                if (fs.length > 0) {
                    for (File file : fs) {
                        // Children always recurse with isDir false, so only the top-level call can
                        // use the path prefix.
                        addToZip(output, file, childPrefix + File.separator + file.getName(), false);
                    }
                } else {
                    // Add empty directory.
                    if (StringUtils.isBlank(srcDirOrFileRelName)) {
                        srcDirOrFileRelName = srcDirOrFile.getName();
                    }
                    // The trailing slash marks a directory entry; without it, readers treat the
                    // empty folder as a zero-length file.
                    output.putNextEntry(new ZipEntry(srcDirOrFileRelName + '/'));
                    output.closeEntry();
                }
            } else {
                try {
                    if (StringUtils.isBlank(srcDirOrFileRelName)) {
                        srcDirOrFileRelName = srcDirOrFile.getName();
                    }
                    output.putNextEntry(new ZipEntry(srcDirOrFileRelName));
                } catch (ZipException e) {
                    FileShareLog.error("FileCompressUtil.dpCompressZip Error1: " + e.getCause());
                    // Skips just this file, so a rejected entry such as a duplicate name does not
                    // abort the whole archive.
                    return;
                }

                // By read/write the srcDirOrFile data from inputStream into the zip file.
                in = new FileInputStream(srcDirOrFile);
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, len);
                }
                // Close the zip entry.
                output.closeEntry();
            }
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } finally {
            // The input is closed whether or not the copy succeeded; a failed close is logged, not
            // thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    FileShareLog.error("FileCompressUtil.dpCompressZip Error2: " + e2.getCause());
                }
            }
        }
    }

    /**
     * Compresses each file path in compressLst list.
     *
     * @param compressLst   List of files to be compressed.
     * @param zipPath       Path of the zip file
     * @param mLevel        Compression level (fastest, normal, maximum)
     * @param outputStream  Zip file output stream
     * @return true if compression succeeded
     */
    public static boolean compressFileList(List<String> compressLst, String zipPath, int mLevel, OutputStream outputStream) {
        // Prepare the zip folder and the temp path
        File file = new File(zipPath);
        String zipFolder = file.getParent();
        // The parent folder is created before anything is written into it.
        FileUtils.makeDirs(zipFolder);
        // Temp path built from the zip folder and ".tmp"; the same value is used for the rename
        // and for cleanup on failure.
        String tempFolder = StringUtils.join(zipFolder, File.separator, ".tmp");

        ZipOutputStream out = null;
        boolean bSuccess = false;
        try {
            // Closing out in the finally block also closes the caller's outputStream.
            out = new ZipOutputStream(new BufferedOutputStream(outputStream));
            out.setLevel(mLevel);

            int size = compressLst.size();
            for (int i = 0; i < size; i++) {
                file = new File(compressLst.get(i));
                // Paths that do not exist are skipped without notice.
                if (file.exists()) {
                    addToZip(out, file, file.getName(), false);
                }
            }

            // Ensure all the packages are outputted to the final file.
            out.finish();
            out.flush();

            // Rename the temp path as the actual zip path.
            FileUtils.renameFile(tempFolder, zipPath);
            // Set only after finish and the rename have both returned without throwing.
            bSuccess = true;

        } catch (Exception e) {
            // Any failure is logged and reported through the false return value.
            FileShareLog.error("FileCompressUtil.compressFileList Error1: " + e.getCause());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    FileShareLog.error("FileCompressUtil.compressFileList Error2: " + e.getCause());
                }
            }
        }

        // If compress finishes abnormally, delete the temporary zip file
        if (!bSuccess) {
            // On failure only the temp path is removed here; zipPath itself is not touched.
            FileShareLog.debug(" compress fails, so begin deleting temp zip file: " + tempFolder);
            ZipUtils.deleteTempFile(tempFolder);
            FileShareLog.debug(" has deleted temp zip file: " + tempFolder);
        }
        return bSuccess;
    }
}
