/*
 * Adapts the Umeng SDK for an Android app. initialize reads an app key and channel from the
 * manifest metadata, then sets up the SDK and its crash collection. handleShareLink, setCustomKey
 * and reportException do nothing until that succeeds. All public methods are synchronized on the
 * class and share its two static flags. Text passed to UMCrash is first cut to a UTF-8 byte limit,
 * and SDK failures are logged as warnings rather than thrown.
 */
package com.ixvabex.island;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;
import com.umeng.umlink.MobclickLink;
import com.umeng.umlink.UMLinkListener;

import java.util.HashMap;

/**
 * Android 版 Umeng 统计、崩溃上报与分享链接适配层。
 */
public final class GardenUmeng {
    /**
     * UTF-8 byte limits applied by truncateUtf8: 64 for keys, 256 for values, exception reasons
     * and the channel, and 5000 for stack traces.
     */
    private static final int KEY_MAX_BYTES = 64;
    private static final int VALUE_MAX_BYTES = 256;
    private static final int STACK_MAX_BYTES = 5000;
    private static final String TAG = "GardenUmeng";
    private static final String EXCEPTION_TYPE = "UnityException";
    /**
     * Set just before the first SDK call, so an initialization that throws after that point is
     * never retried. Early returns before it leave the flag clear, so those can be retried.
     */
    private static boolean s_InitializationAttempted;
    private static boolean s_Initialized;

    private GardenUmeng() {
    }

    /**
     * 处理应用之间的深度链接跳转
     */
    public static synchronized void handleShareLink(Context context, String url) {
        // Calls made before initialization, or with a null context or URL, are ignored without
        // logging.
        if (!s_Initialized || context == null || url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        // The listener only logs whether the link succeeded or failed. Install callbacks and link
        // parameters are discarded.
        MobclickLink.handleUMLinkURI(context, uri, new UMLinkListener() {
            @Override
            public void onInstall(HashMap<String, String> parameters, Uri uri) {
            }

            @Override
            public void onLink(String url, HashMap<String, String> parameters) {
                Log.i(TAG, "[Umeng][Android] Share link received.");
            }

            @Override
            public void onError(String error) {
                Log.w(TAG, "[Umeng][Android] Share link handling failed.");
            }
        });
    }

    /**
     * 从清单元数据读取配置，初始化基础库与崩溃上报
     */
    public static synchronized boolean initialize(Context context) {
        if (s_Initialized) {
            return true;
        }
        // After a prior attempt reached the SDK calls and failed, every later call returns false.
        if (s_InitializationAttempted || context == null) {
            return false;
        }
        try {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                return false;
            }
            ApplicationInfo applicationInfo = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) {
                return false;
            }
            // A missing key defaults to an empty string, which then fails the 24-character check
            // below.
            String appKey = applicationInfo.metaData.getString("UMENG_APPKEY", "").trim();
            if (!isValidAppKey(appKey)) {
                return false;
            }
            String channel = applicationInfo.metaData.getString("UMENG_CHANNEL", "domestic").trim();
            channel = truncateUtf8(channel, VALUE_MAX_BYTES);
            // A channel that is blank, or missing from the metadata, falls back to "domestic".
            if (channel.isEmpty()) {
                channel = "domestic";
            }

            s_InitializationAttempted = true;
            UMConfigure.setLogEnabled(false);
            // The calls run in this order: preInit, then the crash configuration, then init.
            // s_Initialized becomes true only after init returns without throwing.
            UMConfigure.preInit(applicationContext, appKey, channel);
            Bundle crashConfig = new Bundle();
            // 仅开启 Java、Native、ANR 与 Pa 日志，关闭其余采集
            crashConfig.putBoolean("enableJavaLog", true);
            crashConfig.putBoolean("enableNativeLog", true);
            crashConfig.putBoolean("enableANRLog", true);
            crashConfig.putBoolean("enablePaLog", true);
            crashConfig.putBoolean("enableUnexpLog", false);
            crashConfig.putBoolean("enableLaunchLog", false);
            crashConfig.putBoolean("enableMemLog", false);
            crashConfig.putBoolean("enableNetLog", false);
            crashConfig.putBoolean("enableH5PageLog", false);
            crashConfig.putBoolean("enablePageLog", false);
            crashConfig.putBoolean("enableCodeLog", false);
            crashConfig.putBoolean("enablePowerLog", false);
            crashConfig.putBoolean("enableFlutterLog", false);
            crashConfig.putBoolean("enableMemLeakLog", false);
            UMCrash.initConfig(crashConfig);
            UMConfigure.init(applicationContext, appKey, channel,
                    UMConfigure.DEVICE_TYPE_PHONE, null);
            s_Initialized = true;
            return true;
        } catch (Throwable exception) {
            Log.w(TAG, "[Umeng][Android] Initialization failed.");
            return false;
        }
    }

    /**
     * 更新崩溃统计附加信息
     */
    public static synchronized void setCustomKey(String contextKey, String contextValue) {
        if (!s_Initialized) {
            return;
        }
        try {
            String key = truncateUtf8(contextKey, KEY_MAX_BYTES);
            // A null or empty key is dropped. An empty value is still sent, as the text "unset".
            if (key.isEmpty()) {
                return;
            }
            String value = truncateUtf8(contextValue, VALUE_MAX_BYTES);
            if (value.isEmpty()) {
                value = "unset";
            }
            UMCrash.addCustomInfo(key, value);
        } catch (Throwable exception) {
            Log.w(TAG, "[Umeng][Android] Custom context update failed.");
        }
    }

    /**
     * 上报自定义异常信息
     */
    public static synchronized void reportException(String exceptionReason, String stackTrace) {
        if (!s_Initialized) {
            return;
        }
        try {
            String reason = truncateUtf8(exceptionReason, VALUE_MAX_BYTES);
            String stack = truncateUtf8(stackTrace, STACK_MAX_BYTES);
            // The report is skipped only when both parts are empty. For example, an empty reason
            // with stack "at X" is still sent as "\nat X". The combined text can be up to 256 + 1
            // + 5000 bytes.
            if (reason.isEmpty() && stack.isEmpty()) {
                return;
            }
            String throwable = reason + "\n" + stack;
            UMCrash.generateCustomLog(throwable, EXCEPTION_TYPE, false, false);
        } catch (Throwable exception) {
            Log.w(TAG, "[Umeng][Android] Custom exception submission failed.");
        }
    }

    /**
     * Accepts exactly 24 hexadecimal digits, in either upper or lower case.
     */
    private static boolean isValidAppKey(String value) {
        if (value.length() != 24) {
            return false;
        }
        for (int i = 0; i < value.length(); ++i) {
            char current = value.charAt(i);
            if (!((current >= '0' && current <= '9') ||
                    (current >= 'a' && current <= 'f') ||
                    (current >= 'A' && current <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the UTF-8 byte size of each code point and stops before the one that would exceed
     * maxBytes. Because it advances by whole code points, it never splits a surrogate pair. For
     * example, with maxBytes 4, "ab中" costs 1 + 1 + 3 = 5 bytes, so the result is "ab". Null input
     * returns an empty string.
     */
    private static String truncateUtf8(String value, int maxBytes) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        int byteCount = 0;
        int offset = 0;
        while (offset < value.length()) {
            int codePoint = value.codePointAt(offset);
            int encodedLength = codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2 : codePoint <= 0xFFFF ? 3 : 4;
            if (byteCount + encodedLength > maxBytes) {
                break;
            }
            byteCount += encodedLength;
            offset += Character.charCount(codePoint);
        }
        // When the whole string fits, the same instance is returned.
        if (offset == value.length()) {
            return value;
        }
        return value.substring(0, offset);
    }
}
