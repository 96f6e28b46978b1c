package com.ralsalia.pcshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import app.core.event.PairingNotifier;
import app.core.transfer.DataCenterManager;
import app.core.transfer.AppPaths;
import app.core.transfer.UploadTaskManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dev.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The PC side of PC share, as a browser on this machine uses the running WebTransportService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTransportServiceTest {
    private ServiceController<WebTransportService> service;
    /**
     * Text frames from the WebSocket listener, added on the client's thread and taken by the test
     * with 10-second polls.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<PairingNotifier> requests = new LinkedBlockingQueue<>();
    private WebSocket socket;
    /**
     * The name=value of the session cookie from /login; session-only paths answer 406 without it.
     */
    private String cookie;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        service = startService();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        if (socket != null) {
            socket.abort();
        }
        // Null when the test has already stopped the service itself.
        if (service != null) {
            stopService(service);
        }
    }

    /** Pairing requests, as the phone's screen shows them (those with a code). */
    @Subscribe
    public void onPairingRequest(PairingNotifier event) {
        // Other PairingNotifier posts are dropped, so the queue holds only requests that pair can
        // match against the setup reply.
        if (event.getPairCode() != null) {
            requests.add(event);
        }
    }

    @Test
    public void rootServesTheWebPage() throws Exception {
        HttpURLConnection connection = open("/");
        assertEquals(200, connection.getResponseCode());
        String page = read(connection.getInputStream());
        // The page builds its socket URL from its own host name and port 8081, so it reaches the
        // socket server on the phone that served it.
        assertTrue(page.contains("ws://' + location.hostname + ':8081/ws"));
    }

    @Test
    public void pairedSessionListsFoldersAndOthersGet406() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        pair();

        JSONObject listing = data(get("/files/load?path=/&sortCondition=0", cookie));
        // The path "/" resolves to the external storage root, and the reply names it by its
        // absolute path.
        assertEquals(root.getAbsolutePath(), listing.getString("directorypath"));
        assertTrue(listing.getJSONArray("children").toJSONString().contains("\"fileName\":\"Music\""));
        // The same listing without the cookie is refused with 406.
        assertEquals(406, open("/files/load?path=/").getResponseCode());
        assertEquals("{}", get("/clearRedPoint", cookie));
        String music = new File(root, "Music").getAbsolutePath();
        // A real folder path and sortCondition 1 are accepted too, and the reply echoes the path.
        assertEquals(music, data(get("/files/load?path=" + music + "&sortCondition=1", cookie)).getString("directorypath"));
        JSONObject folders = data(get("/directory/load?path=/", cookie));
        assertTrue(folders.getJSONArray("children").toJSONString().contains("\"fileName\":\"Music\""));
    }

    @Test
    public void categoriesCountsAndRecentFilesComeFromTheMediaIndex() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Files are written before pair; Host registers MediaIndexProvider under the MediaStore
        // authority, so the category lists and counts see these files through that index.
        File picture = picture(new File(root, "DCIM/cat.png"));
        write(new File(root, "Music/song.mp3"), "mp3");
        write(new File(root, "Documents/notes.pdf"), "pdf");
        pair();

        JSONObject pictures = data(get("/pictures/load", cookie));
        assertEquals(1, pictures.getIntValue("count"));
        assertTrue(pictures.toJSONString().contains(picture.getAbsolutePath()));
        assertTrue(get("/audios/load", cookie).contains("song.mp3"));
        assertTrue(get("/documents/load", cookie).contains("notes.pdf"));
        // One file of each kind, so each count is 1: the PNG under DCIM counts as an image, the
        // mp3 as audio and the pdf as a document.
        JSONObject counts = data(get("/category/file/count", cookie));
        assertEquals(1, counts.getIntValue("image"));
        assertEquals(1, counts.getIntValue("audio"));
        assertEquals(1, counts.getIntValue("document"));
        String recent = get("/recent/load", cookie);
        assertTrue(recent.contains("notes.pdf"));
        assertTrue(recent.contains("cat.png"));
    }

    @Test
    public void recentFilesReachBackToTheStartOfTheSeventhDay() throws Exception {
        File early = write(new File(Environment.getExternalStorageDirectory(), "Documents/early.pdf"), "pdf");
        java.util.Calendar day = java.util.Calendar.getInstance();
        // The time is 00:01 on the day seven days back, local time, and the test expects the
        // window to start at that day's midnight rather than 7 × 24 hours before now. For example,
        // at 15:00 on a Friday the file is dated the previous Friday at 00:01, which a 168-hour
        // window starting at 15:00 would miss.
        day.add(java.util.Calendar.DATE, -7);
        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
        day.set(java.util.Calendar.MINUTE, 1);
        early.setLastModified(day.getTimeInMillis());
        pair();

        assertTrue(get("/recent/load", cookie).contains("early.pdf"));
    }

    @Test
    public void searchFindsFilesAndTheAppAndImagesComeAsJpeg() throws Exception {
        File picture = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/dog.png"));
        pair();

        JSONObject found = data(get("/search/file?searchKey=manager", cookie));
        // The test writes no file with this name, so the search reaches beyond the files created
        // here.
        assertTrue(found.toJSONString().contains("\"fileName\":\"File Manager.apk\""));
        assertTrue(data(get("/search/file?searchKey=dog", cookie)).toJSONString().contains("\"fileName\":\"dog.png\""));
        // Both the thumbnail and the full image are asked for the PNG written above.
        byte[] thumbnail = bytes("/show/thumbnail?type=image&path=" + picture.getAbsolutePath());
        byte[] full = bytes("/show/source/image?path=" + picture.getAbsolutePath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so both replies are JPEG even though the
        // source is a PNG.
        assertEquals((byte) 0xFF, thumbnail[0]);
        assertEquals((byte) 0xD8, thumbnail[1]);
        assertEquals((byte) 0xFF, full[0]);
        assertEquals((byte) 0xD8, full[1]);
    }

    @Test
    public void downloadGivesOneFileOrAZipOfSeveral() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File a = write(new File(root, "Download/a.txt"), "first");
        File b = write(new File(root, "Download/b.txt"), "second");
        pair();

        HttpURLConnection one = open("/download?paths=" + a.getAbsolutePath());
        // Request headers must be set before the connection is made; getHeaderField is what sends
        // the request.
        one.setRequestProperty("Cookie", cookie);
        assertEquals("attachment;filename=a.txt", one.getHeaderField("Content-Disposition"));
        assertEquals("first", read(one.getInputStream()));

        // Several paths are joined with commas in one query value.
        HttpURLConnection two = open("/download?paths=" + a.getAbsolutePath() + "," + b.getAbsolutePath());
        two.setRequestProperty("Cookie", cookie);
        assertEquals("attachment;filename=BatchDownload2.zip", two.getHeaderField("Content-Disposition"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(two.getInputStream())) {
            // getNextEntry returns null after the last entry; one entry is expected per path.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertEquals(2, entries.size());
    }

    @Test
    public void downloadWithoutPathsIsAnsweredWithAnError() throws Exception {
        pair();
        // A missing paths parameter still answers 200, as get asserts, with the error in
        // result.msg.
        String reply = get("/download", cookie);
        assertEquals("download path is null", JSON.parseObject(reply).getJSONObject("result").getString("msg"));
    }

    @Test
    public void uploadLandsInTheReceiveFolderAndDeleteRemovesFiles() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File old = write(new File(root, "Download/old.txt"), "old");
        pair();
        // the media index holds the files and its change notices are read
        RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, null, null, null).close();
        // A condition that is always true makes await idle the main looper once, so work started
        // by the query is handled.
        Host.await(() -> true);
        // Clearing here means any changed URI seen below comes from the upload.
        DataCenterManager.getInstance().clearChangedUris();

        HttpURLConnection upload = upload(cookie, "hello.txt", "hello phone");
        assertEquals(200, upload.getResponseCode());
        // the page's next refresh learns of it: the scan request brought the media index up to date
        Host.await(() -> DataCenterManager.getInstance().hasChangedUris());
        // The body is read only after the scan was seen; its result.msg is the string "true".
        assertEquals("true", JSON.parseObject(read(upload.getInputStream())).getJSONObject("result").getString("msg"));
        File received = new File(AppPaths.receiveDir, "hello.txt");
        assertEquals("hello phone", new String(java.nio.file.Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
        // The upload is also recorded as the first task of the upload task manager.
        assertEquals("hello.txt", UploadTaskManager.getInstance().getTasks().get(0).getFileName());

        HttpURLConnection delete = open("/delete/file");
        // Writing output turns the request into a POST; the form-encoded body repeats the key
        // paths once per file.
        delete.setDoOutput(true);
        delete.setRequestProperty("Cookie", cookie);
        delete.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = delete.getOutputStream()) {
            // URLEncoder turns each '/' into %2F, so /x/a.txt is sent as %2Fx%2Fa.txt.
            out.write(("paths=" + URLEncoder.encode(old.getAbsolutePath(), "UTF-8")
                    + "&paths=" + URLEncoder.encode(received.getAbsolutePath(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String deleted = read(delete.getInputStream());
        assertTrue(deleted.contains("deleteResultList"));
        assertFalse(old.exists());
        assertFalse(received.exists());
    }

    @Test
    public void eventStreamGrantsTheFirstSetupAndEndsWhenTheServerStops() throws Exception {
        pair();
        HttpURLConnection events = open("/connect?isFirstSetup=true");
        events.setRequestProperty("Cookie", cookie);
        java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(events.getInputStream(), StandardCharsets.UTF_8));
        // The stream opens with the server-sent event setup, whose data lines carry access:true.
        assertEquals("event: setup|data: {|data: access:true", lines.readLine() + "|" + lines.readLine() + "|" + lines.readLine());

        stopService(service);
        // Set to null so tearDown does not stop the service a second time.
        service = null;
        String rest = lines.lines().collect(java.util.stream.Collectors.joining("|"));
        // After the stop the stream closes; its last event carries access:false, and the blank
        // line ending it joins as an empty last element, which gives the trailing "|".
        assertTrue(rest, rest.endsWith("event: setup|data: {|data: access:false|data: }|"));
    }

    @Test
    public void phoneInfoAndDisconnectNeedNoSession() throws Exception {
        // No cookie is sent; totalStorage must be positive, and Host gives the emulated storage
        // the host disk's figures.
        JSONObject info = data(read(open("/loadPhoneInfo").getInputStream()));
        assertEquals("PC Share", info.getString("appName"));
        assertTrue(info.getLongValue("totalStorage") > 0);
        assertEquals(200, open("/disconnect").getResponseCode());
    }

    /** Opens the socket, asks for a code, confirms it as the phone's Connect button does, and logs in. */
    private void pair() throws Exception {
        socket = openSocket(frames);
        socket.sendText("setup", true).get(10, TimeUnit.SECONDS);
        JSONObject setup = JSON.parseObject(frames.poll(10, TimeUnit.SECONDS));
        // Before the phone confirms, the socket's reply has confirmState 0 and the pair code.
        assertEquals(0, setup.getIntValue("confirmState"));
        // The same request reaches onPairingRequest through the event bus; its code must match the
        // one sent to the PC.
        PairingNotifier request = requests.poll(10, TimeUnit.SECONDS);
        assertEquals(setup.getString("pairCode"), request.getPairCode());
        request.notifyConfirmed();
        // After the confirmation the socket gets a second frame, with confirmState 1 and the
        // channel for /login.
        JSONObject confirmed = JSON.parseObject(frames.poll(10, TimeUnit.SECONDS));
        assertEquals(1, confirmed.getIntValue("confirmState"));

        HttpURLConnection login = open("/login?channel=" + confirmed.getString("channel"));
        assertEquals(200, login.getResponseCode());
        // Keeps only name=value before the first ';'.
        cookie = login.getHeaderField("Set-Cookie").split(";")[0];
    }

    static File write(File file, String text) throws Exception {
        // Missing parent folders are created, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 64 by 48 bitmap filled red and written as PNG; the quality 100 is ignored for PNG,
        // which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private byte[] bytes(String path) throws Exception {
        HttpURLConnection connection = open(path);
        connection.setRequestProperty("Cookie", cookie);
        assertEquals(200, connection.getResponseCode());
        return connection.getInputStream().readAllBytes();
    }

    /** Starts the service and waits until its web server listens (it starts on a worker thread). */
    static ServiceController<WebTransportService> startService() throws Exception {
        // create runs only onCreate; waitForPort returns once a connection to 8080 succeeds.
        ServiceController<WebTransportService> service = Robolectric.buildService(WebTransportService.class).create();
        waitForPort(8080, true);
        return service;
    }

    static void stopService(ServiceController<WebTransportService> service) throws Exception {
        // After destroy, 8080 is awaited until connects fail and 8081 until a bind succeeds.
        service.destroy();
        waitForPort(8080, false);
        waitForFree(8081);
    }

    /** The page's socket: frames from the phone go into the queue. */
    static WebSocket openSocket(BlockingQueue<String> frames) throws Exception {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8081/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // A message split over several frames arrives as several calls, each added
                        // as its own string.
                        frames.add(data.toString());
                        // Requests one more message; without it the listener would get no further
                        // frames after this one.
                        webSocket.request(1);
                        // A null stage tells the client the data may be reclaimed right away; it
                        // was already copied by toString.
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    /** The page's upload form: the multipart field "file". */
    static HttpURLConnection upload(String cookie, String name, String text) throws Exception {
        HttpURLConnection upload = open("/upload");
        upload.setDoOutput(true);
        upload.setRequestProperty("Cookie", cookie);
        // Each part starts with "--" and the boundary, the body ends with "--XyZ--", and lines end
        // with CRLF as multipart requires.
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = upload.getOutputStream()) {
            // The file name goes into the quoted filename parameter as given.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return upload;
    }

    static JSONObject data(String body) {
        return JSON.parseObject(body).getJSONObject("result").getJSONObject("data");
    }

    static String get(String path, String cookie) throws Exception {
        HttpURLConnection connection = open(path);
        connection.setRequestProperty("Cookie", cookie);
        assertEquals(200, connection.getResponseCode());
        return read(connection.getInputStream());
    }

    static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        // Reads block for at most 20 seconds, so a stalled server fails the test instead of
        // hanging it.
        connection.setReadTimeout(20000);
        // no keep-alive: a kept connection would reach the server of an earlier test
        connection.setRequestProperty("Connection", "close");
        return connection;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads to the end of the stream, closes it and decodes the bytes as UTF-8.
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** Waits by binding, not connecting: a connection would count as a PC on the socket server. */
    private static void waitForFree(int port) throws Exception {
        // Up to 200 tries 50 ms apart, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                // Reuse must be set before bind; it lets the bind succeed while an earlier
                // connection on the port is still in TIME_WAIT.
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress("127.0.0.1", port));
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("port " + port + " never freed");
    }

    private static void waitForPort(int port, boolean open) throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean accepting;
            // Connecting succeeds only while a server accepts on the port; the probe is closed at
            // once.
            try (Socket probe = new Socket("127.0.0.1", port)) {
                accepting = true;
            } catch (java.io.IOException e) {
                accepting = false;
            }
            // Returns as soon as the port is in the wanted state, within the same 200 tries of 50
            // ms.
            if (accepting == open) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("port " + port + (open ? " never opened" : " never closed"));
    }
}
