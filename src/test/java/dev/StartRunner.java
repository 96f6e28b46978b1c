package dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Boots the app as a device would (start command, not a test): the launcher activity, a named
 * activity (-Dactivity, extras as -Dextras=key=value,key=value) or a named service (-Dservice).
 * Either runs until standard input closes while the emulated clock follows real time; each line
 * of it taps the view of the shown activity (or of its dialog) showing that text. The emulated
 * storage holds the files of seedFiles().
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
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(cls, intent).setup().get();
        settle(2000);
        show(shown);
        java.util.concurrent.BlockingQueue<String> taps = readLines();
        while (taps != null) {
            String text = taps.poll();
            if (text == null) {
                settle(50);
            } else if (text.isEmpty()) {
                break;
            } else {
                shown = tap(shown, text);
            }
        }
    }

    /** Writes the PNG of the activity's window and prints its texts and those of a dialog it shows. */
    private static void show(Activity shown) throws Exception {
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
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * A line read from standard input is a tap on the view showing that text, in the dialog on top
     * or else the screen; an activity that the tap starts is opened in its place.
     */
    private static Activity tap(Activity shown, String text) throws Exception {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        View target = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (target == null) {
            target = find(shown.getWindow().getDecorView(), text);
        }
        if (target == null) {
            System.out.println("no view shows: " + text);
            return shown;
        }
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        settle(1000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            shown = Robolectric.buildActivity(cls, next).setup().get();
            settle(2000);
        }
        show(shown);
        return shown;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
