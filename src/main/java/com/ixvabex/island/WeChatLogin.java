/*
 * Answers configuration questions for the WeChat features from the package manager. getAppId reads
 * the app id from the application's manifest meta-data, isAvailable requires both that id and an
 * enabled WXEntryActivity component, and isInstalled checks the WeChat package itself. Every
 * lookup catches its exceptions and answers false or an empty string, so callers never see a
 * package-manager failure.
 */
package com.ixvabex.island;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixvabex.island.wxapi.WXEntryActivity;

/**
 * WeChat configuration and install checks shared by the WeChat features.
 */
public final class WeChatLogin {
    private static final String TAG = "WeChatLogin";
    private static final String APP_ID_METADATA = "GardenWeChatAppId";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WeChatLogin() {}

    /** True when the app id is configured and the WeChat entry activity is enabled. */
    public static boolean isAvailable(Context context) {
        // A null context, or an absent or empty app id, fails before the component is queried.
        // getAppId returns "" rather than null, so isEmpty covers the absent case.
        if (context == null || getAppId(context).isEmpty()) return false;
        try {
            // Only the component's enabled flag is read. A component absent from the manifest
            // throws and lands in the catch.
            return context.getPackageManager()
                .getActivityInfo(new ComponentName(context, WXEntryActivity.class), 0).enabled;
        } catch (Exception exception) {
            Log.w(TAG, "[Native] Configuration unavailable. Exception: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    /** The manifest meta-data GardenWeChatAppId, or "" when it is missing. */
    public static String getAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString(APP_ID_METADATA, "") : "";
        } catch (Exception exception) {
            return "";
        }
    }

    /** An installed but disabled WeChat counts as not installed. */
    public static boolean isInstalled(Context context) {
        try {
            // An absent package throws NameNotFoundException and is reported as not installed.
            return context.getPackageManager().getApplicationInfo(WECHAT_PACKAGE, 0).enabled;
        } catch (Exception exception) {
            return false;
        }
    }
}
