/*
 * The start command: runs the game as a phone starts it, under Robolectric's runner (it is the
 * host here). Not a test: its name matches none of Surefire's default includes.
 *   mvn -q test -Dtest=Launcher [-Dgame=DIR] [-Dframes=N] [-Dpng=FILE] [-Dstorage=DIR]
 * With no DIR it starts the minimal game; files DIR lacks come from it, and scripts in DIR may be
 * readable listings. Each frame's GL calls are printed as the stand-in got them. The phone's
 * external storage lasts from one run to the next in the storage folder (target/phone by default).
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import javax.microedition.khronos.egl.HostEgl;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class Launcher {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String dir = System.getProperty("game");
        Map<String, byte[]> game = MinimalGame.files();
        if (dir != null && !dir.isEmpty()) game.putAll(HostRun.read(new File(dir)));
        java.nio.file.Path storage = new File(System.getProperty("storage", "target/phone")).getAbsoluteFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        HostRun.install(game);
        HostGl.print = true;
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;

        HostRun run = new HostRun();
        run.asPhone = true;
        run.start();
        run.runFrames(Integer.getInteger("frames", 30), Long.getLong("timeout", 60000));
        System.out.println("Launcher: " + HostEgl.INSTANCE.swappedFrames + " frames painted"
                + (run.game.isFinishing() ? ", the game ended" : ""));

        String png = System.getProperty("png");
        if (png != null && !png.isEmpty()) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            Activity top = run.shown.isEmpty() ? run.game : run.shown.get(run.shown.size() - 1).get();
            View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView();
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Launcher: wrote " + png);
        }
        run.stop();
    }
}
