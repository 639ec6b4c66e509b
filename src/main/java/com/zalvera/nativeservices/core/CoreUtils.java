package com.zalvera.nativeservices.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public final class CoreUtils {
    private static final String TAG = CoreUtils.class.getSimpleName();

    private static UnityMessageListener unityMessageListener;
    private static Queue<Pair<String, String>> unityMessageQueue = new ConcurrentLinkedQueue<>();

    private static Queue<Runnable> unityRunnableQueue = new ConcurrentLinkedQueue<>();
    private static Handler unityMainThreadHandler;

    /**
     * Not instantiable, {@code CoreUtils} only provides static utility methods
     */
    private CoreUtils() {
        // Also blocks instantiation through reflection.
        throw new UnsupportedOperationException("Only static usage");
    }

    /**
     * Evoke handler on Unity side to perform incoming message
     *
     * @param method  Unity method name to evoke
     * @param message Message to be performed
     */
    public static synchronized void sendUnityMessage(@NonNull final String method, @Nullable final String message) {
        if (null != unityMainThreadHandler) {
            unityMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != unityMessageListener) {
                        unityMessageListener.OnMessage(method, null != message ? message : "");
                    } else {
                        // A message queued here keeps a null body, unlike direct delivery, which
                        // substitutes an empty string.
                        unityMessageQueue.offer(new Pair<String, String>(method, message));
                    }
                }
            });
        } else {
            unityMessageQueue.offer(new Pair<String, String>(method, message));
        }
    }

    /**
     * Run runnable to perform operations on Unity thread
     *
     * @param runnable Operations to perform on Unity thread
     */
    public static synchronized void runOnUnityThread(@Nullable final Runnable runnable) {
        if (null == runnable) {
            return;
        }
        if (null != unityMainThreadHandler) {
            unityMainThreadHandler.post(runnable);
        } else {
            unityRunnableQueue.offer(runnable);
        }
    }

    /**
     * Perform unity action on unity thread. Actually just a runnable wrapper for action
     *
     * @param unityAction Action to be performed on Unity side
     */
    public static void performUnityAction(@Nullable final UnityAction unityAction) {
        if (null == unityAction) {
            return;
        }
        runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                unityAction.invoke();
            }
        });
    }

    /**
     * Perform unity action on unity thread. Actually just a runnable wrapper for action
     *
     * @param unityAction Action to be performed on Unity side
     * @param data        Data to be sent to Unity side
     */
    public static void performUnityAction(@Nullable final UnityAction unityAction, @Nullable final JSONObject data) {
        if (null == unityAction) {
            return;
        }
        runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                unityAction.invoke(data);
            }
        });
    }

    /**
     * Register message listener to deliver messages to Unity side
     *
     * @param unityMessageListener Unity message handler
     */
    public static synchronized void registerUnityMessageListener(UnityMessageListener unityMessageListener) {
        CoreUtils.unityMessageListener = unityMessageListener;
        if (null == unityMainThreadHandler) {
            // The no-argument Handler binds to the calling thread's Looper, so the first
            // registration must run on the Unity thread. A thread without a Looper throws here.
            unityMainThreadHandler = new Handler();
        }
        // The drain is posted rather than run inline, so queued messages reach the listener on the
        // handler thread, after anything already posted.
        unityMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener may have been replaced with null before this runs, so it is checked
                // again.
                if (null != CoreUtils.unityMessageListener) {
                    Pair<String, String> unityMessage;
                    while ((unityMessage = unityMessageQueue.poll()) != null) {
                        CoreUtils.unityMessageListener.OnMessage(unityMessage.first, unityMessage.second);
                    }
                }
            }
        });
        if (null != unityRunnableQueue) {
            Runnable unityRunnable;
            while ((unityRunnable = unityRunnableQueue.poll()) != null) {
                unityMainThreadHandler.post(unityRunnable);
            }
            // Nulling the queue is safe because the handler is now set and never cleared, and
            // runOnUnityThread, synchronized with this method, no longer reaches the offer. Only the
            // first registration drains queued runnables.
            unityRunnableQueue = null;
        }
    }

    public static Class getJavaClass(String name) {
        try {
            // Returns null when the class is missing, so callers must check.
            return CoreUtils.class.getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Failed to load class '" + name + "'. Not found", e);
        }
        return null;
    }

    public static boolean isLaunchActivity(@NonNull Activity activity){
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // This is an exact class-name match, so a subclass of the launch activity does not count.
        return launchIntent != null && launchIntent.getComponent() != null && activity.getClass().getName().equals(launchIntent.getComponent().getClassName());
    }
}
