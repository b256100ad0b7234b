/*
 * The minimal game the launcher starts when it is given no game folder, assembled from readable
 * listings by the tests' script assembler: edition.cs sets the memory budgets and screen bounds the engine needs,
 * config.cs the frame rate, the shader table (one plain shape shader) and the font (a plain
 * placeholder atlas), and start.cs prints a line and draws a rectangle each frame.
 */
package host;

import engine.ScriptAssembler;
import engine.TeFile;
import jobs.SheetFile;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MinimalGame {
    /** Built-ins by made-up names with the same hash codes as the engine's. */
    public static final String PRINT = ScriptAssembler.nameWithHash(73596374, 1);
    public static final String WAIT = ScriptAssembler.nameWithHash(1252859529, 0);
    public static final String FILL_RECT = ScriptAssembler.nameWithHash(-1759097887, 4);
    public static final String NEW_ARRAY = ScriptAssembler.nameWithHash(930210730, 0);
    public static final String SCREEN_PASS = ScriptAssembler.nameWithHash(-1927375779, 1);
    public static final String SHADER_TABLE = ScriptAssembler.nameWithHash(-1590243855, 1);
    public static final String SET_FONT = ScriptAssembler.nameWithHash(209417399, 4);

    private MinimalGame() {}

    static String setGlobal(String name, String value) {
        return "  str \"" + name + "\"\n  int 1\n  " + value + "\n  put global\n";
    }

    /** Calls a built-in on the arguments pushed before it (a local shift of 0) and drops its result. */
    public static String call(String name) {
        return "  int 0\n  call " + name + "\n  pop\n";
    }

    /** config.cs: the frame rate, the shader table and the font every game sets, then the given lines. */
    public static byte[] config(String more) {
        return ScriptAssembler.assemble("function Main_0\n"
                + setGlobal("FramesPerSecond", "int 30")
                + "  int 90\n" + call(SHADER_TABLE)
                + "  int 24\n  str \"font.ie\"\n  int 2\n  float 1\n" + call(SET_FONT)
                + more
                + "  null\n  ret\n");
    }

    public static Map<String, byte[]> files() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("edition.cs", ScriptAssembler.assemble("function Main_0\n"
                + setGlobal("TotalMemory", "int 65536") + setGlobal("KeepMemory", "int 0")
                + setGlobal("VideoMemory", "int 16384") + setGlobal("MatrixMemory", "int 1024")
                + setGlobal("SkeletonMemory", "int 1024")
                + setGlobal("MaxScreenW", "int 1280") + setGlobal("MaxScreenH", "int 720")
                + setGlobal("MinScreenW", "int 960") + setGlobal("MinScreenH", "int 640")
                + setGlobal("MaxScreenRatio", "int 0\n  call " + NEW_ARRAY)
                + "  null\n  ret\n"));
        files.put("config.cs", config(""));
        files.put("start.cs", ScriptAssembler.assemble("function Main_0\n"
                + "  int 0\n  store 0\n"
                + "loop:\n"
                + "  int 1\n  int 11\n  oplocal 0\n"
                + "  str \"start.cs frame \"\n  load 0\n  add\n" + call(PRINT)
                + "  int 0\n" + call(SCREEN_PASS)
                + "  float 100\n  float 80\n  float 320\n  float 200\n" + call(FILL_RECT)
                + call(WAIT)
                + "  jump loop\n"));
        files.put("font.ie", image(16, 16, 0xFFFFFFFF));
        // The shader table: rows 1 to 3 list shaders as name, base, .vs file, .fs file, switches.
        try {
            String[] shape = {"shape", "", "shape", "shape", "0"};
            files.put("0090.te", new TeFile(shape[0], shape[1], shape[4])
                    .group(TeFile.INT).group(TeFile.STR)
                    .row(new Object[] {1}, shape).row(new Object[] {2}, new Object[0]).row(new Object[] {3}, new Object[0])
                    .bytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put("shape.vs", ("attribute vec4 att_Vertex;\nuniform mat4 uni_Matrix;\n"
                + "void main() { gl_Position = uni_Matrix * att_Vertex; }\n").getBytes(StandardCharsets.UTF_8));
        files.put("shape.fs", ("precision mediump float;\nuniform vec4 uni_Color;\n"
                + "void main() { gl_FragColor = uni_Color; }\n").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /** A plain one-colour image of one frame, in the layout SpriteImage reads. */
    public static byte[] image(int width, int height, int argb) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[17]);
            out.writeBoolean(false); // compressed
            out.writeBoolean(false); // mipmapped
            out.writeBoolean(true); // clamped
            out.writeBoolean(true); // alpha
            out.writeShort(4); // vertices
            out.writeShort(1); // frames
            out.writeShort(0); // parts
            float[][] corners = {{0, 0, 0, 0}, {width, 0, 1, 0}, {width, height, 1, 1}, {0, height, 0, 1}};
            for (float[] c : corners) {
                out.writeFloat(c[0]);
                out.writeFloat(c[1]);
                out.writeFloat(0);
                out.writeFloat(c[2]);
                out.writeFloat(c[3]);
                out.writeFloat(0);
            }
            for (float f : new float[] {0, 0, width, height, 0, 0}) out.writeFloat(f);
            SheetFile.texture(out, width, height, argb);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
