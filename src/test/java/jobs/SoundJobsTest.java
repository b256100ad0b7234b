package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.AdaEAL;
import adapter.PatchFiles;
import android.media.AudioFormat;
import android.media.AudioTrack;
import engine.MusicPlayer;
import host.HostGl;
import host.JobGame;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

/** J16: music and sounds a game's script plays, as they reach the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class SoundJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes to an AudioTrack, counted by their first sample, the rate and the volume of the clip's player. */
  private final Map<String, Integer> written = new LinkedHashMap<>();

  private final ShadowAudioTrack.OnAudioDataWrittenListener listener = this::heard;

  private void heard(AudioTrack track, byte[] data, AudioFormat format) {
    float volume = -1;
    for (AdaEAL.PlayThread t : AdaEAL.threadPool)
      if (t.currentTrack == track) volume = t.volume;
    short first = (short) ((data[0] & 255) | (data[1] << 8));
    synchronized (written) {
      if (first != 0) written.merge(first + "@" + format.getSampleRate() + String.format(" v%.2f", volume), 1, Integer::sum);
    }
  }

  @After
  public void unhook() {
    ShadowAudioTrack.removeAudioDataListener(listener);
  }

  /** A .we sound: rate, data length, then the data: a little-endian start value and 4-bit steps (0 = hold). */
  static byte[] sound(int rate, int value) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(rate);
    out.writeInt(4);
    out.write(new byte[] {(byte) value, (byte) (value >> 8), 0, 0});
    return bytes.toByteArray();
  }

  private String all() {
    synchronized (written) {
      return written.toString();
    }
  }

  private int heard(String line) {
    synchronized (written) {
      return written.getOrDefault(line, 0);
    }
  }

  @Test
  public void aGamePlaysMusicPerPageAndSoundsThatReachTheAudioTrack() throws Exception {
    ShadowAudioTrack.addAudioDataListener(listener);
    Map<String, byte[]> files = new HashMap<>();
    files.put("start.cs", JobGame.listing("games/j16/start.cs"));
    files.put("page2.cs", JobGame.listing("games/j16/page2.cs"));
    files.put("0001.we", sound(22050, 1000));
    files.put("0002.we", sound(22050, 2000));
    files.put("0003.we", sound(22050, 3000));
    files.put("0004.we", sound(44100, 4000));
    try (LiveGame game = new LiveGame(files)) {
      String out = game.until("sounds started");
      assertTrue(out, out.contains("] music 1\n"));
      assertTrue(out, out.contains("Don't load music outline 9\n"));
      // music at volume 50, the effect at 80 and the voice at 50% of that, each decoded from its data
      game.waitFor(() -> heard("1000@22050 v0.50") > 0 && heard("2000@22050 v0.80") > 0 && heard("3000@22050 v0.40") > 0);
      assertTrue(all(), heard("1000@22050 v0.50") > 0 && heard("3000@22050 v0.40") > 0);
      // the effect asked for twice in one frame is played once: its one write of data, at the effect volume
      assertEquals(all(), 1, heard("2000@22050 v0.80"));

      game.tap(600, 300);
      assertTrue(game.until("page2 music 4"), game.printed().contains("] page2 music 4\n"));
      game.waitFor(() -> heard("4000@44100 v0.50") > 0);
      int before = heard("1000@22050 v0.50");
      game.tap(600, 300);
      // back on the first page, its music plays again
      assertTrue(game.until("back on start"), game.printed().contains("] back on start, music 1\n"));
      game.waitFor(() -> heard("1000@22050 v0.50") > before);
      assertTrue(all(), heard("1000@22050 v0.50") > before);

      // music 1 unloaded while it plays is no longer the current music, and music 4 plays after it
      int before4 = heard("4000@44100 v0.50");
      game.tap(600, 300);
      assertTrue(game.until("unloaded"), game.printed().contains("] unloaded, music 0\n"));
      game.waitFor(() -> heard("4000@44100 v0.50") > before4);
      assertTrue(all(), heard("4000@44100 v0.50") > before4);

      game.tap(600, 300);
      assertTrue(game.until("stopped"), game.printed().contains("] stopped, music 0\n"));
      // music 1 is unloaded: its decoded clip is gone from the players, music 4 is still there
      assertTrue(AdaEAL.playerMap.values().stream().noneMatch(p -> p.data[0] == (byte) 1000 && p.data[1] == (byte) (1000 >> 8)));
      assertTrue(AdaEAL.playerMap.values().stream().anyMatch(p -> p.rate == 44100));
    }
  }

  @Test
  public void moreDistinctEffectsInOneFrameThanAreRecordedDoNotFail() throws Exception {
    for (int id = 1; id <= 17; id++) PatchFiles.put(tmp.getRoot(), String.format("%04d.we", id), sound(22050, id));
    MusicPlayer.initBuffer();
    MusicPlayer.playingCount = 0;
    for (int id = 1; id <= 17; id++) MusicPlayer.playOnce(id);
    assertEquals(MusicPlayer.playingIds.length, MusicPlayer.playingCount);
    MusicPlayer.playingCount = 0;
  }
}
