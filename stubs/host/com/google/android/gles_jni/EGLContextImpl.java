/*
 * Stand-in for the device's EGL context handle (EGL10.EGL_NO_CONTEXT is one), used only by the
 * launcher and tests: the real one loads native GL bindings, which the host does not have.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return new GL() {};
    }
}
