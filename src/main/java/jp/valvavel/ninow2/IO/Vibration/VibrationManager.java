package jp.valvavel.ninow2.IO.Vibration;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates the device to tell the driver of an error.
 */
public class VibrationManager {
    private final Vibrator vibrator;

    public VibrationManager(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(long ms) {
        if (vibrator != null) vibrator.vibrate(ms);
    }
}
