/*
 * Starts the game as the launcher does, under Robolectric with HostGl shadowing GL, and checks
 * what its scripts print and what its frames draw. Each test installs files, creates a HostRun,
 * starts it and drives frames. Everything printed goes to printed, which count searches. Cleanup
 * stops the run and restores the real System.out.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import engine.ScriptAssembler;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class GameStartTest {
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private PrintStream stdout;
  private HostRun run;

  @Before
  public void capture() {
    stdout = System.out;
    System.setOut(new PrintStream(printed, true));
    // Clears what HostGl recorded in earlier tests, so frame checks see only this run.
    HostGl.reset();
  }

  @After
  public void release() {
    // Stops only a run whose update thread was started, so a test that failed before that point
    // leaves nothing to stop.
    if (run != null && run.game != null && run.game.updateThread != null) run.stop();
    System.setOut(stdout);
  }

  private int count(String text) {
    // Counts occurrences by splitting; the limit -1 keeps trailing empty pieces, so a text at the
    // very end still counts, e.g. "a x a" split on "a" gives 3 pieces, so 2.
    return printed.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }

  @Test
  public void theLauncherStartsTheGameAndItsFramesReachGl() throws Exception {
    HostRun.install(MinimalGame.files());
    run = new HostRun();
    run.start();
    run.runFrames(4, 20000);
    assertTrue(printed.toString(), printed.toString().contains("] start.cs frame 1"));
    // each painted frame after the first ones draws the script's rectangle: one quad, 4 vertices
    assertTrue(HostGl.frames.toString(), HostGl.frames.stream().anyMatch(f -> f.contains("draws=1 vertices=4 ")));
  }

  @Test
  public void restartRunsConfigAndStartAgainAndExitEndsTheActivity() throws Exception {
    Map<String, byte[]> files = MinimalGame.files();
    files.put("config.cs", MinimalGame.config("  str \"config ran\"\n" + MinimalGame.call(MinimalGame.PRINT)));
    files.put("start.cs", ScriptAssembler.assemble("function Main_0\n  str \"start ran\"\n" + MinimalGame.call(MinimalGame.PRINT)
        + "loop:\n" + MinimalGame.call(MinimalGame.WAIT) + "  jump loop\n"));
    HostRun.install(files);
    run = new HostRun();
    run.start();
    run.runFrames(3, 20000);
    // Exactly once after the first start; after the restart both scripts have run twice.
    assertEquals(1, count("config ran"));

    run.game.platform.restartGame(); // what a channel does after a logout or a switch of account
    run.runFrames(3, 20000);
    assertEquals(2, count("config ran"));
    assertEquals(2, count("start ran"));

    run.game.putAction(new Object[] {"ExitGame"}); // AppWillCheckExit (from the platform config) hands exit to the channel
    // Waits at most 200 steps of 10 ms, about 2 seconds, for the activity to finish.
    for (int i = 0; i < 200 && !run.game.isFinishing(); i++) HostRun.idle(Duration.ofMillis(10));
    assertTrue(run.game.isFinishing());
  }

  @Test
  public void withoutExternalStorageOnlyTheCardDialogShows() throws Exception {
    HostRun.install(MinimalGame.files());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    run = new HostRun();
    run.start();
    // With the storage removed, the game never makes its adapter context.
    assertNull(run.game.adaContext);
    run.controller.pause().stop().restart().resume(); // the user leaves with Home and comes back
    // The latest dialog is the one shown after coming back; pressing its positive button finishes
    // the activity once the looper idles.
    AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(card.isShowing());
    card.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    HostRun.idle(Duration.ZERO);
    assertTrue(run.game.isFinishing());
  }
}
