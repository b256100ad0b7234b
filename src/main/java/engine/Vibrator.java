package engine;

import adapter.AdaIO;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;

/** Device vibration for scripts (needs the VIBRATE permission). */
public final class Vibrator {

    private Vibrator() {}

    /**
     * Vibrates once for the given milliseconds. Strength runs 1 to 255; 0 or less takes the
     * device's default strength.
     */
    public static void vibrate(int millis, int strength) {
        if (millis <= 0 || AdaIO.context == null) {
            return;
        }
        android.os.Vibrator vibrator = (android.os.Vibrator) AdaIO.context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            int amplitude = strength <= 0 ? VibrationEffect.DEFAULT_AMPLITUDE : Math.min(strength, 255);
            vibrator.vibrate(VibrationEffect.createOneShot(millis, amplitude));
        } else {
            vibrator.vibrate(millis);
        }
    }
}
