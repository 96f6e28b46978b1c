package dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Boots the app as a device would (start command, not a test): the launcher activity, a named
 * activity (-Dactivity, extras as -Dextras=key=value,key=value) or a named service (-Dservice).
 * Either runs until standard input closes while the emulated clock follows real time; each line
 * of it taps the view showing that text in the windows on screen (see act). The emulated storage
 * holds the files of seedFiles().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartRunner {

    @Test
    public void start() throws Exception {
        Host.setUp();
        seedFiles();
        String service = System.getProperty("start.service", "");
        if (!service.isEmpty()) {
            runService(service);
            return;
        }
        String activity = System.getProperty("start.activity", "");
        Intent intent;
        if (activity.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), activity);
        }
        putExtras(intent);
        open(intent);
        show();
        java.util.concurrent.BlockingQueue<String> taps = readLines();
        while (!ACTIVITIES.isEmpty()) {
            String text = taps.poll();
            if (text == null) {
                settle(50);
            } else if (text.isEmpty()) {
                break;
            } else {
                act(text);
            }
        }
    }

    /** The activities opened, the shown one first; an activity another starts goes over it. */
    private static final java.util.Deque<ActivityController<? extends Activity>> ACTIVITIES = new java.util.ArrayDeque<>();

    private static void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ACTIVITIES.push(Robolectric.buildActivity(cls, intent).setup());
        settle(2000);
    }

    /** The windows on screen, topmost first (popups, dialogs), down to the shown activity's own. */
    private static List<View> windows() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        List<View> windows = new ArrayList<>(all.subList(all.indexOf(ACTIVITIES.peek().get().getWindow().getDecorView()), all.size()));
        java.util.Collections.reverse(windows);
        return windows;
    }

    /**
     * Writes the PNG of the shown activity's window and prints its texts, then those of each
     * window over it (dialogs, popups).
     */
    private static void show() throws Exception {
        Activity shown = ACTIVITIES.peek().get();
        View root = shown.getWindow().getDecorView();
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        File png = new File(out, shown.getClass().getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        printTexts(root);
        List<View> windows = windows();
        for (int i = windows.size() - 2; i >= 0; i--) {
            System.out.println(windows.get(i) instanceof com.android.internal.policy.DecorView ? "dialog:" : "popup:");
            printTexts(windows.get(i));
        }
    }

    /**
     * A line read from standard input is, as a user's touch or key: `back`, the Back key on the
     * window on top; `type:<text>`, the text typed by a keyboard into the focused edit field (else
     * the only one shown), then its editor action where it has one; else a tap on the view showing
     * that text, in the topmost window that shows it.
     */
    private static void act(String line) throws Exception {
        List<View> windows = windows();
        List<View> views = new ArrayList<>();
        for (View window : windows) {
            views.addAll(shown(window, new ArrayList<>()));
        }
        if (line.equals("back")) {
            windows.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            windows.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (line.startsWith("type:")) {
            View field = windows.get(0).findFocus();
            if (!(field instanceof EditText)) {
                views.removeIf(view -> !(view instanceof EditText));
                field = views.size() == 1 ? views.get(0) : null;
            }
            if (field == null) {
                System.out.println("no edit field to type in");
                return;
            }
            field.requestFocus();
            field.onCreateInputConnection(new EditorInfo()).commitText(line.substring("type:".length()), 1);
            int action = ((EditText) field).getImeOptions() & EditorInfo.IME_MASK_ACTION;
            if (action != EditorInfo.IME_ACTION_UNSPECIFIED && action != EditorInfo.IME_ACTION_NONE) {
                ((EditText) field).onEditorAction(action);
            }
        } else {
            views.removeIf(view -> !(view instanceof TextView && line.contentEquals(((TextView) view).getText())
                    || line.contentEquals(String.valueOf(view.getContentDescription()))));
            if (views.isEmpty()) {
                System.out.println("no view shows: " + line);
                return;
            }
            View target = views.get(0);
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
        }
        settle(1000);
        follow();
        if (!ACTIVITIES.isEmpty()) {
            show();
        }
    }

    /**
     * Opens the activities the app started over the shown one, and destroys those that finished,
     * showing the one below again, as the system does.
     */
    private static void follow() throws Exception {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
            if (next.getComponent() != null) {
                ActivityController<? extends Activity> below = ACTIVITIES.peek().pause();
                open(next);
                below.stop();
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(ACTIVITIES)) {
            if (controller.get().isFinishing()) {
                boolean shown = controller == ACTIVITIES.peek();
                ACTIVITIES.remove(controller);
                if (shown) {
                    controller.pause();
                    if (!ACTIVITIES.isEmpty()) {
                        ACTIVITIES.peek().restart().resume();
                    }
                    controller.stop();
                }
                controller.destroy();
                settle(1000);
            }
        }
    }

    /** The view and those under it that are shown, in drawing order. */
    private static List<View> shown(View view, List<View> views) {
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    shown(((ViewGroup) view).getChildAt(i), views);
                }
            }
        }
        return views;
    }

    /** Standard input's lines, then an empty line when it closes. */
    private static java.util.concurrent.BlockingQueue<String> readLines() {
        java.util.concurrent.BlockingQueue<String> lines = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread stdin = new Thread(() -> {
            try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            } catch (java.io.IOException ignored) {
                // closed
            }
            lines.add("");
        });
        stdin.setDaemon(true);
        stdin.start();
        return lines;
    }

    private void runService(String name) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        putExtras(intent);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        System.out.println("service started: " + name);
        java.util.concurrent.BlockingQueue<String> lines = readLines();
        while (!"".equals(lines.poll())) {
            settle(50);
        }
        controller.destroy();
        System.out.println("service stopped");
    }

    /**
     * What the emulated device holds for a run: two pictures, a video, a zip, a document and a
     * folder under Download, dated a minute ago (the recent files end at the current second).
     */
    public static void seedFiles() throws Exception {
        File root = android.os.Environment.getExternalStorageDirectory();
        File camera = new File(root, "DCIM/Camera");
        File download = new File(root, "Download");
        File docs = new File(root, "Documents");
        camera.mkdirs();
        new File(download, "Holiday").mkdirs();
        docs.mkdirs();
        int[] colors = {0xff3366cc, 0xffcc6633};
        for (int i = 0; i < colors.length; i++) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(camera, "IMG_000" + (i + 1) + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // A device's runtime is warm before the app serves anything; Robolectric's native graphics set
        // up their JNI class table on the first file decode, which aborts when two server threads race.
        android.graphics.BitmapFactory.decodeFile(new File(camera, "IMG_0001.png").getPath());
        java.nio.file.Files.write(new File(camera, "VID_0001.mp4").toPath(), new byte[2048]);
        java.nio.file.Files.write(new File(docs, "notes.txt").toPath(), "shopping list\n".getBytes());
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
                new FileOutputStream(new File(download, "photos.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
            zip.write("two pictures".getBytes());
            zip.closeEntry();
        }
        long past = System.currentTimeMillis() - 60_000;
        for (File dir : new File[]{camera, download, docs}) {
            for (File file : dir.listFiles()) {
                file.setLastModified(past);
            }
        }
    }

    private static final java.util.Map<String, ServiceController<?>> SERVICES = new java.util.HashMap<>();

    /** Stops the services that the app stopped and runs those it started, as a device would. */
    @SuppressWarnings("unchecked")
    private static void runServices() throws ClassNotFoundException {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            ServiceController<?> running = SERVICES.remove(intent.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> running = SERVICES.get(name);
            SERVICES.put(name, running != null ? running.withIntent(intent).startCommand(0, 1)
                    : Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1));
        }
    }

    /** Lets the emulated clock move with real time for the given milliseconds, running the main looper. */
    static void settle(long millis) throws InterruptedException, ClassNotFoundException {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    private static void putExtras(Intent intent) {
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    private static void printTexts(View window) {
        for (View view : shown(window, new ArrayList<>())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("text: " + ((TextView) view).getText());
            }
        }
    }
}
