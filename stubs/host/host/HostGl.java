/*
 * Stand-in for the device's OpenGL ES 2.0 driver, used only by the launcher and tests: a Robolectric
 * shadow of GLES20. It hands out object ids and the status values the engine asks for, and records
 * what each frame sent (draw calls with their vertex counts, textures uploaded with their sizes,
 * programs used, and the clear colour and blend functions when they were set). No pixels are drawn.
 */
package host;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class HostGl {
    /** One line per swapped frame, oldest first. */
    public static final List<String> frames = new ArrayList<>();
    /** Print each frame's line as it ends. */
    public static volatile boolean print;

    private static int nextId = 1;
    private static int draws;
    private static int vertices;
    private static final StringBuilder textures = new StringBuilder();
    private static final StringBuilder programs = new StringBuilder();
    private static final java.util.Set<Integer> programsUsed = new java.util.HashSet<>();
    /** Clear colour and blend functions (source,destination colour factors) received this frame. */
    private static String clear = "";
    private static final java.util.Set<String> blends = new java.util.LinkedHashSet<>();

    public static synchronized void reset() {
        frames.clear();
        draws = vertices = 0;
        textures.setLength(0);
        programs.setLength(0);
        programsUsed.clear();
        clear = "";
        blends.clear();
    }

    public static void endFrame() {
        String line;
        synchronized (HostGl.class) {
            line = "frame " + (frames.size() + 1) + ": draws=" + draws + " vertices=" + vertices
                    + " textures=[" + textures + "] programs=[" + programs + "]" + clear
                    + (blends.isEmpty() ? "" : " blend=" + String.join(" ", blends));
            frames.add(line);
            draws = vertices = 0;
            textures.setLength(0);
            programs.setLength(0);
            programsUsed.clear();
            clear = "";
            blends.clear();
        }
        if (print) System.out.println("GL " + line);
    }

    private static synchronized void ids(int n, int[] out, int offset) {
        for (int i = 0; i < n; i++) out[offset + i] = nextId++;
    }

    private static synchronized int id() {
        return nextId++;
    }

    private static synchronized void drawn(int count) {
        draws++;
        vertices += count;
    }

    private static synchronized void uploaded(int width, int height) {
        textures.append(textures.length() > 0 ? " " : "").append(width).append('x').append(height);
    }

    /**
     * Every kind of object takes its id from the one counter in nextId, so a texture and a buffer
     * never share an id, unlike GLES, which numbers each kind on its own.
     */
    @Implementation protected static void glGenTextures(int n, int[] textures, int offset) { ids(n, textures, offset); }
    @Implementation protected static void glGenBuffers(int n, int[] buffers, int offset) { ids(n, buffers, offset); }
    @Implementation protected static void glGenFramebuffers(int n, int[] buffers, int offset) { ids(n, buffers, offset); }
    @Implementation protected static void glGenRenderbuffers(int n, int[] buffers, int offset) { ids(n, buffers, offset); }
    @Implementation protected static int glCreateShader(int type) { return id(); }
    @Implementation protected static int glCreateProgram() { return id(); }
    /**
     * Each call gives a fresh location, never -1, even for a name the program lacks, where GLES
     * gives a program's fixed location or -1 for an unknown name.
     */
    @Implementation protected static int glGetUniformLocation(int program, String name) { return id(); }
    @Implementation protected static int glGetAttribLocation(int program, String name) { return id(); }
    /**
     * No error and a complete framebuffer whatever was called, unlike GLES, which reports the real
     * state.
     */
    @Implementation protected static int glGetError() { return GLES20.GL_NO_ERROR; }
    @Implementation protected static int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }

    /**
     * Compile status here and link status below always read true, other queries read 0 and logs
     * are empty, where GLES reports what really happened.
     */
    @Implementation protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0;
    }

    @Implementation protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0;
    }

    @Implementation protected static String glGetShaderInfoLog(int shader) { return ""; }
    @Implementation protected static String glGetProgramInfoLog(int program) { return ""; }

    @Implementation protected static void glGetIntegerv(int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_MAX_TEXTURE_SIZE ? 4096 : 0;
    }

    @Implementation protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION: return "OpenGL ES 2.0 host stand-in";
            case GLES20.GL_EXTENSIONS: return "";
            default: return "host";
        }
    }

    @Implementation protected static synchronized void glClearColor(float red, float green, float blue, float alpha) {
        clear = " clear=" + red + "," + green + "," + blue + "," + alpha;
    }

    @Implementation protected static synchronized void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
        blends.add(srcRGB + "," + dstRGB);
    }

    /** Lists each program once per frame, in the order first used. */
    @Implementation protected static void glUseProgram(int program) {
        synchronized (HostGl.class) {
            if (programsUsed.add(program)) programs.append(programs.length() > 0 ? " " : "").append(program);
        }
    }

    @Implementation protected static void glDrawArrays(int mode, int first, int count) { drawn(count); }
    @Implementation protected static void glDrawElements(int mode, int count, int type, int offset) { drawn(count); }
    @Implementation protected static void glDrawElements(int mode, int count, int type, Buffer indices) { drawn(count); }

    @Implementation protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
            int border, int format, int type, Buffer pixels) {
        uploaded(width, height);
    }

    @Implementation protected static void glCompressedTexImage2D(int target, int level, int internalformat, int width,
            int height, int border, int imageSize, Buffer data) {
        uploaded(width, height);
    }
}
