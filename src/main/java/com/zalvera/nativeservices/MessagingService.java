/*
 * Receives push messages and token changes from Firebase Cloud Messaging and forwards them to
 * Unity as named messages. An incoming message is flattened into one JSON object holding sender,
 * type, collapse key, sound and every data entry, with entries that look like JSON parsed into
 * objects or arrays, and Unity gets it before any notification work. Fields of an "aps" object are
 * then lifted to the top level. An "alert" string, or an alert object resolved through string
 * resources, is shown as a notification on the main thread. Tokens are cached in default shared
 * preferences, and Unity hears "OnRegistered" only when the cached token changes.
 */
package com.zalvera.nativeservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvera.nativeservices.core.CoreUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "InternMessagingService";
    /**
     * Written by prepareNewToken and read by getToken.
     */
    private static final String PREFERENCES_FCM_SHARED_KEY = "com.zalvera.nativeservices.messaging.token";

    /**
     * The messaging service calls this off the main thread, which is why the notification is
     * posted to the main looper at the end.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        final JSONObject remoteMessageJson = new JSONObject();
        try {
            // Null or empty header fields are left out rather than stored as empty strings.
            if (!TextUtils.isEmpty(remoteMessage.getFrom()))
                remoteMessageJson.put("from", remoteMessage.getFrom());
            if (!TextUtils.isEmpty(remoteMessage.getMessageType()))
                remoteMessageJson.put("message_type", remoteMessage.getMessageType());
            if (!TextUtils.isEmpty(remoteMessage.getCollapseKey()))
                remoteMessageJson.put("collapse_key", remoteMessage.getCollapseKey());
            if (remoteMessage.getNotification() != null &&
                    !TextUtils.isEmpty(remoteMessage.getNotification().getSound())) {
                remoteMessageJson.put("sound", remoteMessage.getNotification().getSound());
            }
            // Data entries are written after the header fields, so a data key such as "from" or
            // "sound" overwrites them.
            for (String key : data.keySet()) {
                String value = data.get(key);
                if (value == null) continue;
                try {
                    // Only values wrapped in braces or brackets are parsed, e.g. {"a":1} becomes a
                    // nested object while "1" stays the string "1".
                    if (!value.isEmpty() && value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}') {
                        remoteMessageJson.put(key, new JSONObject(value));
                    } else if (!value.isEmpty() && value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']') {
                        remoteMessageJson.put(key, new JSONArray(value));
                    } else {
                        remoteMessageJson.put(key, value);
                    }
                } catch (JSONException e) {
                    // A value that only looks like JSON, e.g. "{oops}", is stored as the raw
                    // string.
                    remoteMessageJson.put(key, data.get(key));
                }
            }
        } catch (JSONException e) {
            // If building the object fails, the whole message is dropped and nothing reaches
            // Unity.
            return;
        }

        // Unity gets the message before flattening, so it still sees "aps" nested as received.
        CoreUtils.sendUnityMessage("OnMessage", remoteMessageJson.toString());

        // A key present both at top level and inside aps ends up with the aps value.
        if (remoteMessageJson.has("aps")) {
            final JSONObject aps = remoteMessageJson.optJSONObject("aps");
            if (aps != null) {
                remoteMessageJson.remove("aps");
                for (Iterator<String> it = aps.keys(); it.hasNext(); ) {
                    final String key = it.next();
                    try {
                        remoteMessageJson.put(key, aps.opt(key));
                    } catch (JSONException e) {

                    }
                }
            }
        }

        // alert may be a plain string or an object with loc-key and loc-args; anything else ends
        // processing without a notification.
        Object alert = remoteMessageJson.opt("alert");
        if (alert == null) return;

        if (alert instanceof JSONObject)
            alert = translateAlert((JSONObject) alert, this);
        // A null result from translateAlert fails the instanceof test and skips the notification.
        if (!(alert instanceof String) || TextUtils.isEmpty((String) alert)) return;

        final Object finalAlert = alert;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The payload passed here already has the aps fields at top level.
                NotificationManager.showNotification(MessagingService.this, (String) finalAlert, remoteMessageJson, false);
            }
        });
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // Unity is told that messages were dropped; no payload is sent.
        CoreUtils.sendUnityMessage("OnDeleteMessages", null);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Caches the token and notifies Unity only if it differs from the cached one.
        prepareNewToken(getBaseContext(), token);
    }


    /**
     * Returns null without an activity. On a cache miss it returns whatever token is available
     * synchronously, which may be null, and also starts an async fetch whose result is cached and
     * sent to Unity as OnRegistered.
     */
    public static String getToken() {
        Context context = UnityPlayer.currentActivity;
        if (context == null) return null;

        String token = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(PREFERENCES_FCM_SHARED_KEY, null);
        if (token == null) {
            token = FirebaseInstanceId.getInstance().getToken();
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    // The activity is read again when the callback runs, so if it is null by then
                    // the token is not cached.
                    prepareNewToken(UnityPlayer.currentActivity, newToken);
                }
            });
        }

        return token;
    }

    public static String getSenderId() {
        return FirebaseApp.getInstance().getOptions().getGcmSenderId();
    }

    //region private

    private String translateAlert(JSONObject alert, Context context) {
        // A missing or JSON-null loc-key yields null, so no notification is shown.
        if (alert.isNull("loc-key")) return null;

        String alertMessage = alert.optString("loc-key");

        // Only keys that start with a letter are looked up or formatted; others are shown as they
        // are, e.g. "%s joined" stays unformatted even with loc-args.
        if (!TextUtils.isEmpty(alertMessage) && Character.isLetter(alertMessage.charAt(0))) {
            // getIdentifier returns 0 when no string resource has that name.
            int resId = context.getResources().getIdentifier(alertMessage, "string", context.getPackageName());
            if (alert.has("loc-args")) {
                JSONArray args = alert.optJSONArray("loc-args");
                if (args != null && args.length() > 0) {
                    Object[] parsedArgs = new Object[args.length()];
                    for (int i = 0; i != parsedArgs.length; ++i) {
                        // Arguments keep their JSON types, e.g. ["red", 3] fills %1$s and %2$d.
                        parsedArgs[i] = args.opt(i);
                    }
                    try {
                        if (resId != 0) {
                            alertMessage = context.getString(resId, parsedArgs);
                        } else {
                            // With no resource the key itself is the format, e.g. key "Hi%s" with
                            // ["x"] gives "Hix".
                            alertMessage = String.format(alertMessage, parsedArgs);
                        }
                    } catch (Exception e) {
                        // On a bad format the unformatted text is kept and still returned.
                        Log.e(TAG, "Failed to format string " + alertMessage, e);
                    }
                    return alertMessage;
                }
            }
            // Without usable args the resource text is used as is, and an unknown key is shown
            // unchanged.
            if (resId != 0) {
                alertMessage = context.getString(resId);
            }
        }

        return alertMessage;
    }

    private static void prepareNewToken(Context context, String token) {
        // Ignores a null context or an empty token.
        if (context == null || TextUtils.isEmpty(token))
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // we already have this token
        if (token.equals(prefs.getString(PREFERENCES_FCM_SHARED_KEY, null)))
            return;
        // apply writes to disk in the background, but the in-memory prefs already hold the new
        // token for the next comparison.
        prefs.edit().putString(PREFERENCES_FCM_SHARED_KEY, token).apply();
        CoreUtils.sendUnityMessage("OnRegistered", token);
    }

    //endregion
}
