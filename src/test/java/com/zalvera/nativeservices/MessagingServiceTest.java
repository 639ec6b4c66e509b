package com.zalvera.nativeservices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.zalvera.UnityExample;
import com.zalvera.nativeservices.core.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final List<String> received = new ArrayList<>();
    private Activity activity;
    private MessagingService service;
    private android.app.NotificationManager notificationManager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = UnityExample.startUnity();
        CoreUtils.registerUnityMessageListener((method, message) -> received.add(method + ":" + message));
        runMainLooper();
        received.clear();
        service = Robolectric.buildService(MessagingService.class).create().get();
        notificationManager = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(notificationManager);
    }

    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receive(Bundle message) {
        service.onMessageReceived(new RemoteMessage(message));
        runMainLooper();
    }

    /** Receives a message of one data value, and gives the text of the notification that it posts, or null. */
    private String notificationText(String key, String value) {
        notificationManager.cancelAll();
        Bundle message = new Bundle();
        message.putString(key, value);
        receive(message);
        List<Notification> posted = notifications.getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void messageReachesUnityAsJson() throws Exception {
        Bundle message = new Bundle();
        message.putString("from", "123456789012");
        message.putString("message_type", "gcm");
        message.putString("collapse_key", "energy");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.sound2", "chime");
        message.putString("reward", "{\"coins\":50}");
        message.putString("levels", "[1,2]");
        message.putString("note", "{bad}");
        message.putString("aps", "{\"badge\":3}");
        receive(message);

        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("OnMessage:"));
        JSONObject json = new JSONObject(received.get(0).substring("OnMessage:".length()));
        assertEquals("123456789012", json.getString("from"));
        assertEquals("gcm", json.getString("message_type"));
        assertEquals("energy", json.getString("collapse_key"));
        assertEquals("chime", json.getString("sound"));
        assertEquals(50, json.getJSONObject("reward").getInt("coins"));
        assertEquals(2, json.getJSONArray("levels").getInt(1));
        assertEquals("{bad}", json.getString("note"));
        assertEquals(3, json.getJSONObject("aps").getInt("badge"));
    }

    @Test
    public void alertPostsNotificationThatOpensLaunchActivityWithPayload() throws Exception {
        assertEquals("Your energy is full", notificationText("alert", "Your energy is full"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        JSONObject payload = new JSONObject(tap.getStringExtra("com.zalvera.nativeservices.messaging.payload"));
        assertEquals("Your energy is full", payload.getString("alert"));
    }

    @Test
    public void alertInsideApsAndLocKeyAlertAreShown() {
        assertEquals("Chest opened", notificationText("aps", "{\"alert\":\"Chest opened\"}"));
        assertEquals("Won 5", notificationText("alert", "{\"loc-key\":\"Won %s\",\"loc-args\":[\"5\"]}"));
    }

    @Test
    public void missingOrEmptyAlertPostsNothing() {
        assertNull(notificationText("title", "Your energy is full"));
        assertNull(notificationText("alert", ""));
        assertNull(notificationText("alert", "{\"loc-key\":null}"));
    }

    @Test
    public void deletedMessagesReachUnity() {
        service.onDeletedMessages();
        runMainLooper();
        assertEquals(asList("OnDeleteMessages:"), received);
    }

    @Test
    public void newTokenReachesUnityOnceAndIsCached() {
        service.onNewToken("first");
        service.onNewToken("first");
        service.onNewToken("second");
        runMainLooper();
        assertEquals(asList("OnRegistered:first", "OnRegistered:second"), received);
        assertEquals("second", MessagingService.getToken());
    }

    @Test
    public void getTokenWithoutCachedTokenOrActivity() {
        assertNull(MessagingService.getToken());
        UnityPlayer.currentActivity = null;
        assertNull(MessagingService.getToken());
    }

    @Test
    public void senderIdComesFromDefaultFirebaseApp() {
        assertEquals("123456789012", MessagingService.getSenderId());
    }
}
