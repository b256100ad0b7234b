/*
 * Builds and caches GL shader programs described by a data table. parseShaderTable turns table
 * rows into string arrays, loadShaderTable turns one row's five-field records into ShaderEntry
 * objects keyed by name, and compileShader compiles a variant on first request: it masks the
 * feature bits, adds a Program for the variant, prepends a #define per set bit and gets sources
 * from loadShaderSources, which splices a shader's marked sections into its base shader's sources.
 * releaseShaders deletes compiled programs and empties the table.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.RenderNode;
import common.ScriptObj;
import common.UniformSet;

import core.HashMap;
import core.NumObj;
import core.ObjVector;
import core.Program;

import java.io.DataInputStream;

import shader.BaseShader;

public final class ShaderManager {

    public static String[][] shaderParams;
    public static boolean batchMode;
    public static HashMap shaders = new HashMap();
    public static boolean dirty;
    public static UniformSet currentTexture;
    public static BaseShader currentShader;
    public static RenderNode currentState;
    /**
     * -1 means no program is current; releaseShaders resets it to this.
     */
    public static int currentProgram = -1;

    public static void releaseShaders(AdaGL gl) {
        HashMap.Iterator it = shaders.values();
        while (it.hasNext()) {
            ShaderEntry ety = (ShaderEntry) it.next();
            HashMap.Iterator git = ety.programs.values();
            while (git.hasNext()) {
                Program pg = (Program) git.next();
                if (pg.pg != 0) {
                    gl.deleteProgram(pg);
                }
            }
        }
        shaders.clear();
        currentShader = null;
        currentProgram = -1;
    }

    public static void loadShaderTable(int infos) {
        // infos is 1-based. Each record has five strings: name, base shader key, vertex file stem,
        // fragment file stem, and a binary variant mask optionally followed by ';' and
        // comma-separated define names; for example "1110;A,B" gives mask 14 and the lines
        // "#define A" and "#define B".
        String[] shaderInfos = shaderParams[infos - 1];
        for (int si = 0; si < shaderInfos.length; si += 5) {
            String[] strs = shaderInfos[si + 4].split(";");
            int varSwitch = Integer.parseInt(strs[0], 2);
            String ary = shaderInfos[si + 1];
            String define = "";
            if (strs.length > 1) {
                String[] defs = strs[1].split(",");
                for (int di = 0; di < defs.length; di++) {
                    define = define + "#define " + defs[di] + " \r\n";
                }
            }
            String shaderName = shaderInfos[si];
            String vsFile = shaderInfos[si + 2] + ".vs";
            String fsFile = shaderInfos[si + 3] + ".fs";
            Program pg = new Program(vsFile, fsFile);
            // The constructor takes shaderName before the base key; the Program stored here is
            // variant 0, whose file names every other variant reuses.
            shaders.put(shaderName, new ShaderEntry(pg, shaderName, ary, varSwitch, define));
        }
    }
    //-----------Shader-------------

    public static int compileShader(AdaGL adaGL, String str, int variant) {
        ShaderEntry ety = (ShaderEntry) shaders.get(str);
        if (ety == null) {
            throw new EngineException("Don't defined shader " + str);
        }
        // Bits outside the entry's mask are dropped, so with mask 14 a request of 0x86 becomes
        // 0x06 and compiles with GS_SHADOW and GS_GRAY only.
        variant = variant & ety.variantMask;
        Program pg = ety.getProgram(variant);
        if (pg == null) {
            // A new variant gets its own Program built from variant 0's files and cached; its pg
            // stays 0 until createProgram fills it, which is what the check below tests.
            Program pg2 = ety.getProgram(0);
            pg = new Program(pg2.vsFile, pg2.fsFile);
            ety.programs.put(new NumObj(variant), pg);
        }
        if (pg.pg != 0) {
            return pg.pg;
        }
        String[] arys = loadShaderSources(ety.sourceKey, str);
        StringBuffer define = new StringBuffer(arys[2]);
        // Bit 0x01 adds no define here.
        if (((variant) & (0x80)) > 0) {
            define.append("#define GS_SKELETON \r\n");
        }
        if (((variant) & (0x40)) > 0) {
            define.append("#define GS_DFOG \r\n");
        }
        if (((variant) & (0x20)) > 0) {
            define.append("#define GS_HFOG \r\n");
        }
        if (((variant) & (0x10)) > 0) {
            define.append("#define GS_MASK \r\n");
        }
        if (((variant) & (8)) > 0) {
            define.append("#define GS_SOFT \r\n");
        }
        if (((variant) & (4)) > 0) {
            define.append("#define GS_SHADOW \r\n");
        }
        if (((variant) & (2)) > 0) {
            define.append("#define GS_GRAY \r\n");
        }
        // GS_WHITE follows the global flag at compile time, not the variant bits, and the program
        // is cached under the variant either way.
        if (GsManager.useWhite) {
            define.append("#define GS_WHITE \r\n");
        }
        String defs = define.toString();
        String vsSource = defs + "\r\n" + arys[0];
        String fsSource = defs + "\r\n" + arys[1];

        try {
            adaGL.createProgram(pg, vsSource, fsSource, BaseShader.unitNames);
        } catch (Exception err) {
            String error = str + ":" + Integer.toBinaryString(variant);
            err.printStackTrace(System.out);
            throw new EngineException("Create shader error " + error);
        }
        return pg.pg;
    }

    public static void parseShaderTable(int arys) {
        // One row per pair of entries in the table's offsets; row ai is loaded with the 1-based
        // index ai+1, and the second loaded object holds the strings.
        shaderParams = new String[DataTable.getTable(arys).offsets.length / 2][];
        for (int ai = 0; ai < shaderParams.length; ai++) {
            try {
                ObjVector objs = new ObjVector();
                DataTable.getTable(arys).loadAll(ai + 1, objs, false);
                ScriptObj buf = (ScriptObj) objs.get(1);
                ObjVector rbms = buf.getAry();
                String[] ret = new String[rbms.size()];
                for (int ri = 0; ri < rbms.size(); ri++) {
                    ret[ri] = rbms.get(ri).toString();
                }
                shaderParams[ai] = ret;
            } catch (Exception err) {
                err.printStackTrace(System.out);
                throw new EngineException("Can't parse " + ai);
            }
        }
    }

    public static String[] loadShaderSources(String base, String shaderId) {
        //上个层级
        ShaderEntry baseEty = (ShaderEntry) shaders.get(base);
        String[] baseSources = null;
        if (baseEty != null) {
            // The base key names another entry whose sources are resolved recursively first, so a
            // chain of bases is assembled from its root down; a base lacking either stage's source
            // is ignored.
            baseSources = loadShaderSources(baseEty.sourceKey, baseEty.shaderName);
            if (baseSources[0] == null || baseSources[1] == null) {
                baseSources = null;
            }
        }
        ShaderEntry shaderEty = (ShaderEntry) shaders.get(shaderId);
        // Slots hold vertex source, fragment source and this entry's own defines.
        String[] array = new String[]{null, null, shaderEty.extraDefines};
        Program pg = shaderEty.getProgram(0);

        // A stem of "-" means the shader has no file of its own for that stage and takes the
        // base's source whole.
        if (!pg.vsFile.equals("-.vs")) {
            array[0] = readTextFile(pg.vsFile);
        }
        if (!pg.fsFile.equals("-.fs")) {
            array[1] = readTextFile(pg.fsFile);
        }
        if (baseSources != null) {
            for (int ai = 0; ai < 2; ai++) {
                if (array[ai] != null) {
                    String newLine = baseSources[ai];
                    // marked sections alternate: an anchor line of the base source, then the code inserted after it
                    String[] sub = array[ai].split("//--------------------------------------------");
                    // Text before the first marker is not used. Odd pieces are anchors, trimmed
                    // and searched in the base source, each followed by the piece to insert: own
                    // text x, marker, A, marker, B makes every A in the base become A, a line
                    // break, then B.
                    for (int si = 1; si < sub.length; si += 2) {
                        String toFix = sub[si].trim();
                        newLine = newLine.replace(toFix, toFix + "\r\n" + sub[si + 1]);
                    }
                    array[ai] = newLine;
                } else {
                    array[ai] = baseSources[ai];
                }
            }
            // Own defines come first, then the base's.
            array[2] = array[2] + baseSources[2];
        }
        return array;
    }

    public static String readTextFile(String target) {
        try {
            DataInputStream dis = new DataInputStream(AdaIO.getResourceContent(target));
            // Reads as many bytes as available() reports and decodes them as UTF-8; any failure
            // becomes a RuntimeException naming the file.
            byte[] bb = new byte[dis.available()];
            dis.readFully(bb);
            dis.close();
            return new String(bb, "utf-8");
        } catch (Exception err) {
            throw new RuntimeException("Don't load file " + target);
        }
    }

    public static class ShaderEntry {

        public HashMap programs;
        public String shaderName;
        public String sourceKey;
        public int variantMask;
        public String extraDefines;

        public ShaderEntry(Program pg, String ary, String str, int vm, String define) {
            programs = new HashMap(64);
            programs.put(new NumObj(0), pg);
            shaderName = ary;
            sourceKey = str;
            variantMask = vm;
            extraDefines = define;
        }

        public Program getProgram(int variant) {
            // Looks up with the shared zeroKey set to the variant instead of allocating a key; the
            // stored keys are separate NumObj instances made in compileShader and the constructor.
            return (Program) programs.get(zeroKey.setValue(variant));
        }
        
        public static NumObj zeroKey = new NumObj(0);
    }
}
