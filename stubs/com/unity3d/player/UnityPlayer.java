// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer); not the real engine.
// UnitySendMessage logs each message as "<object>|<method>|<message>" under tag UnitySendMessage,
// so whoever plays Unity's part (the start, the tests) reads what the game would have received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnitySendMessage", object + "|" + method + "|" + message);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i("UnityPlayer", "windowFocusChanged " + hasFocus);
    }

    public void quit() {
        Log.i("UnityPlayer", "quit");
    }
}
