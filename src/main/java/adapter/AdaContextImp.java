/*
 * Hosts an OpenGL ES 2 view that passes surface, touch, key and accelerometer input to a Manager,
 * and gives a render loop the calls that draw and pace frames. Surface callbacks on the UI thread
 * post a state through postSurfaceState and block on paintLock. paintFrame, called from the loop,
 * acts on that state: it builds the EGL context and surface, creates the AdaGL wrapper, or tears
 * down. It then clears the state and wakes the caller. paintFrame draws only when the surface is
 * ready and showNotify has set shown, while updateFrame runs the manager's update under updateLock
 * and sleeps until a frame time derived from lastPaintTime.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContextImp extends SurfaceView implements SurfaceHolder.Callback, AdaContext
{
    /**
     * Guards surfaceState and is the monitor a surface callback waits on until paintFrame has
     * handled the state it posted.
     */
    public static final Object paintLock = new Object();
    /**
     * Held around manager.updateFrame and manager.destroyEGL, so GL teardown cannot run in the
     * middle of an update.
     */
    public static final Object updateLock = new Object();

    /**
     * Owns one EGL display, config, context and window surface; the constructor sets up the first
     * three and createSurface binds a window surface.
     */
    public static class GLContext
    {
        public EGL10 egl;
        public EGLDisplay display;
        public EGLContext context;
        public EGLSurface surface;
        public EGLConfig config;

        /**
         * Uses the first config eglChooseConfig returns for attrib and creates a client version 2
         * context that shares with no other context; the version array receives the EGL version
         * but is never read.
         */
        public GLContext(int[] attrib)
        {
            egl = (EGL10)EGLContext.getEGL();

            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl.eglInitialize(display, version);

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            egl.eglChooseConfig(display, attrib, configs, 1, numConfigs);
            config = configs[0];

            int[] contextAttrs = { 
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, 
                EGL14.EGL_NONE };
            context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
        }

        /**
         * Unbinds and destroys any earlier surface first, so a repeated created state does not
         * leave old surfaces behind, then creates a surface for holder and makes it current on the
         * calling thread, so later GL calls must come from that thread.
         */
        public GL createSurface(SurfaceHolder holder)
        {
            if (surface != null)
            {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
            }

            surface = egl.eglCreateWindowSurface(display, config, holder, null);
            egl.eglMakeCurrent(display, surface, surface, context);
            GL gl = context.getGL();
            return gl;
        }

        public void swap()
        {
            egl.eglSwapBuffers(display, surface);
        }

        /**
         * Tears down in reverse order of creation (surface, context, display), nulling each so a
         * second call does nothing.
         */
        public void destroy()
        {
            if (surface != null)
            {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                surface = null;
            }
            if (context != null)
            {
                egl.eglDestroyContext(display, context);
                context = null;
            }
            if (display != null)
            {
                egl.eglTerminate(display);
                display = null;
            }
        }
    }

    public SensorEventListener sensorListener = null;
    public SensorManager sensorManager = null;
    public Sensor sensor = null;

    public GLContext glContext;
    public AdaGL gl;

    public int screenWidth;
    public int screenHeight;
    public AdaApplicationImp application;
    public SurfaceHolder holder;

    public Manager manager;
    public boolean surfaceReady;
    public boolean running = true;
    /**
     * Pending surface event for paintFrame: 1 created, 2 destroyed, 3 changed, 0 none.
     */
    public int surfaceState;

    /**
     * Reused by getRunInfo on every call, so callers share one array that later calls overwrite.
     */
    public int[] runInfo = new int[3];
    public int updateDuration;
    public int paintDuration;
    /**
     * Written by paintFrame after each buffer swap and read by updateFrame to align frame timing;
     * volatile so the write is visible across threads.
     */
    public volatile long lastPaintTime = 0;

    public boolean shown;

    /**
     * -1 means the last drawing call painted; paintFrame sets it to 0 on the first call that
     * cannot paint and then throttles further non-painting calls.
     */
    public int pendingPaint = -1;

    public AdaContextImp(AdaApplicationImp app)
    {
        super(app);
        // initManager receives this view before application and manager are assigned.
        Manager m = app.initManager(this);
        application = app;
        manager = m;

        sensorManager = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorListener = new SensorEventListener()
        {
            @Override
            public void onSensorChanged(SensorEvent event)
            {
                // Forwards the accelerometer's three axis values unchanged.
                manager.gravityChanged(event.values[0], event.values[1], event.values[2]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
            }
        };
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);

        holder = getHolder();
        holder.addCallback(this);
        // Focus in touch mode lets the view receive key events while the user is touching the
        // screen.
        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    /**
     * Returns at once while running is true, so a surface-destroyed state alone frees nothing;
     * only after destroy() clears running does it let the manager release its GL resources under
     * updateLock, drop the AdaGL wrapper and destroy the EGL objects.
     */
    public final void destroySurface()
    {
        if (running)
            return;

        System.out.println("onSurfaceDestroyed");
        synchronized (updateLock)
        {
            manager.destroyEGL(gl);
        }
        gl = null;
        if (glContext != null)
            glContext.destroy();
    }

    /**
     * Runs on the UI thread from the SurfaceHolder callbacks and blocks until paintFrame stores 0
     * and calls notify, so the render side has reacted before the callback returns; any exception,
     * including an interrupt, ends the wait silently.
     */
    public final void postSurfaceState(int state)
    {
        try
        {
            if (application != null && application.isPaused())
                application.resetUpdateAndPaint();
            synchronized (paintLock)
            {
                surfaceState = state;
                // wait releases paintLock, letting paintFrame enter its synchronized block to
                // clear the state and notify.
                paintLock.wait();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void destroy()
    {
        // Cleared first because destroySurface does nothing while running is true.
        running = false;

        destroySurface();

        manager.destroy();
    }

    @Override
    public void exitApplication()
    {
        // exitConfirm is invoked on the UI thread, whatever thread calls this.
        application.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                application.exitConfirm();
            }
        });
    }

    @Override
    public Object getProperty(String key)
    {
        return null;
    }

    @Override
    public int[] getRunInfo()
    {
        // runInfo[2] is always 0.
        runInfo[0] = updateDuration;
        runInfo[1] = paintDuration;
        runInfo[2] = 0;
        return runInfo;
    }

    @Override
    public int[] getScreenSize()
    {
        // A new array on each call, unlike getRunInfo.
        int[] size = new int[2];
        size[0] = screenWidth;
        size[1] = screenHeight;
        return size;
    }

    /**
     * Informs the manager, then clears shown so paintFrame stops drawing.
     */
    public void hideNotify()
    {
        manager.hideNotify();
        shown = false;
    }

    /**
     * A release that comes less than 2 ms after the press of the same key is delayed by keyTime *
     * 25 = 50 ms through a Handler on the calling thread's looper, so press and release are not
     * handed to the manager back to back; any other release is reported at once, and a press
     * records the key and time for that check.
     */
    public void onKeyEvent(final int key, boolean press)
    {
        long time = System.currentTimeMillis();

        if (!press)
        {
            final long keyTime = 2;
            if (time - lastKeyTime < keyTime && key == lastKey)
            {
                Handler h = new Handler()
                {
                    public void handleMessage(Message m)
                    {
                        manager.keyReleased(key);
                    }
                };
                h.sendEmptyMessageDelayed(0, keyTime * 25);
            }
            else
            {
                manager.keyReleased(key);
            }
        }
        else
        {
            lastKey = key;
            lastKeyTime = time;
            manager.keyPressed(key);
        }
    }

    public long lastKey = 0;
    public long lastKeyTime = 0;

    /**
     * Handles at most one posted surface state before drawing: 1 creates the EGL context once and
     * binds a new window surface cleared to black; 3 creates AdaGL at the stored screen size once
     * and marks the surface ready; 2 calls destroySurface and marks it not ready.
     */
    public void paintFrame()
    {
        if (surfaceState > 0)
        {
            switch (surfaceState)
            {
            case 1:
            {
                if (glContext == null)
                {
                    System.out.println("onSurfaceCreated");
                    // Requests an ES 2 renderable window config with 8 stencil and 24 depth bits.
                    glContext = new GLContext(new int[] {EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE});
                }
                glContext.createSurface(holder);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_DITHER);
                break;
            }
            case 3:
            {
                if (gl == null)
                {
                    System.out.println("onSurfaceChanged");
                    gl = new AdaGL(screenWidth, screenHeight);
                }
                surfaceReady = true;
                break;
            }
            case 2:
            {
                destroySurface();
                surfaceReady = false;
                break;
            }
            }

            // Cleared under paintLock, matching postSurfaceState, so notify cannot come before the
            // callback is waiting.
            synchronized (paintLock)
            {
                surfaceState = 0;
                paintLock.notify();
            }
        }

        long paint0 = System.currentTimeMillis();

        // When nothing can be drawn, the first such call returns at once and sets pendingPaint to
        // 0; later ones sleep about 4 ms in 1 ms steps, so a loop calling this does not spin while
        // hidden or without a surface.
        if (!surfaceReady || !shown)
        {
            if (0 > pendingPaint)
            {
                pendingPaint = 0;
            }
            else
            {
                try
                {
                    long next = System.currentTimeMillis() + 4;
                    while (System.currentTimeMillis() < next)
                    {
                        Thread.sleep(1);
                    }
                }
                catch (Exception e)
                {
                }
            }
            return;
        }

        // Draws only when the manager asks; paintDuration covers paintFrame and flush but not the
        // swap, and pendingPaint returns to -1 so the next unready call returns without sleeping.
        if (manager.requirePaint())
        {
            manager.paintFrame(gl);
            gl.flush();
            paint0 = System.currentTimeMillis() - paint0;
            paintDuration = (int)paint0;

            glContext.swap();
            lastPaintTime = System.currentTimeMillis();

            pendingPaint = -1;
        }
    }

    /**
     * Computes a wake-up time before updating, runs the manager's update under updateLock, records
     * its duration, then sleeps in 1 ms steps until the wake-up time, not at all if it has passed;
     * at other frame rates, or before the first paint, the target is just interval ms after this
     * call began.
     */
    public void updateFrame()
    {
        long update0 = System.currentTimeMillis();
        int fps = manager.getFramePerSecond();
        int interval = 1000 / fps;
        double next = lastPaintTime + 1;
        double target;
        if ((fps == 30 || fps == 60) && lastPaintTime > 0)
        {
            // Skips whole 60 Hz ticks already past. Example: fps 60 gives interval 16; with
            // lastPaintTime 1000 and update0 1040, next starts at 1001, floor(39 / 16.666666) = 2
            // moves it to about 1034.33, expected is 1056, the loop tries about 1051.0 (diff 5.0)
            // then 1067.67 (diff 11.67, larger) and settles on a target of about 1051.
            if (update0 > next)
                next += Math.floor((update0 - next) / 16.666666) * 16.666666;
            // Step from the last paint in 60 Hz ticks and pick the tick closest to the expected frame end
            double expected = interval + update0;
            double minDiff = 9.999999E06;
            while (true)
            {
                next += 16.666666;
                double diff = Math.abs(expected - next);
                if (diff > minDiff)
                {
                    target = next - 16.666666;
                    break;
                }
                minDiff = diff;
            }
        }
        else
        {
            target = interval + update0;
        }

        synchronized (updateLock)
        {
            manager.updateFrame();
        }

        long update1 = System.currentTimeMillis();
        updateDuration = (int)(update1 - update0);
        long wakeTime = (long)target;
        try
        {
            // end is measured from a fresh clock reading, so a negative remainder makes the loop
            // exit immediately.
            long end = System.currentTimeMillis() + (wakeTime - update1);
            while (System.currentTimeMillis() < end)
            {
                Thread.sleep(1);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * MOVE reports every pointer and CANCEL releases every pointer, while the UP and DOWN variants
     * report only the pointer at the action index; returning true keeps the view receiving the
     * rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        final int index;
        switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_MOVE:
        {
            int count = ev.getPointerCount();
            for (int i = 0; i < count; ++i)
                manager.pointerDragged(ev.getPointerId(i), ev.getX(i), ev.getY(i));
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        {
            int count = ev.getPointerCount();
            for (int i = 0; i < count; ++i)
                manager.pointerReleased(ev.getPointerId(i), ev.getX(i), ev.getY(i));
            break;
        }
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            index = ev.getActionIndex();
            manager.pointerReleased(ev.getPointerId(index), ev.getX(index), ev.getY(index));
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_DOWN:
            index = ev.getActionIndex();
            manager.pointerPressed(ev.getPointerId(index), ev.getX(index), ev.getY(index));
            break;
        }
        return true;
    }

    @Override
    public boolean platformRequest(String url)
    {
        // Opens url with an activity that handles ACTION_VIEW and returns true.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        application.startActivity(intent);
        return true;
    }

    public void showNotify()
    {
        manager.showNotify();
        shown = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Screen size is captured once: on the first change the reported width and height go
        // through ScreenUtil.getScreenSize in a Point and whatever it leaves there is kept; later
        // size changes leave it as it is, and AdaGL is built from these values.
        if (screenWidth == 0 && screenHeight == 0)
        {
            Point edge = new Point(width, height);
            ScreenUtil.getScreenSize(getContext(), edge);
            screenWidth = edge.x;
            screenHeight = edge.y;
        }
        postSurfaceState(3);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Posts state 1 and blocks until paintFrame has bound the EGL surface.
        postSurfaceState(1);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Posts state 2 and blocks until paintFrame has acted on it.
        postSurfaceState(2);
    }

}
