package com.zalvera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.zalvera.input.InputUtils;
import com.zalvera.input.Vibrations;
import com.zalvera.nativeservices.MessagingService;
import com.zalvera.nativeservices.core.CoreUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Unity's part, run under Robolectric: starts the plugins as Unity and a game's start-up do, calls
 * them as Unity's scripts would, hands the messaging service what Firebase would, and prints what
 * happened. It asserts nothing; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * What Unity's player and the game's start-up do: the game's activity becomes the current and
     * launch activity, and the default FirebaseApp is initialised.
     */
    public static Activity startUnity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName(activity, Activity.class), launcher);
        if (FirebaseApp.getApps(activity).isEmpty()) {
            FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder()
                    .setApplicationId("1:123456789012:android:0123456789abcdef")
                    .setApiKey("AIzaSyA0123456789abcdefghijklmnopqrstuv")
                    .setProjectId("zalvera-example")
                    .setGcmSenderId("123456789012")
                    .build());
        }
        return activity;
    }

    @Test
    public void run() {
        Activity activity = startUnity();
        CoreUtils.registerUnityMessageListener((method, message) -> System.out.println("Unity " + method + ": " + message));

        System.out.println("InputUtils.Version: " + InputUtils.Version);
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        Vibrations.vibrate(new long[]{0, 200, 100, 300}, new int[]{0, 255, 0, 128}, -1);
        System.out.println("vibrator pattern: " + Arrays.toString(vibrator.getPattern()) + ", repeat " + vibrator.getRepeat());
        Vibrations.vibrate(500, 128);
        System.out.println("vibrator one-shot: " + vibrator.getMilliseconds() + " ms");
        Vibrations.cancel();
        System.out.println("vibrator cancelled: " + vibrator.isCancelled());
        System.out.println("sender id: " + MessagingService.getSenderId());
        System.out.println("token: " + MessagingService.getToken());

        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        Bundle message = new Bundle();
        message.putString("from", "123456789012");
        message.putString("alert", "Your energy is full");
        message.putString("reward", "{\"coins\":50}");
        service.onMessageReceived(new RemoteMessage(message));
        service.onNewToken("example-token");
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": " + notification.extras.get(Notification.EXTRA_TEXT));
        }
        System.out.println("token: " + MessagingService.getToken());
    }
}
