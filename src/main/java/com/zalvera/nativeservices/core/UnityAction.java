package com.zalvera.nativeservices.core;

import org.json.JSONObject;

/**
 * Implemented on the Unity side, and run through {@link CoreUtils#performUnityAction}.
 */
public interface UnityAction {
    void invoke();

    void invoke(JSONObject data);
}
