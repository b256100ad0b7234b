/*
 * Builds .te data tables with TeFile, stores them as numbered patch files and reads them back
 * through DataTable. The helper show flattens a loaded row into bracketed groups, so one string
 * compares every field. The tests cover the row count, whole-row loads, loads of selected groups
 * and the error for an absent table.
 */
package engine;

import static engine.TeFile.*;
import static org.junit.Assert.assertEquals;

import adapter.PatchFiles;
import common.ScriptObj;
import core.ObjVector;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTableTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();


  /**
   * Varargs shorthand, so each row argument reads as one group's values.
   */
  static Object[] g(Object... values) {
    return values;
  }

  static String show(ScriptObj row) {
    StringBuilder sb = new StringBuilder();
    ObjVector groups = row.getAry();
    for (int i = 0; i < groups.size(); i++) {
      ObjVector fields = ((ScriptObj) groups.get(i)).getAry();
      sb.append('[');
      for (int j = 0; j < fields.size(); j++) {
        ScriptObj f = (ScriptObj) fields.get(j);
        // Strings print as text and every other field goes through getDec, which is why ints show
        // as 120.0.
        sb.append(j == 0 ? "" : ",").append(f.value instanceof String ? f.getStr() : String.valueOf(f.getDec()));
      }
      sb.append(']');
    }
    return sb.toString();
  }

  @Test
  public void rowsComeBackPerGroupWithRepeatingFields() throws IOException {
    byte[] te = new TeFile("sword", "shield")
        .group(STR, INT, FLOAT).group(SHORT)
        .row(g("sword", 120, 1.5f), g(5, 6, 7))
        .row(g("shield", 80, 0.25f), g(9))
        .bytes();
    PatchFiles.put(tmp.getRoot(), "0007.te", te);

    // Rows are looked up from 1, matching the ids that TeFile writes.
    assertEquals(2, DataTable.getRowCount(7));
    assertEquals("[sword,120.0,1.5][5.0,6.0,7.0]", show(DataTable.loadItem(7, 1, true)));
    assertEquals("[shield,80.0,0.25][9.0]", show(DataTable.loadItem(7, 2, true)));
    // only the listed groups, and the stream is rewound after each load
    ObjVector wanted = new ObjVector();
    wanted.append(new ScriptObj(1));
    // Group index 1 is the second group, the SHORT one.
    assertEquals("[5.0,6.0,7.0]", show(DataTable.loadItem(7, 1, wanted, true)));
    assertEquals("[9.0]", show(DataTable.loadItem(7, 2, wanted, true)));
  }

  @Test(expected = EngineException.class)
  public void aMissingTableIsALoadError() {
    // No 9999.te is put in the folder, so the lookup must throw.
    DataTable.getTable(9999);
  }
}
