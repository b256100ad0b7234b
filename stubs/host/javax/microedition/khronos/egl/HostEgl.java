/*
 * Stand-in for the device's EGL (a display, one config, window surfaces and contexts), used only by
 * the launcher and tests. Nothing is drawn: frames end in eglSwapBuffers, which counts them and
 * tells onSwap. It sits in EGL's own package, which Robolectric leaves to the JVM's class loader,
 * so the engine and the launcher see the same instance.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public final class HostEgl implements EGL10 {
    public static final HostEgl INSTANCE = new HostEgl();

    /** Frames swapped to a window surface since the start. */
    public volatile int swappedFrames;
    /** Told at the end of each swapped frame. */
    public static volatile Runnable onSwap;

    private final EGLDisplay display = new EGLDisplay() {};
    private final EGLConfig config = new EGLConfig() {};
    private EGLContext current = EGL_NO_CONTEXT;
    private EGLSurface currentSurface = EGL_NO_SURFACE;

    @Override public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }

    /**
     * Reports EGL 1.4 on any display, where EGL gives the version the device implements.
     */
    @Override public boolean eglInitialize(EGLDisplay d, int[] version) {
        if (version != null) { version[0] = 1; version[1] = 4; }
        return true;
    }

    /**
     * One config is reported whatever attributes are asked for, where EGL lists only the configs
     * that match them.
     */
    @Override public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) configs[0] = config;
        if (count != null) count[0] = 1;
        return true;
    }

    @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
        return new EGLContext() {
            @Override public GL getGL() { return new GL() {}; }
        };
    }

    @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
        return new EGLSurface() {};
    }

    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return new EGLSurface() {}; }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) { return new EGLSurface() {}; }

    @Override public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
        current = context;
        currentSurface = draw;
        return true;
    }

    @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
        swappedFrames++;
        Runnable swap = onSwap;
        if (swap != null) swap.run();
        return true;
    }

    @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext context) { return true; }
    @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) { return true; }
    @Override public boolean eglTerminate(EGLDisplay d) { return true; }
    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface surface, Object pixmap) { return true; }
    @Override public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { value[0] = 0; return true; }

    @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(d, null, configs, size, count);
    }

    @Override public synchronized EGLContext eglGetCurrentContext() { return current; }
    @Override public EGLDisplay eglGetCurrentDisplay() { return display; }
    @Override public synchronized EGLSurface eglGetCurrentSurface(int readdraw) { return currentSurface; }
    /**
     * Always EGL_SUCCESS, where EGL reports the last call's error.
     */
    @Override public int eglGetError() { return EGL_SUCCESS; }
    @Override public boolean eglQueryContext(EGLDisplay d, EGLContext context, int attribute, int[] value) { value[0] = 0; return true; }
    @Override public String eglQueryString(EGLDisplay d, int name) { return ""; }
    /**
     * Every surface attribute, width and height included, reads 0, where EGL reports the surface's
     * values.
     */
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface surface, int attribute, int[] value) { value[0] = 0; return true; }
    @Override public boolean eglReleaseThread() { return true; }
    @Override public boolean eglWaitGL() { return true; }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
