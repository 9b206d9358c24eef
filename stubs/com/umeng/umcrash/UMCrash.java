// Stand-in for the Umeng SDK (analytics, crash reports and links: Umeng's servers); not the real SDK.
// It sends nothing: each call is logged under its class name, so a test or a run can read it.
package com.umeng.umcrash;

import android.os.Bundle;
import android.util.Log;

public final class UMCrash {
    private UMCrash() {}

    public static void initConfig(Bundle config) {
        Log.i("UMCrash", "initConfig|" + config);
    }

    public static void addCustomInfo(String key, String value) {
        Log.i("UMCrash", "addCustomInfo|" + key + "|" + value);
    }

    public static void generateCustomLog(String log, String type, boolean includeThreads, boolean includeLogcat) {
        Log.i("UMCrash", "generateCustomLog|" + type + "|" + log);
    }
}
