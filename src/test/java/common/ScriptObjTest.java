/*
 * Checks ScriptObj operators, conversions through Toolkit, setRef's self-reference check, BigNum's
 * float clamping and deep copies of maps. op runs oper_two on the left operand in place and
 * returns that same object, so each assertion reads the left operand's new type and value.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import core.HashMap;
import core.ObjVector;
import engine.EngineException;
import org.junit.Test;

public class ScriptObjTest {
  static ScriptObj op(ScriptObj left, int oper, ScriptObj right) {
    left.oper_two(right, oper);
    return left;
  }

  @Test
  public void operatorsPromoteAndConcatenate() {
    // Int plus float promotes to DECIMAL, 3 + 0.5 = 3.5. A comparison yields BOOLEAN, and 3 << 2 =
    // 12. A string plus a number concatenates to "a1".
    ScriptObj mixed = op(new ScriptObj(3), ScriptObj.ADD, new ScriptObj(0.5f));
    assertEquals(ScriptObj.DECIMAL, mixed.type);
    assertEquals(3.5f, mixed.decimal, 0f);
    assertEquals(ScriptObj.BOOLEAN, op(new ScriptObj(3), ScriptObj.LESS, new ScriptObj(5)).type);
    assertEquals(12, op(new ScriptObj(3), ScriptObj.LSHI, new ScriptObj(2)).getNum());
    assertEquals("a1", op(new ScriptObj("a"), ScriptObj.ADD, new ScriptObj(1)).getStr());
    // 2 × 1e12 = 2e12 is beyond the int range, so the result becomes BIGGER. Subtracting a number
    // from a string throws EngineException.
    ScriptObj big = op(new ScriptObj(2), ScriptObj.TMS, new ScriptObj(1e12));
    assertEquals(ScriptObj.BIGGER, big.type);
    assertEquals(2e12, big.getBig().value, 0);
    assertTrue(op(new ScriptObj("x"), ScriptObj.EQUAL, new ScriptObj("x")).getBol());
    try {
      op(new ScriptObj("x"), ScriptObj.SUB, new ScriptObj(1));
      fail();
    } catch (EngineException expected) {
    }
  }

  @Test
  public void conversions() {
    // toInt trims " 42 ", truncates 2.9 to 2 and gives 0 for text that is not a number.
    assertEquals(42, Toolkit.toInt(new ScriptObj(" 42 ")));
    assertEquals(2, Toolkit.toInt(new ScriptObj(2.9f)));
    assertEquals(0, Toolkit.toInt(new ScriptObj("abc")));
    assertEquals(1.25f, Toolkit.toFloat(new ScriptObj("1.25")), 0f);
    // Two decimals of 3.14159 give "3.14". 1e20 with no decimals is written digit by digit,
    // without an exponent.
    assertEquals("3.14", Toolkit.toString(new ScriptObj(3.14159f), 2));
    assertEquals("100000000000000000000", Toolkit.toString(new ScriptObj(1e20), 0));
    // The length of -42 is 3, which counts the minus sign.
    assertEquals(3, new ScriptObj(-42).length());
  }

  @Test
  public void booleansReadAsNumbersAndSelfReferenceIsRefused() {
    assertEquals(1, new ScriptObj(true).getNum());
    ScriptObj n = new ScriptObj(5);
    try {
      // The rejected setRef must leave n as it was: still NUMBER 5.
      n.setRef(n);
      fail();
    } catch (EngineException expected) {
    }
    assertEquals(ScriptObj.NUMBER, n.type);
    assertEquals(5, n.getNum());
    // 0 and -0 must hash alike.
    assertEquals(new ScriptObj(0f).hashCode(), new ScriptObj(-0f).hashCode());
  }

  @Test
  public void bigNumClampsNegativeValuesToTheFloatRange() {
    BigNum n = new BigNum();
    // ±1e40 lies past the float range and clamps to ±Float.MAX_VALUE rather than becoming
    // infinite.
    n.value = -1e40;
    assertEquals(-Float.MAX_VALUE, n.floatValue(), 0f);
    n.value = 1e40;
    assertEquals(Float.MAX_VALUE, n.floatValue(), 0f);
  }

  @Test
  public void copyOfAMapWithAnArrayKeyIsDeep() {
    HashMap map = new HashMap();
    ObjVector keyItems = new ObjVector();
    keyItems.append(new ScriptObj(1));
    map.put(new ScriptObj(keyItems), new ScriptObj("v"));
    map.put(new ScriptObj("k"), new ScriptObj(7));

    // The map has an array-valued key. The copy must be a different map with both entries, still
    // found by equal keys.
    ScriptObj copy = new ScriptObj(map).copy();

    HashMap copied = copy.getMap();
    assertNotSame(map, copied);
    assertEquals(2, copied.size());
    assertEquals(7, ((ScriptObj) copied.get(new ScriptObj("k"))).getNum());
  }
}
