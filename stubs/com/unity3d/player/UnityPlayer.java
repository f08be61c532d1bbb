// Stand-in for Unity's player (the host engine, served by no registry): only the game's activity,
// which the plug-in reads. The game, or the example that plays its part, sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
