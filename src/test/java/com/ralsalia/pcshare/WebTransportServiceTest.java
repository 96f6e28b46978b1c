package com.ralsalia.pcshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.core.event.PairingNotifier;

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
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The PC side of PC share, as a browser on this machine uses the running WebTransportService. */
@RunWith(RobolectricTestRunner.class)
public class WebTransportServiceTest {
    private ServiceController<WebTransportService> service;
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<PairingNotifier> requests = new LinkedBlockingQueue<>();
    private WebSocket socket;
    private String cookie;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        service = Robolectric.buildService(WebTransportService.class).create();
        waitForPort(8080, true);
        waitForPort(8081, true);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        if (socket != null) {
            socket.abort();
        }
        service.destroy();
        waitForPort(8080, false);
        waitForPort(8081, false);
    }

    /** Pairing requests, as the phone's screen shows them (those with a code). */
    @Subscribe
    public void onPairingRequest(PairingNotifier event) {
        if (event.getPairCode() != null) {
            requests.add(event);
        }
    }

    @Test
    public void rootServesTheWebPage() throws Exception {
        HttpURLConnection connection = open("/");
        assertEquals(200, connection.getResponseCode());
        String page = read(connection.getInputStream());
        assertTrue(page.contains("ws://' + location.hostname + ':8081/ws"));
    }

    @Test
    public void pairedSessionListsFoldersAndOthersGet406() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        pair();

        JSONObject listing = data(get("/files/load?path=/&sortCondition=0", cookie));
        assertEquals(root.getAbsolutePath(), listing.getString("directorypath"));
        assertTrue(listing.getJSONArray("children").toJSONString().contains("\"fileName\":\"Music\""));
        assertEquals(406, open("/files/load?path=/").getResponseCode());
    }

    /** Opens the socket, asks for a code, confirms it as the phone's Connect button does, and logs in. */
    private void pair() throws Exception {
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8081/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        frames.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        socket.sendText("setup", true).get(10, TimeUnit.SECONDS);
        JSONObject setup = JSON.parseObject(frames.poll(10, TimeUnit.SECONDS));
        assertEquals(0, setup.getIntValue("confirmState"));
        PairingNotifier request = requests.poll(10, TimeUnit.SECONDS);
        assertEquals(setup.getString("pairCode"), request.getPairCode());
        request.notifyConfirmed();
        JSONObject confirmed = JSON.parseObject(frames.poll(10, TimeUnit.SECONDS));
        assertEquals(1, confirmed.getIntValue("confirmState"));

        HttpURLConnection login = open("/login?channel=" + confirmed.getString("channel"));
        assertEquals(200, login.getResponseCode());
        cookie = login.getHeaderField("Set-Cookie").split(";")[0];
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
        connection.setReadTimeout(20000);
        return connection;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void waitForPort(int port, boolean open) throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean accepting;
            try (Socket probe = new Socket("127.0.0.1", port)) {
                accepting = true;
            } catch (java.io.IOException e) {
                accepting = false;
            }
            if (accepting == open) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("port " + port + (open ? " never opened" : " never closed"));
    }
}
