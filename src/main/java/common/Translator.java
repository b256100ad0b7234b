/*
 * Loads a table from a resource that maps integer keys to strings, then looks strings up by their
 * String.hashCode. This means lookups match on the hash value alone. A null file name empties the
 * table instead of loading one.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.NumObj;

import java.io.DataInputStream;

public final class Translator
{
   public static void load(String file)
   {
      if (file == null) { translations.clear(); return; }
      try
      {
         if (AdaIO.resourceIsExist(file, true))
         {
            DataInputStream di = new DataInputStream(AdaIO.getResourceContent(file));
            try
            {
               // The layout is an int entry count followed by that many pairs of an int key and a
               // UTF string.
               int size = di.readInt();
               for (int n=0; n < size; n++)
               {
                  int key = di.readInt();
                  String value = di.readUTF();
                  translations.put(new NumObj(key), value);
               }
            }
            finally
            {
               // Closes the stream even when reading fails partway; entries read before the
               // failure stay in the table.
               di.close();
            }
         }
      }
      catch (Exception e) { e.printStackTrace(); }
   }

   public static String translate(String key)
   {
      // Each call overwrites the shared hashKey with the string's hash before the lookup.
      String value = (String)translations.get(hashKey.setValue(key.hashCode()));
      if (value != null)
      {
         // A found key whose second-to-last character is '_', such as "menu_a", is logged and
         // returned unchanged instead of its translation.
         if (key.length() > 2 && key.charAt(key.length()-2) == '_')
         {
            System.out.println("translation error "+key+":"+value);
            return key;
         }
         return value;
      }
      return key;
   }

   public static HashMap translations = new HashMap(32 * 1024);
   public static NumObj hashKey = new NumObj(0);
}
