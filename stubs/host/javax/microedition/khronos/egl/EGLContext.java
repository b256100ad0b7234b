/*
 * Stand-in for the device's EGL entry class, used only by the launcher and tests. The real one binds
 * native EGL at class load, which the host (Robolectric) does not have; this one hands out the
 * host's in-memory EGL (HostEgl), so the engine's paint thread runs without a display.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    public static EGL getEGL() {
        return HostEgl.INSTANCE;
    }

    public abstract GL getGL();
}
