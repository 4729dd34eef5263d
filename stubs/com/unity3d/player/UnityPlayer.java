package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's engine class UnityPlayer (Unity's classes.jar is served by no registry).
 * The host sets currentActivity; UnitySendMessage logs the message instead of delivering it to a
 * game object.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
