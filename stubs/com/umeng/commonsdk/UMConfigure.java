// Stand-in for the Umeng SDK (analytics, crash reports and links: Umeng's servers); not the real SDK.
// It sends nothing: each call is logged under its class name, so a test or a run can read it.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {}

    public static void setLogEnabled(boolean enabled) {
        Log.i("UMConfigure", "setLogEnabled|" + enabled);
    }

    public static void preInit(Context context, String appKey, String channel) {
        Log.i("UMConfigure", "preInit|" + appKey + "|" + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init|" + appKey + "|" + channel + "|" + deviceType);
    }
}
