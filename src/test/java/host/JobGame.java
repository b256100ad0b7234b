package host;

import engine.ScriptAssembler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;

/** Test helper: runs a game from the launcher's start and returns what it printed. */
public final class JobGame {
  private JobGame() {}

  /** A readable script listing from the test resources, assembled into a script file. */
  public static byte[] listing(String resource) {
    try (InputStream in = JobGame.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) throw new IllegalArgumentException("no resource " + resource);
      return ScriptAssembler.assemble(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The last game played, for checks on its activity after it stopped. */
  public static HostRun last;

  /**
   * Installs the minimal game with the given files put over it, starts it as the launcher does,
   * lets it paint the given number of frames and stops it. Returns everything printed meanwhile.
   */
  public static String play(Map<String, byte[]> files, int frames) throws IOException {
    return play(files, (run, printed) -> run.runFrames(frames, 30000));
  }

  /**
   * As play, but runs frames until the game has printed the given text (at most timeoutMillis),
   * calling eachFrame (if any) between frames, then framesAfter more frames.
   */
  public static String playUntil(Map<String, byte[]> files, String text, long timeoutMillis, int framesAfter,
      Runnable eachFrame) throws IOException {
    return play(files, (run, printed) -> {
      for (long end = System.currentTimeMillis() + timeoutMillis;
          System.currentTimeMillis() < end && !printed.toString().contains(text); ) {
        run.runFrames(1, 1000);
        if (eachFrame != null) eachFrame.run();
      }
      if (framesAfter > 0) run.runFrames(framesAfter, 1000);
    });
  }

  private static String play(Map<String, byte[]> files, BiConsumer<HostRun, ByteArrayOutputStream> running)
      throws IOException {
    Map<String, byte[]> game = MinimalGame.files();
    game.putAll(files);
    HostRun.install(game);
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    HostRun run = new HostRun();
    last = run;
    try {
      run.start();
      running.accept(run, printed);
    } finally {
      if (run.game != null && run.game.updateThread != null) run.stop();
      System.setOut(stdout);
    }
    String out = printed.toString();
    stdout.print(out);
    return out;
  }
}
