/*
 * Drives an assembled game script through Robolectric with screen touches, a key press and
 * accelerometer readings, and checks what the script printed. A 1280x720 screen at 1.125 pixels
 * per UI unit makes a touch at 450,225 reach the script as 400,200. The second test calls
 * TouchInput directly to pin down how queued events per finger are merged and read one per frame.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import engine.TouchInput;
import host.HostGl;
import host.JobGame;
import host.MinimalGame;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** J17: touches, keys and gravity reaching a game's script. The screen is 1280x720; a UI unit is 1.125 pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class InputJobsTest {
  /**
   * Sends one accelerometer reading to every listener registered with the game's own
   * SensorManager, through Robolectric's shadow, so the game's listener sees it as a real sensor
   * event.
   */
  private static void tilt(LiveGame game, float x, float y, float z) {
    SensorManager sensors = (SensorManager) game.run.game.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
  }

  @Test
  public void aGameReadsTouchesKeysAndGravity() throws Exception {
    Map<String, byte[]> files = new HashMap<>();
    // Adds a global named NeedKeyEvent set to true before the script runs, using the config
    // listing's str/int/bool/put-global steps.
    files.put("config.cs", MinimalGame.config("  str \"NeedKeyEvent\"\n  int 1\n  bool true\n  put global\n"));
    files.put("start.cs", JobGame.listing("games/j17/start.cs"));
    try (LiveGame game = new LiveGame(files)) {
      // Lets the script reach its waiting point before the first touch, so the down is not sent
      // into a game that has not started reading input.
      game.run.runFrames(3, 20000);
      game.run.touch(MotionEvent.ACTION_DOWN, 450, 225);
      // 450/1.125 = 400 and 225/1.125 = 200, so the pixel touch must show up in UI units.
      assertTrue(game.until("down"), game.printed().contains("] down state 1 at 400,200\n"));
      game.run.touch(MotionEvent.ACTION_MOVE, 455, 230); // a jitter
      // Frames run between the jitter and the next move, so the move at 675,450 arrives as a
      // separate event.
      game.run.runFrames(3, 20000);
      game.run.touch(MotionEvent.ACTION_MOVE, 675, 450);
      // The release and "after release" lines come before the real ACTION_UP is sent below, so the
      // release is the script's own; the position it keeps is 675/1.125 = 600 and 450/1.125 = 400.
      String out = game.until("after release");
      assertTrue(out, out.contains("] moved state 2 at 600,400\n"));
      assertTrue(out, out.contains("] pointer 0 at 600,400\n"));
      assertTrue(out, out.contains("] active pointer state 2\n"));
      assertTrue(out, out.contains("] released pointer 0\n"));
      assertTrue(out, out.contains("] after release state 0 at 600,400\n"));
      game.run.touch(MotionEvent.ACTION_UP, 675, 450);
      out = game.until("input off");
      assertTrue(out, out.contains("] injected state 1 at 400,200\n"));
      assertTrue(out, out.contains("] reset 0 state 0 at 400,200\n"));

      // The tap comes while the script has input off, and the later "while off" line must still
      // show the earlier 400,200 with state 0.
      game.tap(900, 600); // not taken while input is off
      tilt(game, 1.5f, -9.81f, 0.25f);
      out = game.until("input on");
      // The expected line shows each reading times ten with the fraction dropped: 1.5 gives 15,
      // -9.81 gives -98 and 0.25 gives 2.
      assertTrue(out, out.contains("] gravity 15,-98,2\n"));
      assertTrue(out, out.contains("] while off state 0 at 400,200\n"));

      // KEYCODE_BACK is key code 4, which is what the "first key 4" line expects.
      game.run.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      out = game.until("after reset key");
      assertTrue(out, out.contains("] first key 4 down true key 5 down false\n"));
      assertTrue(out, out.contains("] after reset key 0\n"));
    }
  }

  @Test
  public void movesWaitingToBeReadShareOneSlotAndEachFrameReadsOneEventPerFinger() {
    // TouchInput keeps static state, so it is cleared first to keep leftovers from the other test
    // out.
    TouchInput.clearAll();
    TouchInput.enqueue(0, 10, 10, 1); // down
    TouchInput.enqueue(0, 20, 20, 2); // moves before a frame reads them: the last position wins
    TouchInput.enqueue(0, 40, 40, 2);
    TouchInput.enqueue(2, 5, 5, 1); // a third finger is not followed
    // The first poll takes only the down for finger 0. The two moves queued behind it have already
    // merged, so the second poll yields 40,40 and not 20,20.
    TouchInput.poll();
    assertEquals("1 at 10,10", TouchInput.getFirstPressed() + " at " + TouchInput.getFirstX() + "," + TouchInput.getFirstY());
    TouchInput.poll();
    assertEquals("2 at 40,40", TouchInput.getFirstPressed() + " at " + TouchInput.getFirstX() + "," + TouchInput.getFirstY());
    TouchInput.poll();
    // After a third poll nothing is left for finger 0, so its read and write positions in the
    // cache meet.
    assertEquals(TouchInput.cacheWrite[0], TouchInput.cacheRead[0]);
    // Finger 1 never touched, and finger 2 is beyond what is followed, so it reads as not pressed.
    assertEquals(0, TouchInput.getPressed(1));
  }
}
