/*
 * Wraps a double as the script engine's BIGGER value kind, built from a ScriptObj by reading
 * whichever numeric field its type tag selects, or by parsing its string for any other type. The
 * static helpers let ScriptObj arithmetic read any numeric operand as a double, or promote an
 * operand to a BigNum stored in that operand's own value field. Both helpers throw an
 * EngineException for non-numeric types. Narrowing to float or int clamps to the target range
 * instead of wrapping.
 */
package common;

import engine.EngineException;

public final class BigNum
{
   public BigNum()
   {

   }

   public BigNum(ScriptObj so)
   {
      double d;
      switch (so.type())
      {
      // Non-numeric types fall back to parsing getStr, so a non-numeric string makes parseDouble
      // throw NumberFormatException.
      default: d = Double.parseDouble(so.getStr()); break;
      case ScriptObj.BIGGER: d = so.getBig().value; break;
      case ScriptObj.NUMBER: d = so.getNum(); break;
      case ScriptObj.DECIMAL: d = so.getDec(); break;
      }
      value = d;
   }

   public double value;

   /**
    * Values beyond the float range clamp to it, so 1e40 gives 3.4028235e38 and -1e40 gives
    * -3.4028235e38.
    */
   public float floatValue()
   {
      float f = 0;
      if (value > 0) f = Float.MAX_VALUE;
      else if (value < 0) f = -Float.MAX_VALUE;
      return (float)(value > 0 ? Math.min(value, f) : Math.max(value, f));
   }

   public int intValue()
   {
      // clamp into the int range on either side
      if (value > 0) return (int)Math.min(value, Integer.MAX_VALUE);
      // Zero and negatives land here, so -1e12 gives Integer.MIN_VALUE and 0 gives 0.
      return (int)Math.max(value, Integer.MIN_VALUE);
   }

   public boolean equals(Object obj)
   {
      return value == ((BigNum)obj).value;
   }

   public int hashCode()
   {
      // Zero maps to 0 because 0.0 and -0.0 are equal under == but have different float bits.
      return value == 0 ? 0 : Float.floatToIntBits((float)value);
   }

   public String toString()
   {
      return Double.toString(value);
   }

///

   public static double toDouble(ScriptObj so)
   {
      double d;
      switch (so.type())
      {
      default: throw new EngineException("Invalid operation: bigger and "+so.typeOf());
      case ScriptObj.BIGGER: d = so.getBig().value; break;
      case ScriptObj.NUMBER: d = so.getNum(); break;
      case ScriptObj.DECIMAL: d = so.getDec(); break;
      }
      return d;
   }

   public static BigNum toBig(ScriptObj so)
   {
      BigNum bn;
      switch (so.type())
      {
      default: throw new EngineException("Invalid operation: bigger and "+so.typeOf());
      case ScriptObj.BIGGER: bn = so.getBig(); break;
      // NUMBER and DECIMAL operands are converted in place to BIGGER by setBig, so the returned
      // BigNum is the one now held by so.
      case ScriptObj.NUMBER: bn = so.setBig(so.getNum()); break;
      case ScriptObj.DECIMAL: bn = so.setBig(so.getDec()); break;
      }
      return bn;
   }
}
