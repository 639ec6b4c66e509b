/*
 * Drives the device vibrator through static calls and fetches the vibrator from the current Unity
 * activity on every call. The pattern method hands a single-entry pattern to the one-shot method.
 * Both methods use the plain legacy calls below API 26, where amplitudes are ignored, and build a
 * VibrationEffect from API 26 on. When no activity or vibrator is found, each call logs an error
 * and does nothing.
 */
package com.zalvera.input;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused")
public final class Vibrations {
    private static final String TAG = "InputSystem.Vibrations";

    /**
     * repeat is the index in pattern to loop from, or -1 to play once, as in the platform Vibrator
     * API.
     */
    public static void vibrate(long[] pattern, int[] amplitudes, int repeat) {
        if (pattern == null || pattern.length == 0) {
            return;
        }

        // A single entry is treated as one duration, e.g. {200} becomes a 200 ms one-shot at the
        // first amplitude, or the default amplitude when none is given.
        if (pattern.length == 1) {
            vibrate(pattern[0], amplitudes != null && amplitudes.length > 0 ? amplitudes[0] : VibrationEffect.DEFAULT_AMPLITUDE);
            return;
        }

        Vibrator vibrator = getVibrator();

        if (vibrator != null) {
            // Below API 26 amplitudes cannot be set, so they are dropped here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                vibrator.vibrate(pattern, repeat);
            } else {
                if (amplitudes == null || amplitudes.length == 0) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
                } else {
                    // createWaveform expects one amplitude per pattern entry.
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, repeat));
                }
            }
        } else {
            Log.e(TAG, "Vibrator not available");
        }
    }

    public static void vibrate(long milliseconds, int amplitude) {
        Vibrator vibrator = getVibrator();

        if (vibrator != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // The amplitude argument has no effect on this path.
                vibrator.vibrate(milliseconds);
            } else {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
            }
        } else {
            Log.e(TAG, "Vibrator not available");
        }
    }

    public static void cancel() {
        Vibrator vibrator = getVibrator();
        if (vibrator != null) {
            vibrator.cancel();
        } else {
            Log.e(TAG, "Vibrator not available");
        }
    }

    /**
     * Looks the service up afresh on every call because the current Unity activity can change or
     * be null.
     */
    private static Vibrator getVibrator() {
        Context unityContext = UnityPlayer.currentActivity;
        if (unityContext == null) {
            Log.e(TAG, "Unity activity is null");
            return null;
        }

        return (Vibrator) unityContext.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
