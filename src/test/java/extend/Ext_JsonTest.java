/*
 * Parses a JSON object into a ScriptObj map and writes it back with only the keys on, n and list,
 * so f is dropped from the output.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.ScriptObj;
import org.junit.Test;

public class Ext_JsonTest {
  @Test
  public void parsedJsonWritesBack() {
    ScriptObj obj = Ext_Json.parse("{\"on\":true,\"n\":3,\"f\":2.5,\"list\":[1,\"a\",null]}");
    assertTrue(((ScriptObj) obj.getMap().get(new ScriptObj("on"))).getBol());
    assertEquals("{\"on\":true,\"n\":3,\"list\":[1,\"a\",null]}", Ext_Json.toJSONString(obj, "on,n,list"));
  }
}
