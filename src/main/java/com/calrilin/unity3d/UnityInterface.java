package com.calrilin.unity3d;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the plugin's Unity entry classes; gives them the activity that Unity runs the game in.
 */
public class UnityInterface
{
    protected static Activity activity()
    {
        return UnityPlayer.currentActivity;
    }
}
