package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's own player, which is part of the engine and not rebuilt here: only the
 * member that the plugins read. Unity sets it to the Activity that runs the game.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
