/*
 * Builds a version list byte by byte in the layout the parser reads, parses it to JSON and checks
 * the group list and the dependency map; a second test checks that input with a different magic is
 * refused. Every helper appends to the shared stream out, so fields must be written in exactly the
 * order the parser reads them.
 */
package game.extension;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class VersionListParserTest {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  /**
   * Appends v in the parser's own little-endian form, so the test and the parser agree on how ints
   * are laid out.
   */
  private void intLE(int v) {
    out.writeBytes(VersionListParser.toLittleEndianBytes(v));
  }

  private void xorString(String s, byte[] key) throws Exception {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    // Only the low byte of the length is written, so each string must stay under 256 UTF-8 bytes.
    out.write(b.length);
    out.writeBytes(VersionListParser.xorDecrypt(b, key));
  }

  @Test
  public void aVersionListBecomesWellFormedJsonWithItsEntries() throws Exception {
    byte[] key = {0x11, 0x22, 0x33, 0x44};
    out.writeBytes(new byte[] {'E', 'L', 'V', 0});
    out.writeBytes(key);
    xorString("header", key);
    intLE(1);
    intLE(2);
    intLE(2); // groups
    int[] hashes = {0x01020304, -5};
    String[][] assets = {{"ui.ae", "font.ie"}, {"map.te"}};
    for (int g = 0; g < 2; g++) {
      xorString("group" + g, key);
      xorString("hd", key);
      out.write(g);
      intLE(100 + g);
      intLE(hashes[g]);
      intLE(50 + g);
      intLE(7);
      intLE(assets[g].length);
      // The asset and dependency names of each group are keyed by the bytes of that group's hash,
      // not by the header key.
      byte[] assetKey = VersionListParser.intToBytes(hashes[g]);
      for (String a : assets[g]) {
        xorString(a, assetKey);
        intLE(1);
        xorString("dep-" + a, assetKey);
      }
    }
    JsonObject json = JsonParser.parseString(VersionListParser.parseVersionList(out.toByteArray())).getAsJsonObject();
    assertEquals(2, json.getAsJsonArray("ResourceNameList").size());
    JsonObject second = json.getAsJsonArray("ResourceNameList").get(1).getAsJsonObject();
    assertEquals("group1", second.get("name").getAsString());
    assertEquals("hd", second.get("variant").getAsString());
    // The hash -5 checks that a negative int survives the round trip.
    assertEquals(-5, second.get("hashCode").getAsInt());
    assertEquals(1, second.get("assetNamesCount").getAsInt());
    JsonObject deps = json.getAsJsonObject("dependencyAssetNames");
    // Three entries: ui.ae and font.ie from group 0, map.te from group 1, each with one
    // dependency.
    assertEquals(3, deps.size());
    assertEquals("dep-map.te", deps.getAsJsonArray("map.te").get(0).getAsString());
    assertEquals("dep-font.ie", deps.getAsJsonArray("font.ie").get(0).getAsString());
  }

  @Test(expected = Exception.class)
  public void aWrongMagicIsRefused() throws Exception {
    // Only the first magic byte differs from a valid list.
    VersionListParser.parseVersionList(new byte[] {'X', 'L', 'V', 0, 1, 2, 3, 4});
  }
}
