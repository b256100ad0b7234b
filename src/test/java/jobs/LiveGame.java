package jobs;

import host.HostRun;
import host.MinimalGame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: a game started from the launcher's start that a test plays step by step, reading what it printed. */
final class LiveGame implements AutoCloseable {
  final HostRun run = new HostRun();
  private final PrintStream stdout = System.out;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  LiveGame(Map<String, byte[]> files) throws IOException {
    Map<String, byte[]> game = MinimalGame.files();
    game.putAll(files);
    HostRun.install(game);
    System.setOut(new PrintStream(printed, true));
    run.start();
  }

  String printed() {
    return printed.toString();
  }

  /** Runs frames until the game has printed the text (or time runs out); returns all printed so far. */
  String until(String text) {
    waitFor(() -> printed().contains(text));
    return printed();
  }

  /** Runs frames until the condition holds (at most 600 frames; the clock the game sees stands still). */
  void waitFor(BooleanSupplier condition) {
    for (int i = 0; i < 600 && !condition.getAsBoolean() && !run.game.isFinishing(); i++)
      run.runFrames(1, 1000);
  }

  /** A tap on the screen at x, y in screen pixels: down, a frame, up, a frame. */
  void tap(float x, float y) {
    run.touch(android.view.MotionEvent.ACTION_DOWN, x, y);
    run.runFrames(2, 1000);
    run.touch(android.view.MotionEvent.ACTION_UP, x, y);
    run.runFrames(2, 1000);
  }

  @Override
  public void close() {
    try {
      if (run.game != null && run.game.updateThread != null) run.stop();
      HostRun.idle(Duration.ZERO);
    } finally {
      System.setOut(stdout);
      stdout.print(printed());
    }
  }
}
