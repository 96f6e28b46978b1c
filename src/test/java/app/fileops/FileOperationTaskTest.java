/*
 * Runs FileOperationTask and AlbumLoadTask end to end on an "ops" folder of the emulated storage,
 * which setUp empties and recreates. run() builds a task whose listener stores the onStarted
 * result in a one-slot array and appends each onFinished result to errors. It then executes the
 * task, and await() idles the main looper until that slot fills. Each test builds FileOpParams
 * with an operation code and a file list, then checks the returned code and the files on disk. The
 * RAR test writes its archive byte by byte with rarBlock, rarStoredFile and le.
 */
package app.fileops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.obdarel.filemanager.model.FileDetailInfo;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.task.UITask;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import app.filemanager.util.FileUtils;

/**
 * Each file operation as the screens start it: a FileOperationTask with a TaskListener, on files
 * made on the emulated storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationTaskTest {

    private Context context;
    private File root;
    /**
     * Collects every onFinished result across the run() calls of one test. Only the new-folder
     * test reads it, where its two refused calls leave two entries.
     */
    private final List<FileOpResult> errors = new ArrayList<>();

    @Before
    public void setUp() {
        dev.Host.setUp();
        // The emulated storage folder is new in each test; the storage singleton outlives tests.
        context = RuntimeEnvironment.getApplication();
        root = new File(Environment.getExternalStorageDirectory(), "ops");
        FileUtils.deleteLocal(root);
        root.mkdirs();
    }

    /** Runs the task and waits for its finished result (delivered through onStarted). */
    private FileOpResult run(FileOpParams params) {
        final FileOpResult[] done = new FileOpResult[1];
        FileOperationTask task = new FileOperationTask(context, new TaskListener() {
            @Override
            public void onStarted(FileOpResult result) {
                done[0] = result;
            }

            @Override
            public void onProgress(ProgressInfo info) {
            }

            @Override
            public void onFinished(FileOpResult result) {
                errors.add(result);
            }

            @Override
            public void onStateChanged(int state) {
            }
        });
        // execute only starts the work, so await must follow; done stays null until the listener
        // fires.
        task.execute(params);
        await(task, done);
        return done[0];
    }

    private static void await(UITask<?, ?, ?> task, Object[] done) {
        // The task runs off the main thread, so the loop alternates between idling the main
        // looper, which lets posted callbacks run, and sleeping 5 ms. It gives up after 20
        // seconds.
        long end = System.currentTimeMillis() + 20000;
        while (done[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test error instead of being swallowed.
                throw new IllegalStateException(e);
            }
        }
        // A timeout fails here with a clear message, not later as a NullPointerException in the
        // caller.
        assertNotNull("task did not finish", done[0]);
    }

    private File write(String path, String text) throws IOException {
        File file = new File(root, path);
        // Paths such as docs/sub/b.txt need their folders first, because Files.write does not
        // create parent directories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static List<FileInfo> infos(File... files) {
        List<FileInfo> list = new ArrayList<>();
        for (File file : files) {
            list.add(FileInfo.obtain(file));
        }
        return list;
    }

    /** A folder "docs" with a.txt and sub/b.txt. */
    private File makeTree() throws IOException {
        write("docs/a.txt", "alpha");
        write("docs/sub/b.txt", "beta");
        // The two files hold 5 and 4 bytes at two depths, which the details test relies on.
        return new File(root, "docs");
    }

    @Test
    public void deleteRemovesFilesAndFoldersFromDisk() throws IOException {
        File file = write("x.txt", "x");
        File folder = makeTree();
        // The plain file and the non-empty folder go in one list, so removing the folder has to
        // reach docs/sub/b.txt as well.
        FileOpResult result = run(new FileOpParams(11, infos(file, folder)));
        assertEquals(0, result.code);
        assertFalse(file.exists());
        assertFalse(folder.exists());
    }

    @Test
    public void detailsGiveRealSizeParentAndDate() throws IOException {
        File folder = makeTree();
        // The details come back as an ordered list: name, size, parent path, then the modification
        // time in MEDIUM date and SHORT time format.
        List<FileDetailInfo> details = run(new FileOpParams(15, infos(folder))).getDetails();
        assertEquals("docs", details.get(0).value);
        // alpha (5 bytes) plus beta (4 bytes) gives 9, so the size sums every file below the
        // folder, including nested ones.
        assertEquals(FileUtils.formatSize(9), details.get(1).value);
        assertEquals(root.getAbsolutePath(), details.get(2).value);
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(folder.lastModified())), details.get(3).value);
    }

    @Test
    public void copyPutsTheTreeInTheTarget() throws IOException {
        File folder = makeTree();
        File target = new File(root, "target");
        target.mkdirs();
        FileOpResult result = run(new FileOpParams(10, target.getAbsolutePath(), infos(folder), false));
        assertEquals(0, result.code);
        assertEquals("alpha", read(new File(target, "docs/a.txt")));
        assertEquals("beta", read(new File(target, "docs/sub/b.txt")));
        // Copy leaves the source tree in place, unlike the move test below.
        assertTrue(new File(folder, "sub/b.txt").exists());
    }

    @Test
    public void moveRemovesTheSource() throws IOException {
        File folder = makeTree();
        File target = new File(root, "target");
        target.mkdirs();
        // Built the same way as the copy params; only the operation code differs, and here the
        // source must be gone afterwards.
        run(new FileOpParams(9, target.getAbsolutePath(), infos(folder), false));
        assertEquals("beta", read(new File(target, "docs/sub/b.txt")));
        assertFalse(folder.exists());
    }

    private void assertExtracted(File archive) throws IOException {
        File target = new File(root, "out");
        target.mkdirs();
        // Both formats are expected to extract into a folder named after the archive without its
        // extension, out/arch.
        FileOpResult result = run(new FileOpParams(13, target.getAbsolutePath(), infos(archive)));
        assertEquals(0, result.code);
        File dir = new File(target, "arch");
        assertEquals("alpha", read(new File(dir, "a.txt")));
        assertEquals("beta", read(new File(dir, "sub/b.txt")));
    }

    @Test
    public void extractTar() throws IOException {
        File archive = new File(root, "arch.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive))) {
            for (String[] entry : new String[][]{{"a.txt", "alpha"}, {"sub/b.txt", "beta"}}) {
                byte[] data = entry[1].getBytes(StandardCharsets.UTF_8);
                // The size must be set before putArchiveEntry, because the tar stream rejects
                // writing more or fewer bytes than the header declares.
                TarArchiveEntry header = new TarArchiveEntry(entry[0]);
                header.setSize(data.length);
                tar.putArchiveEntry(header);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        assertExtracted(archive);
    }

    @Test
    public void extractRar() throws IOException {
        File archive = new File(root, "arch.rar");
        try (FileOutputStream out = new FileOutputStream(archive)) {
            // Fixed opening bytes come first, then a block with six zero field bytes, one block
            // plus data per file, and a final block with no fields.
            out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
            out.write(rarBlock(0x73, 0, new byte[6]));
            // The nested name uses a backslash, yet assertExtracted expects sub/b.txt, so
            // extraction has to turn that separator into a folder.
            for (String[] entry : new String[][]{{"a.txt", "alpha"}, {"sub\\b.txt", "beta"}}) {
                out.write(rarStoredFile(entry[0], entry[1].getBytes(StandardCharsets.UTF_8)));
            }
            out.write(rarBlock(0x7b, 0x4000, new byte[0]));
        }
        assertExtracted(archive);
    }

    /**
     * One RAR 4 block: CRC of the rest, type, flags, size, then the type's fields (little-endian).
     * No library writes RAR and Debian's rar is not served here, so the test writes a stored one.
     */
    private static byte[] rarBlock(int type, int flags, byte[] fields) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(type);
        head.write(le(flags, 2));
        // The size counts the 7 fixed bytes (2 for the CRC, 1 for the type, 2 for the flags, 2 for
        // the size) plus the fields. With six field bytes that is 13, written as 0x0D 0x00.
        head.write(le(7 + fields.length, 2));
        head.write(fields);
        CRC32 crc = new CRC32();
        // The CRC covers the bytes from the type through the fields but not its own two bytes,
        // which is why the head is built apart first.
        crc.update(head.toByteArray());
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // Only the low 16 bits of the 32-bit CRC are kept, low byte first; the int cast keeps
        // every bit that le then writes.
        block.write(le((int) crc.getValue(), 2));
        block.write(head.toByteArray());
        return block.toByteArray();
    }

    private static byte[] rarStoredFile(String name, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(data);
        // ASCII encoding makes the name's byte count equal its character count, which the length
        // field written below depends on.
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // The fields are the data length twice, a zero byte, the data's CRC, further fixed values,
        // the name length and the name.
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(fields);
        out.write(le(data.length, 4));
        out.write(le(data.length, 4));
        out.write(0);
        out.write(le((int) crc.getValue(), 4));
        out.write(le((40 << 25) | (1 << 21) | (1 << 16), 4));
        out.write(20);
        out.write(0x30);
        out.write(le(nameBytes.length, 2));
        out.write(le(0x20, 4));
        out.write(nameBytes);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(rarBlock(0x74, 0x8000, fields.toByteArray()));
        // The data follows the header block instead of sitting inside it, so the block's size
        // field counts only the fixed bytes and the fields.
        file.write(data);
        return file.toByteArray();
    }

    private static byte[] le(int value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Shifts by 8 bits per step and keeps the low byte, so bytes come out low first and
            // anything above bytes*8 bits is dropped; le(0x12345, 2) gives 0x45 0x23.
            out[i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    @Test
    public void copyIntoItsOwnFolderIsRefused() throws IOException {
        File folder = makeTree();
        // The target docs/sub lies inside the folder being copied, so the copy is refused with -5
        // and nothing is written under it.
        FileOpResult result = run(new FileOpParams(10, new File(folder, "sub").getAbsolutePath(), infos(folder), false));
        assertEquals(-5, result.code);
        assertFalse(new File(folder, "sub/docs").exists());
    }

    @Test
    public void copyBesideTheSourceTakesAFreeName() throws IOException {
        File file = write("a.txt", "one");
        run(new FileOpParams(10, root.getAbsolutePath(), infos(file), false));
        // Both copies go into the file's own folder. a.txt is taken, so the first copy gets
        // a(1).txt, and with that name taken too, the second gets a(2).txt.
        run(new FileOpParams(10, root.getAbsolutePath(), infos(file), false));
        assertEquals("one", read(new File(root, "a(1).txt")));
        assertEquals("one", read(new File(root, "a(2).txt")));
    }

    @Test
    public void compressGivesSameNamedFilesWithoutExtensionApartNames() throws IOException {
        File first = write("one/notes", "first");
        File second = write("two/notes", "second");
        // Two files both named notes with no extension go into root/both.zip; the second is
        // expected under notes(1) so it does not replace the first entry.
        assertEquals(0, run(new FileOpParams(12, root.getAbsolutePath(), "both", infos(first, second))).code);
        try (ZipFile zip = new ZipFile(new File(root, "both.zip"))) {
            assertEquals("second", new String(zip.getInputStream(zip.getEntry("notes(1)")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void newFolderReportsAnExistingOrInvalidName() {
        new File(root, "made").mkdirs();
        // Both calls fail, the first because "made" exists and the second because of the colon;
        // each failure reaches onFinished, in call order.
        run(new FileOpParams(4, root.getAbsolutePath(), "made"));
        run(new FileOpParams(4, root.getAbsolutePath(), "bad:name"));
        assertEquals(2, errors.size());
        assertArrayEquals(new int[]{-4, -25}, new int[]{errors.get(0).code, errors.get(1).code});
        // The failure for an existing folder carries that folder's name as its text.
        assertEquals("made", errors.get(0).getText());
        assertFalse(new File(root, "bad:name").exists());
    }

    @Test
    public void albumsGroupPicturesByFolderCameraFirst() throws IOException {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File trip = new File(root, "Trip");
        // The Trip image is written first, yet the Camera album is expected first in the result.
        for (File image : new File[]{new File(trip, "3.jpg"), new File(camera, "1.jpg"), new File(camera, "2.jpg")}) {
            image.getParentFile().mkdirs();
            Files.write(image.toPath(), new byte[]{1});
        }
        final Object[] loaded = new Object[1];
        // AlbumLoadTask passes its list straight to the callback, and the shared await() sees it
        // through the one-slot array.
        AlbumLoadTask task = new AlbumLoadTask(context, albums -> loaded[0] = albums);
        task.execute();
        await(task, loaded);
        @SuppressWarnings("unchecked")
        List<com.obdarel.filemanager.model.AlbumInfo> albums = (List<com.obdarel.filemanager.model.AlbumInfo>) loaded[0];
        assertEquals(Arrays.asList(camera.getAbsolutePath(), trip.getAbsolutePath()),
                Arrays.asList(albums.get(0).getAlbumFilePath(), albums.get(1).getAlbumFilePath()));
        // The counts are per folder: two images in Camera and one in Trip.
        assertEquals(2, albums.get(0).getSubImageCounts());
        assertEquals(1, albums.get(1).getSubImageCounts());
    }
}
