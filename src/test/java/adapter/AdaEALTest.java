package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.MusicPlayer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaEALTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static short[] decode(AdaEAL.WavDecode decoder, int samples) {
    byte[] pcm = new byte[samples * 2];
    decoder.decodeData(pcm);
    short[] out = new short[samples];
    for (int i = 0; i < samples; i++)
      out[i] = (short) ((pcm[2 * i] & 255) | (pcm[2 * i + 1] << 8));
    return out;
  }

  @Test
  public void aSoundFileDecodesFromItsAdpcmDataToPcm() throws IOException {
    // .we: rate, data length, then the data: predictor 16 (little-endian), nibbles 7 0 0 8
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(file);
    out.writeInt(22050);
    out.writeInt(4);
    out.write(new byte[] {0x10, 0x00, 0x70, 0x08});
    PatchFiles.put(tmp.getRoot(), "0005.we", file.toByteArray());

    MusicPlayer sound = new MusicPlayer(5, MusicPlayer.CHANNEL_EFFECT);
    AdaEAL.WavDecode decoder = new AdaEAL.WavDecode(sound.player.data, false);
    // 16+11, +2, +1, -1; then silence once the data runs out
    assertArrayEquals(new short[] {27, 29, 30, 29, 0, 0}, decode(decoder, 6));
  }

  @Test
  public void aLoopingClipRestartsFromItsHeader() {
    AdaEAL.WavDecode decoder = new AdaEAL.WavDecode(new byte[] {0x10, 0x00, 0x70}, true);
    // the silent frame after the end rewinds, and the clip plays again
    assertArrayEquals(new short[] {27, 29, 0, 0, 27, 29}, decode(decoder, 6));
  }

  @Test
  public void aLoopingClipWhoseDataFillsWholeBuffersKeepsPlaying() throws InterruptedException {
    int bytesPerBuffer = AdaEAL.PlayThread.minBufferSize22050 / 4;
    AdaEAL clip = AdaEAL.createPlayer(22050, new byte[2 + bytesPerBuffer], true);
    Thread.sleep(200); // lets the play threads reach their wait, so play() wakes one
    clip.play();
    try {
      AdaEAL.PlayThread thread = null;
      for (AdaEAL.PlayThread t : AdaEAL.threadPool)
        if (t.withPlayer() == clip) thread = t;
      // the first track takes a while to set up under the test runtime
      for (int i = 0; i < 100 && thread.currentTrack == null; i++)
        Thread.sleep(50);
      // the data ends exactly at a buffer's end; it used to end the clip there
      Thread.sleep(10L * AdaEAL.PlayThread.time22050 + 100);
      assertTrue(clip.isPlaying());
    } finally {
      AdaEAL.removePlayer(clip);
    }
  }

  @Test
  public void removingAPausedClipFreesItsPlayThread() throws InterruptedException {
    AdaEAL clip = AdaEAL.createPlayer(22050, new byte[] {0x10, 0x00, 0x70}, true);
    Thread.sleep(200); // lets the play threads reach their wait, so play() wakes one
    clip.play();
    AdaEAL.PlayThread thread = null;
    for (AdaEAL.PlayThread t : AdaEAL.threadPool)
      if (t.withPlayer() == clip) thread = t;
    for (int i = 0; i < 100 && thread.currentTrack == null; i++)
      Thread.sleep(50);
    clip.pause();
    Thread.sleep(200);
    AdaEAL.removePlayer(clip);
    for (int i = 0; i < 20 && thread.withPlayer() != null; i++)
      Thread.sleep(50);
    assertNull(thread.withPlayer());
  }
}
