/*
 * Static holder for engine settings and script globals: a 100-slot color table filled at class
 * load, plus accessors that read and write named globals through GsVM. A global for which GsVM
 * returns null reads as false or 0.
 */
package engine;

import common.Color3;
import common.ScriptObj;

public final class ScriptVars {

    public static Color3[] colors = new Color3[100];
    public static ScriptObj scriptObj = new ScriptObj();
    public static String resourceUrl;
    public static boolean debugFlag;
    public static int os;
    public static int framesPerSecond;
    public static int screenWidth;
    public static int screenHeight;
    public static int generation;

    public static final ScriptObj getScriptObj(String sptName) {
        return GsVM.getGlobal(sptName);
    }

    public static final Color3 getColor(int index) {
        // Indexes outside 0 to 99 throw ArrayIndexOutOfBoundsException before the null check;
        // since the static block fills every slot, the null check fires only if a slot was later
        // cleared.
        Color3 c = colors[index];
        if (c == null) {
            throw new EngineException("Invalid color index " + index);
        }
        return c;
    }

    public static final void setColor(int id, int rgb) {
        Color3 c = colors[id];
        if (c == null) {
            throw new EngineException("Invalid color index " + id);
        }
        c.setRgb(rgb);
    }

    public static final boolean getScriptBool(String sptName) {
        ScriptObj obj = GsVM.getGlobal(sptName);
        if (obj != null) {
            return obj.getBol();
        }
        return false;
    }

    public static final int getScriptNum(String sptName) {
        ScriptObj obj = GsVM.getGlobal(sptName);
        if (obj != null) {
            return obj.getNum();
        }
        return 0;
    }

    public static final void setScriptNum(String s, int i) {
        // The same scriptObj instance is passed to setGlobal on every call.
        scriptObj.setNum(i);
        GsVM.setGlobal(s, scriptObj);
    }

    static {
        // Slot 1 starts at 0xFFFFFF and every other slot at 0.
        colors[0] = new Color3(0);
        colors[1] = new Color3(0xFFFFFF);
        for (int ci = 2; ci < colors.length; ci++) {
            colors[ci] = new Color3(0);
        }
    }
}
