/*
 * Holds one record read from a binary stream: an id, an optional label, three integer sizes, five
 * optional names, four offsets, a flag count and two scales, plus five Renderable slots that
 * nothing here fills. The stream constructor reads fields in a fixed order, with each optional
 * string preceded by a presence flag. A writer must therefore use exactly this order and layout.
 */
package common;

import java.io.DataInputStream;
import java.io.IOException;

public final class Descriptor
{
   public Descriptor()
   {
      names = new String[5];
      slots = new Renderable[5];
      offsets = new float[4];
   }

   public Descriptor(DataInputStream is) throws IOException
   {
      // Runs the no-argument constructor first so the arrays exist before the loops below fill
      // them.
      this();
      id = is.readInt();
      label = readOptString(is);
      sizeA = is.readInt();
      sizeB = is.readInt();
      sizeC = is.readInt();
      for (int i=0; i < 5; i++) names[i] = readOptString(is);
      for (int i=0; i < 4; i++) offsets[i] = is.readFloat();
      flagCount = is.readInt();
      scaleX = is.readFloat();
      scaleY = is.readFloat();
   }

   public static String readOptString(DataInputStream is) throws IOException
   {
      // A false flag means the string is absent and yields null, with no UTF data following it.
      return is.readBoolean() ? is.readUTF() : null;
   }

   public final String stringOf(ScriptObj so)
   {
      String s = (String)so.getObj();
      // An empty string is treated like an absent one and becomes null, matching readOptString.
      return s.length() == 0 ? null : s;
   }

   public void copyFrom(Descriptor set)
   {
      label = set.label;
      sizeA = set.sizeA;
      sizeB = set.sizeB;
      sizeC = set.sizeC;
      // Copies elements into this object's own arrays rather than sharing set's arrays, and leaves
      // slots as they were.
      for (int n=0; n < 5; n++) names[n] = set.names[n];
      for (int n=0; n < 4; n++) offsets[n] = set.offsets[n];
      flagCount = set.flagCount;
      scaleX = set.scaleX;
      scaleY = set.scaleY;
      id = set.id;
   }

   // Instance data

   public int id, flagCount;
   public float scaleX, scaleY;
   public int sizeA, sizeB, sizeC;
   public String label;
   public String[] names;
   public Renderable[] slots;
   public float[] offsets;
}
