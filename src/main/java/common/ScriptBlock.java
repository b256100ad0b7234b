/*
 * Loads a compiled script resource into tables of strings, string groups and float, int and short
 * arrays, and reports an estimated memory size to GsMMC. loadScript reads the whole block, passes
 * it through Toolkit.encrypt, then parses the sections in a fixed order. equals and hashCode both
 * use the resource path. isDiscardable reports whether any VM on a page stack still uses the
 * script, and dispose drops the tables and returns the counted memory.
 */
package common;

import adapter.AdaIO;

import core.HashMap;

import engine.EngineException;
import engine.GsMMC;
import engine.GsVM;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptBlock implements MemoryC {
    public String[] strings;
    public String[][] stringGroups;
    public float[][] floatGroups;
    public int[][] intGroups;
    public short[][] shortGroups;
    public String path;
    public int memory;
    
    /**
     * Resource layout: an int byte count, then that many bytes. After the transform come a
     * short-counted table of UTF strings run through Translator and a short-counted list of
     * indexes into that table. Then follow short-counted groups of string indexes, floats, ints
     * and shorts, each group prefixed by its short length.
     */
    public static ScriptBlock loadScript(String path) {
        ScriptBlock script = new ScriptBlock();
        try {
            DataInputStream dis = new DataInputStream(AdaIO.getResourceContent(path));
            int size = dis.readInt();
            // The transform key is the decimal text of the byte count; for example, a size of 1024
            // gives the bytes of "1024".
            byte[] key = String.valueOf(size).getBytes();
            byte[] data = new byte[size];
            dis.readFully(data);
            dis.close();
            Toolkit.encrypt(data, key);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            short strCount = dis.readShort();
            String[] stringsTable = new String[strCount];
            int memory = 0;
            for (int i = 0; i < strCount; i++) {
                String res = Translator.translate(dis.readUTF());
                stringsTable[i] = res;
                // Memory is an estimate: 40 plus two per character for each table string, 8 per
                // referenced string, and 2, 4, 4 or 2 per element of the string, float, int and
                // short groups.
                memory += res.length() * 2 + 40;
            }
            short strsCount = dis.readShort();
            String[] strs = new String[strsCount];
            for (int i = 0; i < strsCount; i++) {
                // Only strings referenced here or in string groups end up in the block; the table
                // itself is not kept.
                String res = stringsTable[dis.readShort()];
                strs[i] = res;
                memory += 8;
            }
            short strscsCount = dis.readShort();
            String[][] strss = new String[strscsCount][];
            for (int i = 0; i < strscsCount; i++) {
                short len = dis.readShort();
                memory += len * 2;
                String[] sub = new String[len];
                for (int j = 0; j < len; j++) {
                    String res = stringsTable[dis.readShort()];
                    sub[j] = res;
                }
                strss[i] = sub;
            }
            short ffscsCount = dis.readShort();
            float[][] floats = new float[ffscsCount][];
            for (int i = 0; i < ffscsCount; i++) {
                short len = dis.readShort();
                memory += len * 4;
                float[] fs = new float[len];
                for (int j = 0; j < len; j++) {
                    float res = dis.readFloat();
                    fs[j] = res;
                }
                floats[i] = fs;
            }
            short fisCount = dis.readShort();
            int[][] ints = new int[fisCount][];
            for (int i = 0; i < fisCount; i++) {
                short len = dis.readShort();
                memory += len * 4;
                int[] is = new int[len];
                for (int j = 0; j < len; j++) {
                    int res = dis.readInt();
                    is[j] = res;
                }
                ints[i] = is;
            }
            short ssCount = dis.readShort();
            short[][] shorts = new short[ssCount][];
            for (int i = 0; i < ssCount; i++) {
                short len = dis.readShort();
                memory += len * 2;
                short[] ss = new short[len];
                for (int j = 0; j < len; j++) {
                    short res = dis.readShort();
                    ss[j] = res;
                }
                shorts[i] = ss;
            }
            script.strings = strs;
            script.stringGroups = strss;
            script.floatGroups = floats;
            script.intGroups = ints;
            script.shortGroups = shorts;
            script.memory = memory;
            dis.close();
            script.path = path;
            GsMMC.applyMemory(memory);
        } catch (Exception e) {
            throw new EngineException("Don't load script " + path);
        }
        return script;
    }
    
    public boolean equals(Object o) {
        String path = "";
        if (o instanceof ScriptBlock) {
            path = ((ScriptBlock)o).path;
        } else {
            path = (String)o;
        }
        // The path strings are compared, so only identical paths count as equal.
        return this.path.equals(path);
    }
    
    public int hashCode() {
        // Uses path, matching equals.
        return path.hashCode();
    }
    
    // The script stays loaded while a function of any live VM comes from it
    public boolean isDiscardable() {
        boolean res = false;
        int j = 0;
        int k = 0;
        // Scans every PageStack from last to first and, within each, every VM's functions. The
        // first function whose scriptName equals this path ends the search with false.
        int l = PageStack.stacks.size() - 1;
        while (l >= 0) {
            PageStack pageStack = (PageStack)PageStack.stacks.get(l);
            k = 0;
            
            while (k < pageStack.vms.size()) {
                GsVM vm = (GsVM)pageStack.vms.get(k);
                HashMap.Iterator it = vm.functions.values();
                
                while (true) {
                    if (it.hasNext() == false) {
                        // j records whether the current VM had a match; it is reset to 0 when that
                        // VM's functions run out.
                        j = 0;
                        break;
                    }
                    GsVM.Function fn = (GsVM.Function)it.next();
                    if (fn.scriptName.equals(path)) {
                        j = 1;
                        break;
                    }
                }
                
                if (j != 0) {
                    res = true;
                    return !res;
                }
                k++;
            }
            
            l--;
        }
        // True only when no VM on any stack references the path, which includes the case where
        // there are no stacks.
        return !res;
    }
    
    public int getMemory() {
        return memory;
    }
    
    /**
     * Zeroing memory after freeing means a second dispose frees nothing more.
     */
    public void dispose() {
        strings = null;
        stringGroups = null;
        floatGroups = null;
        intGroups = null;
        shortGroups = null;
        GsMMC.freeMemory(memory);
        memory = 0;
    }
}
