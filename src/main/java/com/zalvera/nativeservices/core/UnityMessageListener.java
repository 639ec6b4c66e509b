package com.zalvera.nativeservices.core;

/**
 * Implemented on the Unity side, and registered through {@link CoreUtils#registerUnityMessageListener}.
 */
public interface UnityMessageListener {
    void OnMessage(String method, String message);
}
