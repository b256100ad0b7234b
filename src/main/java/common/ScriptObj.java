/*
 * Implements a dynamically typed script value as a tagged union: the type code selects which of
 * number, decimal or value holds the data. The setters switch the tag and drop stale data. The
 * getters convert between the numeric kinds. oper_two applies a binary operator in place, so the
 * left operand becomes the result. Arrays and maps hold nested ScriptObj values, REF points at
 * another value, and hashCode and equals let values act as map keys.
 */
package common;

import core.HashMap;
import core.ObjVector;

import engine.EngineException;

public final class ScriptObj
{

// Initialiser

public ScriptObj()
{
   // Every constructor increments the static count, including the copy constructor used by append
   // and copy.
   count++;
}

public ScriptObj(ScriptObj set)
{
   this.set(set); count++;
}

public ScriptObj(boolean value)
{
   setBol(value); count++;
}

public ScriptObj(float value)
{
   setDec(value); count++;
}

public ScriptObj(double value)
{
   setBig(value); count++;
}

public ScriptObj(int value)
{
   setNum(value); count++;
}

public ScriptObj(String value)
{
   setStr(value); count++;
}

public ScriptObj(HashMap value)
{
   setMap(value); count++;
}

public ScriptObj(ObjVector value)
{
   setAry(value); count++;
}

// Variable properties

public int type;   // simple, boolean, decimal, number, string, etc.
/**
 * For booleans this holds 1 for true and 0 for false.
 */
public int number; // number, boolean
public float decimal;
/**
 * Holds the String, ObjVector, HashMap, BigNum, referenced ScriptObj or plain object, depending on
 * type.
 */
public Object value;

// Value mapping

public boolean getBol()
{
   // Any non-boolean type reads as false, even a nonzero NUMBER.
   return type == BOOLEAN && number != 0;
}

public BigNum getBig()
{
   return (BigNum)value;
}

public float getDec()
{
   if (type == DECIMAL) return decimal;
   if (type == BIGGER) return ((BigNum)value).floatValue();
   // NUMBER, BOOLEAN and the other types fall through to number as a float, so true gives 1.0.
   return (float)number;
}

public int getNum()
{
   if (type == NUMBER || type == BOOLEAN) return number;
   if (type == BIGGER) return ((BigNum)value).intValue();
   // For DECIMAL this truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
   return (int)decimal;
}

public String getStr()
{
   return (String)value;
}

public Object getObj()
{
   return value;
}

public ObjVector getAry()
{
   // Reading a non-array as an array turns it into an empty array and discards the old contents.
   if (type != ARY) { type = ARY; value = new ObjVector(); number = 0; }
   return (ObjVector)value;
}

public HashMap getMap()
{
   return (HashMap)value;
}

public int type()
{
   return type;
}

public int length()
{
   switch (type)
   {
   case ARY: return ((ObjVector)value).size();
   case STRING: return ((String)value).length();
   case NUMBER: return Toolkit.intLength(number);
   case MAP: return ((HashMap)value).size();
   }
   // Types without a length, such as BOOLEAN, DECIMAL, SIMPLE, REF and OBJECT, return -1.
   return -1;
}

// Value setting

public void clear()
{
   type = SIMPLE;
   number = 0;
   value = null;
}

public void setBol(boolean value)
{
   // Changing the tag drops value so no old object stays referenced; decimal is left as it was.
   if (type != BOOLEAN) { type = BOOLEAN; this.value = null; }
   this.number = value ? 1 : 0;
}

public void setDec(float value)
{
   if (type != DECIMAL) { type = DECIMAL; this.value = null; }
   this.decimal = value;
}

public void setNum(int value)
{
   if (type != NUMBER) { type = NUMBER; this.value = null; }
   this.number = value;
}

public void setStr(String value)
{
   if (value == null)
   {
      // A null string does not produce an empty STRING; it turns the value into SIMPLE.
      clear();
   }
   else
   {
      if (type != STRING) { type = STRING; number = 0; }
      this.value = value;
   }
}

public void setObj(Object value)
{
   if (value == null)
   {
      clear();
   }
   else
   {
      if (type != OBJECT) { type = OBJECT; number = 0; }
      this.value = value;
   }
}

public void setAry(ObjVector value)
{
   if (value == null)
   {
      clear();
   }
   else
   {
      if (type != ARY) { type = ARY; number = 0; }
      this.value = value;
   }
}

public BigNum setBig(double value)
{
   BigNum bn;
   // An existing BIGGER keeps its BigNum, so anyone holding it from getBig sees the new value; any
   // other type gets a fresh BigNum.
   if (type != BIGGER) { type = BIGGER; bn = new BigNum(); number = 0; }
   else bn = (BigNum)this.value;
   this.value = bn;
   bn.value = value;
   return bn;
}

public void setMap(HashMap value)
{
   if (type != MAP) { type = MAP; number = 0; }
   this.value = value;
}

public ScriptObj getAVal(int index)
{
   if (type != ARY) { type = ARY; number = 0; this.value = new ObjVector(); }
   ObjVector ary = (ObjVector)this.value;
   // n is how many elements are missing, so with size 2 and index 4, n = 3 and three SIMPLE
   // elements are appended.
   int n = index+1-ary.size();
   if (n > 0)
   {
      // Growth past 9999 elements throws instead of appending.
      if (ary.size()+n > 9999) throw new EngineException("Oversize index "+n);
      for (int i=0; i < n; i++) ary.append(new ScriptObj());
   }
   return (ScriptObj)ary.get(index);
}
public ScriptObj append(ScriptObj so)
{
   if (type != ARY) { type = ARY; number = 0; value = new ObjVector(); }
   ((ObjVector)value).append(new ScriptObj(so)); return so;
}

public ScriptObj getRef()
{
   return (type == REF) ? (ScriptObj)value : this;
}

public void setRef(ScriptObj so)
{
   while (so.type == REF) so = (ScriptObj)so.value;
   // Pointing at itself directly or through a chain is rejected.
   if (so == this) throw new EngineException("Self refer error");
   if (type != REF) { type = REF; number = 0; }
   this.value = so;
}
public ScriptObj copy()
{
   // Arrays and maps are copied deeply, including map keys, and every element is copied
   // recursively.
   if (type == ARY)
   {
      ObjVector vec = new ObjVector();
      ObjVector ary = getAry();
      for (int n=0; n < ary.size(); n++) vec.append(((ScriptObj)ary.get(n)).copy());
      return new ScriptObj(vec);
   }
   if (type == MAP)
   {
      HashMap src = (HashMap)value, map = new HashMap();
      HashMap.Iterator it = src.keys();
      while (it.hasNext())
      {
         Object k = it.next();
         map.put(((ScriptObj)k).copy(), ((ScriptObj)src.get(k)).copy());
      }
      return new ScriptObj(map);
   }
   // Other types are copied through set, which shares strings and objects but gives BIGGER its own
   // BigNum.
   return new ScriptObj(this);
}

public void set(ScriptObj set)
{
   if (set != null)
   {
      // BIGGER gets a separate BigNum so later arithmetic on this value does not change the
      // source.
      if (set.type == BIGGER)
      {
         setBig(((BigNum)set.value).value);
      }
      else
      {
         type = set.type;
         number = set.number;
         decimal = set.decimal;
         value = set.value;
      }
   }
   else clear();
}

// equality for map

public int hashCode()
{
   switch (type)
   {
   case BOOLEAN: case NUMBER: return number;
   // Zero maps to 0 so that 0.0f and -0.0f, which equal each other under ==, hash alike.
   case DECIMAL: return decimal == 0 ? 0 : Float.floatToIntBits(decimal);
   case SIMPLE: return 0;
   }
   return value.hashCode();
}

public boolean equals(Object obj)
{
   ScriptObj two = (ScriptObj)obj;
   // Values of different types are never equal, so NUMBER 1 and DECIMAL 1.0 are distinct map keys.
   if (type != two.type) return false;
   switch (type)
   {
   case BOOLEAN: case NUMBER: return number == two.number;
   case DECIMAL: return decimal == two.decimal;
   case SIMPLE: return true;
   }
   return value.equals(two.value);
}

public boolean checkBol()
{
   if (type == BOOLEAN) return number != 0;
   // SIMPLE counts as false in conditions; every other non-boolean type throws.
   if (type != SIMPLE) throw new EngineException("Condition not boolean");
   return false;
}

public void oper_two(ScriptObj two, int oper)
{
   // Only ==, !=, || and && are handled for two booleans; other operators fall through, so +
   // concatenates, as in "truefalse", and the rest throw.
   if (type == BOOLEAN && two.type == BOOLEAN)
   {
      if (oper == EQUAL) { number = number == two.number ? 1 : 0; return; }
      if (oper == NEQUAL) { number = number != two.number ? 1 : 0; return; }
      if (oper == OR) { number = number != 0 || two.number != 0 ? 1 : 0; return; }
      if (oper == AND) { number = number != 0 && two.number != 0 ? 1 : 0; return; }
   }

   float f1;
   // decimal and decimal/number
   if (type == DECIMAL && (two.type == NUMBER || two.type == DECIMAL))
   {
      // A NUMBER right operand is widened to float, so 1.5 + 2 gives DECIMAL 3.5.
      f1 = (two.type == NUMBER ? (float)two.number : two.decimal);
      switch (oper)
      {
      // Comparisons replace this value with a BOOLEAN result.
      case GREATER: type = BOOLEAN; number = decimal > f1 ? 1 : 0; return;
      case LESS: type = BOOLEAN; number = decimal < f1 ? 1 : 0; return;
      case EQUAL: type = BOOLEAN; number = decimal == f1 ? 1 : 0; return;
      case NEQUAL: type = BOOLEAN; number = decimal != f1 ? 1 : 0; return;
      case GEQUAL: type = BOOLEAN; number = decimal >= f1 ? 1 : 0; return;
      case LEQUAL: type = BOOLEAN; number = decimal <= f1 ? 1 : 0; return;
      case ADD: decimal += f1; return;
      case SUB: type = DECIMAL; decimal -= f1; return;
      case TMS: type = DECIMAL; decimal *= f1; return;
      case DVS: type = DECIMAL; decimal /= f1; return;
      case RES: type = DECIMAL; decimal %= f1; return;
      }
   }

   // number and decimal
   if (type == NUMBER && two.type == DECIMAL)
   {
      switch (oper)
      {
      // The int is promoted to float for the comparison with two.decimal.
      case GREATER: type = BOOLEAN; number = number > two.decimal ? 1 : 0; return;
      case LESS: type = BOOLEAN; number = number < two.decimal ? 1 : 0; return;
      case EQUAL: type = BOOLEAN; number = number == two.decimal ? 1 : 0; return;
      case NEQUAL: type = BOOLEAN; number = number != two.decimal ? 1 : 0; return;
      case GEQUAL: type = BOOLEAN; number = number >= two.decimal ? 1 : 0; return;
      case LEQUAL: type = BOOLEAN; number = number <= two.decimal ? 1 : 0; return;
      // Mixed int and float arithmetic turns this value into DECIMAL, so 3 / 2.0 gives 1.5.
      case ADD: type = DECIMAL; decimal = number + two.decimal; return;
      case SUB: type = DECIMAL; decimal = number - two.decimal; return;
      case TMS: type = DECIMAL; decimal = number * two.decimal; return;
      case DVS: type = DECIMAL; decimal = number / two.decimal; return;
      case RES: type = DECIMAL; decimal = number % two.decimal; return;
      }
   }

   // number
   if (type == NUMBER && two.type == NUMBER)
   {
      switch (oper)
      {
      case GREATER: type = BOOLEAN; number = number > two.number ? 1 : 0; return;
      case LESS: type = BOOLEAN; number = number < two.number ? 1 : 0; return;
      case EQUAL: type = BOOLEAN; number = number == two.number ? 1 : 0; return;
      case NEQUAL: type = BOOLEAN; number = number != two.number ? 1 : 0; return;
      case GEQUAL: type = BOOLEAN; number = number >= two.number ? 1 : 0; return;
      case LEQUAL: type = BOOLEAN; number = number <= two.number ? 1 : 0; return;
      // Int arithmetic wraps on overflow, and DVS or RES by zero throws ArithmeticException.
      case ADD: number += two.number; return;
      case SUB: number -= two.number; return;
      case TMS: number *= two.number; return;
      case DVS: number /= two.number; return;
      case RES: number %= two.number; return;
      case OR1: number |= two.number; return;
      case AND1: number &= two.number; return;
      case LSHI: number <<= two.number; return;
      case RSHI: number >>= two.number; return;
      }
   }

   // bigger value
   if (type == BIGGER || two.type == BIGGER)
   {
      double d = BigNum.toDouble(two), d1;
      BigNum big;
      switch (oper)
      {
      // Arithmetic promotes this value in place to BIGGER: NUMBER 3 + BIGGER 2.5 turns this into
      // BigNum 3.0 and then 5.5.
      case ADD: big = BigNum.toBig(this); big.value += d; return;
      case SUB: big = BigNum.toBig(this); big.value -= d; return;
      case TMS: big = BigNum.toBig(this); big.value *= d; return;
      case DVS: big = BigNum.toBig(this); big.value /= d; return;
      case RES: big = BigNum.toBig(this); big.value %= d; return;
      }
      // Comparisons read both sides as doubles and then replace this value with a BOOLEAN.
      d1 = BigNum.toDouble(this);
      boolean b = false;
      switch (oper)
      {
      case GREATER: if (d1 > d) b = true; break;
      case LESS: if (d1 < d) b = true; break;
      case EQUAL: if (d1 == d) b = true; break;
      case NEQUAL: if (d1 != d) b = true; break;
      case GEQUAL: if (d1 >= d) b = true; break;
      case LEQUAL: if (d1 <= d) b = true; break;
      default: throw new EngineException("Invalid operation: bigger "+operString(oper)+" "+two.typeOf());
      }
      setBol(b);
      return;
   }

   // general value: concatenation and equality
   if (oper == ADD)
   {
      // Any other pairing concatenates the text forms: NUMBER 1 + STRING "a" gives "1a", and
      // SIMPLE contributes "jsnull".
      setStr(toString()+two.toString());
      return;
   }
   if (oper == EQUAL || oper == NEQUAL)
   {
      boolean b = type == two.type;
      // Two SIMPLE values are equal; otherwise the stored objects are compared with equals.
      if (b) b = type == SIMPLE ? true : value.equals(two.value);
      if (oper == NEQUAL) b = !b;
      type = BOOLEAN;
      number = b ? 1 : 0;
      return;
   }

   throw new EngineException("Invalid operation: "+typeOf()+" "+operString(oper)+" "+two.typeOf());
}

public static String operString(int oper)
{
   switch (oper)
   {
      case GREATER: return ">";
      case LESS: return "<";
      case EQUAL: return "==";
      case NEQUAL: return "!=";
      case GEQUAL: return ">=";
      case LEQUAL: return "<=";
      case OR: return "||";
      case AND: return "&&";
      case NOT: return "!";
      case ADD: return "+";
      case SUB: case NEG: return "-";
      case TMS: return "*";
      case DVS: return "/";
      case RES: return "%";
      case LSHI: return "<<";
      case RSHI: return ">>";
      case OR1: return "|";
      case AND1: return "&";
   }
   // Codes without a symbol are shown as their number.
   return String.valueOf(oper);
}

public String typeOf()
{
   switch (type)
   {
   case SIMPLE: return "null";
   case BOOLEAN: return "boolean";
   case DECIMAL: return "decimal";
   case NUMBER: return "number";
   case STRING: return "string";
   case BIGGER: return "bigger";
   case ARY: return "array";
   case MAP: return "map";
   case REF: return "refer";
   }
   // OBJECT and any unknown tag are reported as "object".
   return "object";
}

public String toString()
{
   switch (type)
   {
   case SIMPLE: return NULL;
   case BOOLEAN: return Boolean.toString(number != 0);
   case DECIMAL: return Float.toString(decimal);
   case NUMBER: return Integer.toString(number);
   case STRING: return (String)value;
   case BIGGER: return Double.toString(((BigNum)value).value);
   case ARY:
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append('[');
         ObjVector vec = (ObjVector)value;
         int size = vec.size();
         for (int n=0; n < size; n++)
         {
            // Elements are written with their own toString and strings are not quoted, so an array
            // of 1 and "a" prints as [1,a].
            buffer.append(vec.get(n).toString());
            if (n < size-1) buffer.append(',');
         }
         buffer.append(']');
         return buffer.toString();
      }
   case MAP:
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append('{');
         HashMap map = (HashMap)value;
         HashMap.Iterator it = map.keys();
         while (it.hasNext())
         {
            Object key = it.next(), obj = map.get(key);
            // Entries whose value is null are skipped, but the separating comma is still written.
            if (obj != null) buffer.append(key).append(":").append(obj.toString());
            if (it.hasNext()) buffer.append(',');
         }
         buffer.append('}');
         return buffer.toString();
      }
   }
   return value.toString();
}

private static final String NULL = "jsnull";

/**
 * Type codes and operator codes are separate sets whose numbers overlap, such as OBJECT and EQUAL
 * both being 4, so the two must not be mixed.
 */
public static final int

SIMPLE = 0,
BOOLEAN = 1,
NUMBER = 2,
STRING = 3,
OBJECT = 4,
ARY = 5,
REF = 6,
DECIMAL = 7,
MAP = 8,
BIGGER = 9,

GREATER = 2,
LESS = 3,
EQUAL = 4,
LEQUAL = 5,
GEQUAL = 6,
NEQUAL = 7,
OR = 8,
AND = 9,
NOT = 10,
ADD = 11,
SUB = 12,
TMS = 13,
DVS = 14,
NEG = 15,
RES = 16,
OR1 = 17,
AND1 = 18,
LSHI = 19,
RSHI = 20;

// Instance counter

public static int count = 0;

} // end of ScriptObj
