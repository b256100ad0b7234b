/*
 * Checks that Record stores named ScriptObj values, including a list holding a boolean, a float
 * and a map keyed by an integer, under the name given to select, and loads them back with their
 * types.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;
import core.HashMap;
import core.ObjVector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void savedValuesLoadBack() {
    // Records are written under AdaIO.baseDirectory, set with a trailing slash as PatchFiles also
    // sets it.
    AdaIO.baseDirectory = tmp.getRoot().getAbsolutePath() + "/";
    // select returns false while no save of that name exists, and true after save.
    assertFalse(Record.select("save1"));
    ObjVector items = new ObjVector();
    items.append(new ScriptObj(true));
    items.append(new ScriptObj(1.5f));
    HashMap map = new HashMap();
    map.put(new ScriptObj(3), new ScriptObj("three"));
    items.append(new ScriptObj(map));
    Record.set("list", new ScriptObj(items));
    Record.set("name", new ScriptObj("hero"));
    assertTrue(Record.save());
    assertNull(Record.get("name")); // save drops the entries

    assertTrue(Record.select("save1"));
    assertTrue(Record.load());
    assertEquals("hero", Record.get("name").getStr());
    ObjVector list = Record.get("list").getAry();
    assertTrue(((ScriptObj) list.get(0)).getBol());
    assertEquals(1.5f, ((ScriptObj) list.get(1)).getDec(), 0f);
    // Looking up with a fresh ScriptObj(3) finds the entry, so loaded map keys compare by value.
    assertEquals("three", ((ScriptObj) ((ScriptObj) list.get(2)).getMap().get(new ScriptObj(3))).getStr());
  }
}
