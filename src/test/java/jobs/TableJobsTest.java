package jobs;

import static engine.TeFile.*;
import static org.junit.Assert.assertTrue;

import adapter.PatchFiles;
import common.Translator;
import engine.TeFile;
import host.HostGl;
import host.JobGame;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J15: data tables read by a game's script, their text through the Translator. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class TableJobsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void forget() {
    Translator.load(null);
  }

  /** A translation file: pairs of a text's hash code and its translation. */
  static byte[] translations(String... pairs) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(pairs.length / 2);
    for (int i = 0; i < pairs.length; i += 2) {
      out.writeInt(pairs[i].hashCode());
      out.writeUTF(pairs[i + 1]);
    }
    return bytes.toByteArray();
  }

  @Test
  public void aGameReadsRowsWithAllOrChosenGroupsAndTheirTextTranslated() throws Exception {
    // "ok_2" looks like a key with a variant suffix: the translator reports it and keeps it as it is
    PatchFiles.put(tmp.getRoot(), "lang.tr", translations("Sword", "Epee", "ok_2", "fine"));
    Translator.load("lang.tr");

    Map<String, byte[]> files = new HashMap<>();
    files.put("start.cs", JobGame.listing("games/j15/start.cs"));
    // groups: [name, price, weight] once, then tags repeating as two shorts
    files.put("0015.te", new TeFile("Sword", "Shield", "ok_2")
        .group(STR, INT, FLOAT).group(SHORT, SHORT)
        .row(new Object[] {"Sword", 120, 1.5f}, new Object[] {1, 2, 3, 4})
        .row(new Object[] {"Shield", 80, 4f}, new Object[] {5, 6})
        .row(new Object[] {"ok_2", 0, 0f}, new Object[0])
        .bytes());
    String out = JobGame.play(files, 3);

    assertTrue(out, out.contains("] rows 3\n"));
    assertTrue(out, out.contains("] row 1 all [[Epee,120,1.5],[1,2,3,4]]\n"));
    assertTrue(out, out.contains("] row 2 groups [1] [[5,6]]\n"));
    assertTrue(out, out.contains("translation error ok_2:fine\n"));
    assertTrue(out, out.contains("] row 3 groups [0,1] [[ok_2,0,0.0],[]]\n"));
  }
}
