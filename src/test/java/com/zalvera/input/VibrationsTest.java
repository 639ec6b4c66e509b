package com.zalvera.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VibrationsTest {
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        vibrator = shadowOf((Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** The vibrator played the segments (durations and amplitudes) and the repeat of the expected effect. */
    private void assertPlayed(VibrationEffect expected) {
        VibrationEffect.Composed composed = (VibrationEffect.Composed) expected;
        assertEquals(composed.getSegments(), ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments"));
        assertEquals(composed.getRepeatIndex(), vibrator.getRepeat());
    }

    @Test
    public void patternPlaysAsWaveformWithoutAndWithAmplitudes() {
        Vibrations.vibrate(new long[]{0, 100, 50, 200}, null, 1);
        assertPlayed(VibrationEffect.createWaveform(new long[]{0, 100, 50, 200}, 1));

        Vibrations.vibrate(new long[]{10, 20}, new int[]{0, 255}, -1);
        assertPlayed(VibrationEffect.createWaveform(new long[]{10, 20}, new int[]{0, 255}, -1));
    }

    @Test
    public void oneEntryPatternPlaysAsOneShotWithFirstAmplitude() {
        Vibrations.vibrate(new long[]{300}, new int[]{77, 200}, 0);
        assertPlayed(VibrationEffect.createOneShot(300, 77));
    }

    @Test
    public void nullOrEmptyPatternDoesNothing() {
        Vibrations.vibrate(null, null, -1);
        Vibrations.vibrate(new long[0], new int[0], -1);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void oneShotPlaysAndCancelStopsIt() {
        Vibrations.vibrate(250, 100);
        assertPlayed(VibrationEffect.createOneShot(250, 100));
        assertTrue(vibrator.isVibrating());

        Vibrations.cancel();
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void withoutCurrentActivityNothingHappens() {
        UnityPlayer.currentActivity = null;
        Vibrations.vibrate(new long[]{0, 100}, null, -1);
        Vibrations.vibrate(100, 100);
        Vibrations.cancel();
        assertFalse(vibrator.isVibrating());
    }
}
