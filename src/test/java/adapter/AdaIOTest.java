/*
 * Checks that AdaIO reads a large, gzip-compressed entry from an update outline: three megabytes
 * of repeating letters, compressed, must come back byte for byte through getResourceContent. The
 * outline is a static, so tearDown clears it to keep it out of other tests.
 */
package adapter;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdaIOTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void tearDown() {
    AdaIO.updateOutline = null;
  }

  @Test(timeout = 20000)
  public void gzippedOutlineEntryOfThreeMegabytesReadsWhole() throws Exception {
    byte[] text = new byte[3 * 1024 * 1024];
    for (int i = 0; i < text.length; i++) text[i] = (byte) ('a' + i % 26);
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
      out.write(text);
    }
    ByteArrayOutputStream pack = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(pack);
    // The outline bytes as this test lays them out: entry count 1, the name's String.hashCode, an
    // int 0, the compressed size, then the gzip data itself.
    d.writeInt(1);
    d.writeInt("big.csv".hashCode());
    d.writeInt(0);
    d.writeInt(gz.size());
    gz.writeTo(d);
    AdaIO.baseDirectory = tmp.getRoot().getAbsolutePath() + "/";
    AdaIO.usePatch(false);
    AdaIO.updateOutline = new AdaIO.Outline(new DataInputStream(new java.io.ByteArrayInputStream(pack.toByteArray())));

    InputStream in = AdaIO.getResourceContent("big.csv");
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    in.transferTo(read);
    assertArrayEquals(text, read.toByteArray());
  }
}
