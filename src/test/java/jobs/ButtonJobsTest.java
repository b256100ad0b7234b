package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import host.HostGl;
import host.JobGame;
import host.MinimalGame;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J18: buttons a game's script updates and draws as a finger presses and lets go. UI units are 1.125 screen pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class ButtonJobsTest {
  /** A button's art: track i shows image i at x, y; track 0 also carries the button's area x, y, w, h. */
  static byte[] button(int x, int y, int w, int h, String... images) throws java.io.IOException {
    AeFile art = new AeFile();
    for (String image : images) {
      AeFile.Track track = new AeFile.Track();
      AeFile.Layer layer = new AeFile.Layer();
      layer.image = image;
      layer.keys = AeFile.key(0, 10, 0, x, y); // action 10: the layer's image, frame 0
      track.layers.add(layer);
      art.tracks.add(track);
    }
    art.tracks.get(0).timeKeys = new short[] {1, 0, (short) x, (short) y, (short) w, (short) h}; // key 0, one area record
    return art.bytes();
  }

  private static int count(String text, String part) {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void aButtonReportsItsStateAsAFingerPressesAndLetsGo() throws Exception {
    Map<String, byte[]> files = new HashMap<>();
    files.put("start.cs", JobGame.listing("games/j18/start.cs"));
    files.put("button.ae", button(100, 100, 200, 100, "up.ie", "down.ie", "let-go.ie", "held.ie"));
    files.put("up.ie", MinimalGame.image(200, 100, 0xFF30A030));
    files.put("down.ie", MinimalGame.image(200, 100, 0xFFE0C020));
    files.put("let-go.ie", MinimalGame.image(200, 100, 0xFFD03030));
    files.put("held.ie", MinimalGame.image(200, 100, 0xFF808080));
    try (LiveGame game = new LiveGame(files)) {
      String out = game.until("b2 state");
      assertTrue(out, out.contains("] b2 has no animation true\n"));
      assertTrue(out, out.contains("] b2 has no animation false\n"));
      assertTrue(out, out.contains("] b1 state 0 on track 0\n"));
      assertTrue(out, out.contains("] b2 state 4 on track 3\n"));

      game.tap(1000, 600); // outside both
      game.run.touch(MotionEvent.ACTION_DOWN, 225, 169); // on b1 (200,150 in UI units)
      game.until("b1 state 1");
      game.run.touch(MotionEvent.ACTION_UP, 225, 169);
      out = game.until("b1 state 3");
      game.run.runFrames(3, 20000);
      out = game.printed();
      assertTrue(out, out.indexOf("] b1 state 1 on track 1\n") >= 0 && out.indexOf("] b1 state 1 on track 1\n") < out.indexOf("] b1 state 3 on track 2\n"));
      assertTrue(out, out.lastIndexOf("] b1 state 0 on track 0\n") > out.indexOf("] b1 state 3 on track 2\n"));

      game.run.touch(MotionEvent.ACTION_DOWN, 225, 169); // pressed again: the script clears the active button at once
      game.until("cleared");
      game.run.touch(MotionEvent.ACTION_UP, 225, 169);
      game.run.runFrames(3, 20000);
      out = game.printed();
      assertEquals(out, 2, count(out, "] b1 state 1 on track 1\n"));
      // a cleared button goes back to 0 without showing its release
      assertEquals(out, 1, count(out, "] b1 state 3 on track 2\n"));
    }
  }
}
