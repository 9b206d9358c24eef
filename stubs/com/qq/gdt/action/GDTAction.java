// Stand-in for the Tencent ad conversion SDK (an ad service); not the real SDK. It sends nothing:
// each call is logged under tag GDTAction, and actions before init are refused.
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class GDTAction {
    private static boolean s_Initialized;
    private static String s_UserUniqueId = "";

    private GDTAction() {}

    public static void setAutoStartEnable(boolean enabled) {
        Log.i("GDTAction", "setAutoStartEnable|" + enabled);
    }

    public static void init(Context context, String appId, String actionSetId) {
        s_Initialized = context != null;
        Log.i("GDTAction", "init|" + appId + "|" + actionSetId);
    }

    public static void start() {
        if (!s_Initialized) {
            throw new IllegalStateException("GDTAction.init was not called");
        }
        Log.i("GDTAction", "start");
    }

    public static void setUserUniqueId(String userId) {
        s_UserUniqueId = userId;
    }

    public static void logAction(String action, JSONObject parameters) {
        if (!s_Initialized) {
            throw new IllegalStateException("GDTAction.init was not called");
        }
        Log.i("GDTAction", action + "|" + s_UserUniqueId + "|" + parameters);
    }
}
