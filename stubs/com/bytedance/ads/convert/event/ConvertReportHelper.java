// Stand-in for the Bytedance ad conversion SDK (an ad service); not the real SDK. It sends nothing:
// init reports success to the lifecycle callback, and each event is logged under tag BDConvert.
package com.bytedance.ads.convert.event;

import android.util.Log;

import org.json.JSONObject;

public final class ConvertReportHelper {
    private ConvertReportHelper() {}

    public static void onEventRegister(String method, boolean success) {
        Log.i("BDConvert", "register|" + method + "|" + success);
    }

    public static void onLoginEvent(String method, boolean success) {
        Log.i("BDConvert", "login|" + method + "|" + success);
    }

    public static void onEventV3(String event, JSONObject parameters) {
        Log.i("BDConvert", event + "|" + parameters);
    }
}
