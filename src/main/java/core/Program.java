package core;

/**
 * A GL program built from a vertex and a fragment shader file. The ids are 0 until
 * AdaGL.createProgram has compiled and linked it, and again after AdaGL.deleteProgram.
 */
public final class Program {
    public final String vsFile, fsFile;
    public int vs, fs, pg;

    public Program(String vsFile, String fsFile) {
        this.vsFile = vsFile;
        this.fsFile = fsFile;
    }
}
