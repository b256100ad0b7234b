/*
 * Keeps a static table of string keys mapped to ScriptObj values and persists it to one file
 * chosen by select. select clears the table and records the name, load fills the table from that
 * file, get, set and del work on it, and save writes it back and then clears it, so a load is
 * needed before reading again. The file holds an int entry count, then for each entry a
 * modified-UTF-8 key followed by a value in the typed form writeObj produces.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.ObjVector;

import engine.EngineException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Record {
    public static HashMap entries = new HashMap();
    public static String selectedName;

    // type
    // 0 Undefined
    // 1 Bool
    // 2 Num(int)
    // 3 Str(String)
    // 5 Ary(Array)
    // 7 Dec(float)
    // 8 Map(dict)
    public static void writeObj(ScriptObj obj, DataOutputStream o)
            throws IOException {
        // Each value starts with a type byte. Arrays and maps then give a 16-bit count followed by
        // their elements, with map entries written as key then value, both ScriptObj. An array of
        // two numbers is the byte 5, the short 2, then the byte 2 plus an int for each number.
        switch (obj.type) {
        case 1:
            o.writeByte(1);
            o.writeBoolean(obj.getBol());
            break;

        case 2:
            o.writeByte(2);
            o.writeInt(obj.getNum());
            break;

        case 3:
            o.writeByte(3);
            // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
            o.writeUTF((String) obj.value);
            break;

        case 5:
            o.writeByte(5);

            ObjVector ary = obj.getAry();
            int size = ary.size();

            o.writeShort(size);

            for (int i = 0; i < size; i++)
                writeObj((ScriptObj) ary.get(i), o);

            break;

        case 7:
            o.writeByte(7);
            o.writeFloat(obj.getDec());

            break;

        case 8:
            o.writeByte(8);

            HashMap h = (HashMap) obj.value;
            HashMap.Iterator it = h.keys();

            o.writeShort(h.size());

            while (it.hasNext()) {
                Object k = it.next();
                Object value = h.get(k);
                writeObj((ScriptObj) k, o);
                writeObj((ScriptObj) value, o);
            }

            break;

        default:
            // Any type not handled above is written as the single byte 0, which readObj turns back
            // into a cleared object.
            o.writeByte(0);
        }
    }

    public static void checkSelected() {
        // Only del, get and set call this guard.
        if (selectedName == null)
            throw new EngineException("Haven't select data");
    }

    public static void readObj(ScriptObj obj, DataInputStream o)
            throws IOException {
        int t = o.readByte(); // type
        switch (t) {
        // An unknown type byte consumes nothing more from the stream and leaves obj cleared.
        default: {
            obj.clear();
            break;
        }

        case 1: {
            obj.setBol(o.readBoolean());
            break;
        }

        case 2: {
            obj.setNum(o.readInt());
            break;
        }

        case 3: {
            obj.setStr(o.readUTF());
            break;
        }

        case 5: {
            ObjVector ary = new ObjVector();
            // The count is read as a signed 16-bit short to match writeShort.
            int size = o.readShort();

            for (int i = 0; i < size; i++) {
                ScriptObj obj2 = new ScriptObj();
                readObj(obj2, o);
                ary.append(obj2);
            }

            obj.setAry(ary);
            break;
        }

        case 7:
            obj.setDec(o.readFloat());
            break;

        case 8: {
            HashMap h = new HashMap();
            int size = o.readShort();

            for (int i = 0; i < size; i++) {
                ScriptObj obj2 = new ScriptObj();
                ScriptObj obj3 = new ScriptObj();

                readObj(obj2, o);
                readObj(obj3, o);

                h.put(obj2, obj3);
            }

            obj.setMap(h);
            break;
        }
        }
    }

    public static void del(String name) {
        checkSelected();
        entries.del(name);
    }

    public static ScriptObj get(String name) {
        checkSelected();
        return (ScriptObj) entries.get(name);
    }

    public static boolean load() {
        // Returns false without touching the table when the file is absent.
        if (!AdaIO.fileIsExist(selectedName))
            return false;

        try {
            BufferedInputStream bin = new BufferedInputStream(
                    AdaIO.getFileContent(selectedName));
            DataInputStream dis = new DataInputStream(bin);

            int len = dis.readInt();

            for (int i = 0; i < len; i++) {
                String key = dis.readUTF();
                ScriptObj value = new ScriptObj();

                readObj(value, dis);

                entries.put(key, value);
            }

            dis.close();

            return true;
        } catch (Exception e) {
            // On any read error it returns false, and pairs read before the error stay in the
            // table.
            return false;
        }
    }

    /**
     * Exceptions from clearing or deleting are swallowed.
     */
    public static void remove() {
        try {
            entries.clear();

            AdaIO.deleteFile(selectedName);
        } catch (Exception e) {
        }
    }

    public static boolean save() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        DataOutputStream stream = new DataOutputStream(baos);
        boolean result = false;

        try {
            stream.writeInt(entries.size());

            HashMap.Iterator it = entries.keys();

            while (it.hasNext()) {
                String key = (String) it.next();
                ScriptObj value = (ScriptObj) entries.get(key);

                stream.writeUTF(key);
                writeObj(value, stream);
            }

            AdaIO.setFileContent(selectedName, baos.toByteArray());

            result = true;
        } catch (Exception e) {
        }

        // The table is cleared whether or not writing succeeded.
        entries.clear();

        return result;
    }

    public static boolean select(String name) {
        entries.clear();
        // Selecting discards unsaved entries of the previous selection. The return value only
        // tells whether the new file exists; nothing is loaded.
        selectedName = name;

        return AdaIO.fileIsExist(selectedName);
    }

    public static void set(String name, ScriptObj obj) {
        checkSelected();

        // Stores a new ScriptObj constructed from obj, not obj itself.
        entries.put(name, new ScriptObj(obj));
    }
}
