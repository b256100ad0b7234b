/*
 * The host's part of starting the game, used by the launcher and the tests: what a phone does
 * around the app. It mounts external storage, puts the game's files where AdaIO reads them (the
 * patch folder under the app's external files), starts SplashActivity, follows the intent it
 * starts to the game activity, gives the engine's SurfaceView its surface, and lets the update and
 * paint threads run. Frames are drawn into the GL stand-in (HostGl), not onto a screen. As a phone
 * (the launcher's run), the main thread's clock moves with the time that passes, and each activity
 * the app starts later comes up too, handing its result back when it finishes.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import adapter.AdaIO;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import com.zenravio.engine10.Application;
import com.zenravio.game.SplashActivity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.microedition.khronos.egl.HostEgl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class HostRun {
    public static final int SCREEN_WIDTH = 1280;
    public static final int SCREEN_HEIGHT = 720;

    public ActivityController<Application> controller;
    public Application game;
    /**
     * Whether the main thread's clock moves with the time that passes and activities the app starts
     * after the game activity come up, as on a phone (the launcher's run).
     */
    public boolean asPhone;
    /** Those activities, with the intent and request code each was started with, while they are up. */
    public final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> shownFor = new ArrayList<>();
    /** When the main thread's clock last moved on. */
    private long clockMillis;

    /** The folder AdaIO reads the game's own files from (its patch folder). */
    public static File patchFolder() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String name = app.getString(app.getResources().getIdentifier("app_name_en", "string", app.getPackageName()));
        return new File(app.getExternalFilesDir(name), AdaIO.PatchDirectory);
    }

    /**
     * Mounts external storage and puts each file of the game where AdaIO reads it, in place of the
     * game files an earlier run left there; what the game saved stays.
     */
    public static void install(Map<String, byte[]> files) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        registerFreeSpace();
        File patch = patchFolder();
        if (patch.exists())
            try (Stream<Path> old = Files.walk(patch.toPath())) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        patch.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File target = new File(patch, file.getKey());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.getValue());
        }
    }

    /**
     * A game folder's files (its scripts and resources) by their names in it. A script written as a
     * readable listing (it starts with '#' or "function") is assembled as the tests' games are.
     */
    public static Map<String, byte[]> read(File gameDir) throws IOException {
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        Path from = gameDir.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                if (Files.isDirectory(p)) continue;
                byte[] content = Files.readAllBytes(p);
                String name = from.relativize(p).toString().replace(File.separatorChar, '/');
                String text = new String(content, java.nio.charset.StandardCharsets.UTF_8).stripLeading();
                if (name.endsWith(".cs") && (text.startsWith("#") || text.startsWith("function")))
                    content = engine.ScriptAssembler.assemble(text);
                files.put(name, content);
            }
        }
        return files;
    }

    /** The mounted storage reports the free space of the disk it lives on, as a phone's does. */
    private static void registerFreeSpace() {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(storage, blocks, free, free);
    }

    /** Starts the launcher activity and follows it to the game activity, as the phone does. */
    public void start() {
        HostEgl.onSwap = HostGl::endFrame;
        // The phone's runtime reports a thread that dies of an exception; handlers the app installs
        // hand on to it.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("FATAL EXCEPTION: " + thread.getName());
                e.printStackTrace();
            });
        clockMillis = System.currentTimeMillis();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(Duration.ZERO);
        Intent next = shadowOf(splash).getNextStartedActivity();
        shadowOf(splash).getNextStartedActivityForResult();
        if (next == null) throw new IllegalStateException("SplashActivity started nothing");
        controller = Robolectric.buildActivity(Application.class, next).setup();
        game = controller.get();
        if (game.adaContext != null) {
            game.adaContext.surfaceCreated(game.adaContext.getHolder());
            game.adaContext.surfaceChanged(game.adaContext.getHolder(), PixelFormat.RGBA_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /** Lets the game run until it has painted the given number of frames, it ends, or time runs out. */
    public void runFrames(int frames, long timeoutMillis) {
        int target = HostEgl.INSTANCE.swappedFrames + frames;
        long end = System.currentTimeMillis() + timeoutMillis;
        while (HostEgl.INSTANCE.swappedFrames < target && !game.isFinishing() && System.currentTimeMillis() < end) {
            idle(Duration.ofMillis(10));
            if (asPhone) {
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clockMillis)));
                clockMillis = now;
                showStarted();
            }
        }
    }

    /**
     * Brings up each activity the app has started since the last look, as the phone does, and hands
     * the result of each one that finished back to the game when it was started for one.
     */
    private void showStarted() {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(game).getNextStartedActivityForResult()) != null) {
            shadowOf(game).getNextStartedActivity();
            System.out.println("Launcher: started " + (next.intent.getComponent() != null
                    ? next.intent.getComponent().getClassName() : next.intent.toUri(0)));
            if (next.intent.getComponent() == null) continue;
            try {
                Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                shown.add(Robolectric.buildActivity(type, next.intent).setup());
                shownFor.add(next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity activity = shown.get(i).get();
            if (!activity.isFinishing()) continue;
            ShadowActivity.IntentForResult started = shownFor.remove(i);
            shown.remove(i).pause().stop().destroy();
            System.out.println("Launcher: finished " + activity.getClass().getName());
            if (started.requestCode >= 0)
                shadowOf(game).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
    }

    /** Runs what the game's threads posted to the main thread, then waits a little. */
    public static void idle(Duration wait) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(wait.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A finger on the game's view: goes down, moves or lifts (action = MotionEvent.ACTION_*) at x, y in screen pixels. */
    public void touch(int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
        game.adaContext.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Stops the game as the phone does when the app leaves the screen and its process ends. */
    public void stop() {
        if (!game.isFinishing()) controller.pause();
        game.onStop();
        idle(Duration.ZERO);
        // As when the app's process ends: its update and paint threads finish (exitAndWait, with a
        // bounded wait), so nothing of this game runs on into the next one in this JVM.
        game.updateThread.running = false;
        game.paintThread.running = false;
        for (Thread thread : new Thread[] {game.updateThread, game.paintThread}) {
            thread.interrupt();
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
