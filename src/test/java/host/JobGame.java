package host;

import engine.ScriptAssembler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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

  /**
   * Installs the minimal game with the given files put over it, starts it as the launcher does,
   * lets it paint the given number of frames and stops it. Returns everything printed meanwhile.
   */
  public static String play(Map<String, byte[]> files, int frames) throws IOException {
    Map<String, byte[]> game = MinimalGame.files();
    game.putAll(files);
    HostRun.install(game);
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    HostRun run = new HostRun();
    try {
      run.start();
      run.runFrames(frames, 30000);
    } finally {
      if (run.game != null && run.game.updateThread != null) run.stop();
      System.setOut(stdout);
    }
    String out = printed.toString();
    stdout.print(out);
    return out;
  }
}
