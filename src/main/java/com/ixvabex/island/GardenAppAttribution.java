/*
 * Gathers device and app identifiers into one JSON payload and delivers it to a Unity object
 * through UnitySendMessage. collect does the synchronous work on the main looper, then starts a
 * background thread to fetch the OAID while a 3-second timeout runs. Whichever of the OAID result,
 * the OAID error or the timeout arrives first calls finish, which fills in the oaid field, caches
 * the payload and sends it. The static fields hold the single in-flight request and the cached
 * result, so later requests are answered at once with the same JSON. getDeviceId derives a stable
 * hex identifier that is persisted in shared preferences and memoized for the process.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Garden 激活上报身份采集。
 * Garden activation reporting identity collector.
 */
public final class GardenAppAttribution
{
    private static final String TAG = "AppAttribution";
    // Unity 回调方法名。
    // Unity callback method name.
    private static final String CALLBACK_METHOD = "OnAppAttributionData";
    // Garden 自有稳定标识的本地持久化 key。
    // Local preference key for Garden's stable internal identifier.
    private static final String DEVICE_ID_KEY = "wpg_device_id";

    private static final String PREFERENCES_NAME = "garden_app_attribution";
    // 等待 OAID 回调的最大时间。
    // Maximum time to wait for the OAID callback before reporting empty OAID.
    private static final long OAID_TIMEOUT_MILLISECONDS = 3000L;
    /**
     * All request state is read and written inside tasks posted to this main-looper handler, so
     * collect, the timeout and the OAID result run one at a time in posting order.
     */
    private static final Handler s_Handler = new Handler(Looper.getMainLooper());
    /**
     * Memoized derived identifier; once set, both getDeviceId overloads return it without reading
     * preferences.
     */
    private static String s_DeviceId;
    private static Runnable s_Timeout;
    /**
     * Non-null only while a collection is in flight; finish uses it to tell whether a result is
     * still expected, and clears it before sending.
     */
    private static String s_Receiver;
    /**
     * JSON of the first finished collection; it is never cleared, so every later collect call
     * replies with it.
     */
    private static String s_Result;
    /**
     * Payload being built for the in-flight request; finish adds the OAID to it and then releases
     * it.
     */
    private static JSONObject s_Properties;

    private GardenAppAttribution()
    {
    }

    /**
     * Returns the memoized identifier if there is one, otherwise derives it from the Android ID;
     * an unusable activity or any failure yields an empty string instead of an exception.
     */
    public static synchronized String getDeviceId(final Activity activity)
    {
        if(!TextUtils.isEmpty(s_DeviceId))
        {
            return s_DeviceId;
        }
        try
        {
            if(activity == null || activity.isFinishing() || activity.isDestroyed())
            {
                return "";
            }
            final Context context = activity.getApplicationContext();
            return getDeviceId(context, getAndroidId(context));
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[Native] Attribution device ID unavailable. "
                + "Exception: " + exception.getClass().getSimpleName());
            return "";
        }
    }

    public static void collect(final Activity activity, final String receiver)
    {
        // The whole request runs on the main looper, so the checks below and the fields set after
        // them cannot interleave with finish.
        s_Handler.post(() ->
        {
            if(TextUtils.isEmpty(receiver))
            {
                return;
            }
            // A finished collection is replayed to the new receiver without collecting again.
            if(s_Result != null)
            {
                sendResult(receiver, s_Result);
                return;
            }
            // A request made while another is still waiting for its OAID returns here and gets no
            // callback; only the first receiver is answered.
            if(s_Receiver != null)
            {
                return;
            }
            // A finishing or destroyed activity gets an empty JSON object at once, and nothing is
            // cached, so a later call can still collect.
            if(activity == null || activity.isFinishing() || activity.isDestroyed())
            {
                sendResult(receiver, "{}");
                return;
            }
            // Cache the requested callback receiver before asynchronous OAID work starts.
            // 在异步 OAID 采集开始前缓存回调接收对象。
            final Context context = activity.getApplicationContext();
            final JSONObject properties = new JSONObject();
            // A failure partway through keeps the fields added so far, and the payload is still
            // sent with whatever was collected.
            try
            {
                final String androidId = getAndroidId(context);
                properties.put("android_id", androidId);
                properties.put("wpg_device_id", getDeviceId(context, androidId));
                properties.put("app_number", getAppNumber(context));
                properties.put("model", Build.MODEL == null ? "" : Build.MODEL);
                properties.put("ua", getUserAgent(context));
                // imei is always sent empty, and oaid starts empty so the key is present even if
                // no OAID ever arrives.
                properties.put("imei", "");
                properties.put("oaid", "");
            }
            catch(Exception | LinkageError exception)
            {
                Log.w(TAG, "[Native] Device data collection failed. "
                    + "Exception: " + exception.getClass().getSimpleName());
            }
            s_Receiver = receiver;
            s_Properties = properties;
            // If no OAID result is posted within 3000 ms, this timeout completes the request with
            // an empty OAID.
            s_Timeout = () -> finish("");
            s_Handler.postDelayed(s_Timeout, OAID_TIMEOUT_MILLISECONDS);
            // The OAID lookup runs off the main thread; its outcome comes back through s_Handler.
            new Thread(() -> collectOaid(context), "GardenAppAttribution").start();
        });
    }

    private static void collectOaid(final Context context)
    {
        try
        {
            // Both callback branches post to the main handler, so finish runs on the main looper
            // whichever thread the library calls back on.
            DeviceID.getOAID(context, new IGetter()
            {
                @Override
                public void onOAIDGetComplete(final String oaid)
                {
                    s_Handler.post(() -> finish(oaid));
                }

                @Override
                public void onOAIDGetError(final Exception exception)
                {
                    s_Handler.post(() -> finish(""));
                }
            });
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[Native] OAID unavailable. "
                + "Exception: " + exception.getClass().getSimpleName());
            s_Handler.post(() -> finish(""));
        }
    }

    private static void finish(final String oaid)
    {
        // Only the first of OAID result, OAID error and timeout gets past this check; the later
        // ones find the receiver cleared and return.
        if(s_Receiver == null)
        {
            return;
        }
        // Cancelling the timeout stops a second finish from being posted after a real OAID
        // arrives.
        s_Handler.removeCallbacks(s_Timeout);
        s_Timeout = null;
        try
        {
            // Empty and all-zero OAIDs are left out: for example "00-00" becomes "0000", matches
            // 0+, and the oaid field stays empty.
            if(!TextUtils.isEmpty(oaid) && !oaid.replace("-", "").matches("0+"))
            {
                s_Properties.put("oaid", oaid);
            }
        }
        catch(Exception exception)
        {
            Log.w(TAG, "[Native] OAID result unavailable. "
                + "Exception: " + exception.getClass().getSimpleName());
        }
        // Cache the callback payload so repeated requests get the same result.
        // 缓存本次采集结果，重复请求时直接返回。
        s_Result = s_Properties.toString();
        // The receiver is copied and the in-flight fields are cleared before sending, so the
        // request state is reset while the result stays cached.
        final String receiver = s_Receiver;
        s_Receiver = null;
        s_Properties = null;
        sendResult(receiver, s_Result);
    }

    private static String getAndroidId(final Context context)
    {
        try
        {
            final String value = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing value becomes an empty string, which makes getDeviceId seed from a random
            // UUID instead.
            return value == null ? "" : value;
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[Native] Android ID unavailable. "
                + "Exception: " + exception.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Resolution order is memory, then the stored preference, then a new MD5 hex digest of the
     * Android ID, or of a random UUID when the Android ID is empty; once stored, the same value is
     * reused.
     */
    private static synchronized String getDeviceId(final Context context, final String androidId)
        throws Exception
    {
        if(!TextUtils.isEmpty(s_DeviceId))
        {
            return s_DeviceId;
        }
        final SharedPreferences preferences = context.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String storedValue = preferences.getString(DEVICE_ID_KEY, "");
        if(!TextUtils.isEmpty(storedValue))
        {
            s_DeviceId = storedValue;
            return storedValue;
        }
        final String seed = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId;
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        final byte[] hashData = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
        final char[] table = "0123456789abcdef".toCharArray();
        // Each digest byte becomes two lowercase hex characters, so MD5's 16 bytes yield 32
        // characters.
        final char[] characters = new char[hashData.length * 2];
        for(int index = 0; index < hashData.length; index++)
        {
            // Masking with 0xff turns the signed byte into 0-255; for example byte -85 becomes
            // 171, giving table[10] = 'a' followed by table[11] = 'b'.
            final int value = hashData[index] & 0xff;
            characters[index * 2] = table[value >>> 4];
            characters[index * 2 + 1] = table[value & 0x0f];
        }
        final String value = new String(characters);
        // Persist the digest so later calls reuse the same identifier.
        // 持久化派生值，后续调用复用同一标识。
        preferences.edit().putString(DEVICE_ID_KEY, value).apply();
        s_DeviceId = value;
        return value;
    }

    private static long getAppNumber(final Context context)
    {
        try
        {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
            // From Android P the long version code is used; older releases widen the int
            // versionCode. Any failure reports 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[Native] App number unavailable. "
                + "Exception: " + exception.getClass().getSimpleName());
            return 0L;
        }
    }

    /**
     * Returns an empty string on null or any failure, so the ua field is always a string.
     */
    private static String getUserAgent(final Context context)
    {
        try
        {
            final String value = WebSettings.getDefaultUserAgent(context);
            return value == null ? "" : value;
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[Native] WebView user agent unavailable. "
                + "Exception: " + exception.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Delivers the payload string to the named Unity object's OnAppAttributionData method.
     */
    private static void sendResult(final String receiver, final String value)
    {
        UnityPlayer.UnitySendMessage(receiver, CALLBACK_METHOD, value);
    }
}
