package engine;

/** The frame pace scripts can set; the update thread reads it through "FramesPerSecond". */
public final class FrameTimer {

    private FrameTimer() {}

    /**
     * Sets the time between frames in milliseconds: 33 gives 30 frames per second, 16 gives 62.
     * A value of 0 or less returns to the default pace.
     */
    public static void setInterval(int millis) {
        ScriptVars.setScriptNum("FramesPerSecond", millis > 0 ? Math.max(1, 1000 / millis) : 0);
    }
}
