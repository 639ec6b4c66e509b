package com.zalvera.nativeservices.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalvera.UnityExample;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {
    private final List<Object> received = new ArrayList<>();
    private final UnityMessageListener recorder = (method, message) -> received.add(method + ":" + message);

    public static class OtherActivity extends Activity {
    }

    private static void runUnityThread() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagesSentWithoutListenerReachNextListenerInOrder() {
        // Drains what earlier tests of this sandbox left queued, then unregisters.
        CoreUtils.registerUnityMessageListener((method, message) -> { });
        runUnityThread();
        CoreUtils.registerUnityMessageListener(null);

        CoreUtils.sendUnityMessage("First", "one");
        CoreUtils.sendUnityMessage("Second", null);
        runUnityThread();
        CoreUtils.registerUnityMessageListener(recorder);
        runUnityThread();
        assertEquals(asList("First:one", "Second:null"), received);
    }

    @Test
    public void messageSentToRegisteredListenerHasEmptyBodyForNull() {
        CoreUtils.registerUnityMessageListener(recorder);
        runUnityThread();
        received.clear();

        CoreUtils.sendUnityMessage("OnMessage", "{}");
        CoreUtils.sendUnityMessage("OnDeleteMessages", null);
        runUnityThread();
        assertEquals(asList("OnMessage:{}", "OnDeleteMessages:"), received);
    }

    @Test
    public void workRunsOnUnityThread() {
        CoreUtils.registerUnityMessageListener(recorder);
        runUnityThread();
        received.clear();
        JSONObject data = new JSONObject();
        UnityAction action = new UnityAction() {
            @Override
            public void invoke() {
                received.add("action");
            }

            @Override
            public void invoke(JSONObject data) {
                received.add(data);
            }
        };

        CoreUtils.runOnUnityThread(() -> received.add("runnable"));
        CoreUtils.performUnityAction(action);
        CoreUtils.performUnityAction(action, data);
        CoreUtils.runOnUnityThread(null);
        CoreUtils.performUnityAction(null);
        CoreUtils.performUnityAction(null, data);
        assertTrue(received.isEmpty());
        runUnityThread();
        assertEquals(asList("runnable", "action", data), received);
    }

    @Test
    public void getJavaClassLoadsKnownNamesOnly() {
        assertEquals(CoreUtils.class, CoreUtils.getJavaClass("com.zalvera.nativeservices.core.CoreUtils"));
        assertNull(CoreUtils.getJavaClass("com.zalvera.nativeservices.core.Missing"));
    }

    @Test
    public void isLaunchActivityMatchesOnlyTheLaunchActivity() {
        assertTrue(CoreUtils.isLaunchActivity(UnityExample.startUnity()));
        assertFalse(CoreUtils.isLaunchActivity(Robolectric.buildActivity(OtherActivity.class).get()));
    }
}
