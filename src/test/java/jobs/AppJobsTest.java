/*
 * Plays games/app/start.cs from the launcher's start under Robolectric and acts as the user at
 * each step the script announces: typing into the input view, following a callback URL in the web
 * view, touching the video and waiting for exit. await polls the captured output for each
 * announcement before the test acts. At the end the test checks the whole printed sequence, the
 * web view's last URL, the started VIEW intent and the vibration time.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import game.extension.LcgRandom;
import host.HostGl;
import host.HostRun;
import host.JobGame;
import host.MinimalGame;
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

/** J20: native views and app control, run as a game from the launcher's start; the test plays the user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class AppJobsTest {
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private PrintStream stdout;
  private HostRun run;

  @Before
  public void capture() {
    stdout = System.out;
    System.setOut(new PrintStream(printed, true));
  }

  @After
  public void release() {
    if (run != null && run.game != null && run.game.updateThread != null) run.stop();
    System.setOut(stdout);
    // Echoes the captured output to the real output, so it shows in the test log.
    stdout.print(printed);
  }

  private int count(String text) {
    // The limit -1 keeps the trailing empty piece, so a text at the very end still counts.
    return printed.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }

  /** Lets the game run until it has printed the text n times. */
  private void await(String text, int n) {
    // Polls for up to 20 seconds in 10 ms idle steps; the assertion then fails with the full
    // output if the text never came.
    long end = System.currentTimeMillis() + 20000;
    while (count(text) < n && System.currentTimeMillis() < end) HostRun.idle(Duration.ofMillis(10));
    assertTrue(printed.toString(), count(text) >= n);
    HostRun.idle(Duration.ofMillis(20)); // the view itself is made on the UI thread
  }

  @Test(timeout = 120000)
  public void appJob() throws Exception {
    Map<String, byte[]> files = MinimalGame.files();
    files.put("start.cs", JobGame.listing("games/app/start.cs"));
    files.put("intro.mp4", new byte[64]);
    HostRun.install(files);
    run = new HostRun();
    run.start();

    await("input shown", 1);
    // The newline in this text shows in the printed line as "/n".
    run.game.inputView.editText.setText("typed\ntext");
    run.game.inputView.okButton.performClick();
    await("input shown", 2);
    android.text.Editable field = run.game.inputView.editText.getText();
    field.append("\u4e2d\u6587"); // characters above 0xFF count 2: "keep" and these fill the 8
    // Refused: "keep" counts 4 and the two characters count 2 each, filling the 8, so "x" would
    // make 9 and the field stays unchanged.
    field.append("x");
    assertEquals("keep\u4e2d\u6587", field.toString());
    field.replace(0, field.length(), "renamed"); // the full field retyped: the replaced text no longer counts
    assertEquals("renamed", field.toString());
    // Submitting an empty field prints "input []".
    run.game.inputView.editText.setText("");
    run.game.inputView.okButton.performClick();

    await("web shown", 1);
    android.webkit.WebView web = run.game.webView.webView;
    // The callback URL is percent-encoded, and the script's printed line shows it decoded.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gscallback:score%3D10%26name%3Djo");

    await("video shown", 1);
    // A touch-down on the video ends it and prints "video []".
    run.game.videoView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

    await("exit asked", 1);
    // Waits at most 2 seconds for the activity to finish.
    for (int i = 0; i < 200 && !run.game.isFinishing(); i++) HostRun.idle(Duration.ofMillis(10));
    assertTrue(run.game.isFinishing()); // AppWillCheckExit (platform config): the channel's exit

    LcgRandom random = new LcgRandom();
    // The expected random line is computed from a fresh LcgRandom seeded with 42 and its first
    // nextInt(100), rather than written as a fixed number.
    random.setSeed(42);
    assertEquals(String.join("\n", "input shown", "input [typed/ntext]", "again jsnull", "input shown", "input []",
        "web shown", "web [gscallback:score=10&name=jo]", "video shown", "video []",
        "open url true property jsnull frame ms >= 0 true screen 1137x640", "screenshot true",
        "random " + random.nextInt(100), "platform 2 [copied text]", "reload", "restarted", "exit asked"),
        String.join("\n", NetJobsTest.lines(printed.toString())));
    // After the callback, the last URL loaded in the web view is about:blank.
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    Intent view = shadowOf(run.game).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " http://localhost/help", view.getAction() + " " + view.getData());
    Vibrator vibrator = (Vibrator) run.game.getSystemService(Context.VIBRATOR_SERVICE);
    // The script's vibration reached the shadowed Vibrator as 150 ms.
    assertEquals(150, shadowOf(vibrator).getMilliseconds());
  }
}
