/*
 * Checks GardenUmeng, GardenAppAttribution and GardenChannelAttribution through the log lines
 * their SDK calls leave under tags such as UMCrash, UMConfigure, BDConvert and GDTAction. logged()
 * reads these after idling the main looper. Because these classes keep static state across calls,
 * tests reset chosen private static fields by reflection with set() to imitate a fresh process.
 * Attribution data is collected off the main thread and reaches Unity as an OnAppAttributionData
 * message, which collect() polls for.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Umeng, attribution identity and ad conversion, each as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Returns every message logged so far under the tag, cumulatively rather than since the
     * previous call, unless ShadowLog was cleared in between.
     */
    private static List<String> logged(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /**
     * Works only for static fields, since the target object passed to Field.set is null.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void umengStartsFromManifestAndTruncatesWhatItReports() {
        GardenUmeng.setCustomKey("level", "3");
        // Custom keys set before initialize are not sent.
        assertTrue(logged("UMCrash").isEmpty());
        // initialize returns false for a null context, and true once it reads the app key from the
        // manifest.
        assertFalse(GardenUmeng.initialize(null));
        assertTrue(GardenUmeng.initialize(activity));
        assertTrue(logged("UMConfigure").contains("preInit|0123456789abcdef01234567|domestic"));
        assertTrue(logged("UMConfigure").contains("init|0123456789abcdef01234567|domestic|1"));
        GardenUmeng.setCustomKey("k".repeat(70), "");
        // A 70-character key is cut to 64 and an empty value is sent as "unset". The empty key
        // that follows is ignored, leaving three UMCrash lines in all.
        assertTrue(logged("UMCrash").contains("addCustomInfo|" + "k".repeat(64) + "|unset"));
        GardenUmeng.setCustomKey("", "ignored");
        GardenUmeng.reportException("中".repeat(100), "at Game.update");
        // The 100-character message is cut to 85 characters before the stack is appended after a
        // newline.
        assertEquals("generateCustomLog|UnityException|" + "中".repeat(85) + "\nat Game.update", logged("UMCrash").get(2));
        assertEquals(3, logged("UMCrash").size());
        GardenUmeng.handleShareLink(activity, "https://link.example.com/invite?code=42");
        assertTrue(logged("GardenUmeng").contains("[Umeng][Android] Share link received."));
    }

    @Test
    public void attributionCollectsIdentityOnceWithOaid() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String deviceId = GardenAppAttribution.getDeviceId(activity);
        // The device id has 32 characters and, once the cached field is cleared, is derived again
        // to the same value from the same ANDROID_ID.
        assertEquals(32, deviceId.length());
        set(GardenAppAttribution.class, "s_DeviceId", null);
        assertEquals(deviceId, GardenAppAttribution.getDeviceId(activity));

        set(GardenAppAttribution.class, "s_Result", null);
        Settings.Global.putString(activity.getContentResolver(), "oaid", "00000000-0000-0000-0000-000000000000");
        JSONObject zero = collect("AttrReceiver");
        // An all-zero OAID is reported as an empty string.
        assertEquals("", zero.getString("oaid"));

        set(GardenAppAttribution.class, "s_Result", null);
        Settings.Global.putString(activity.getContentResolver(), "oaid", "f3a1e6c2-7b1d-4c11-9a35-0c4b2d8e9f10");
        JSONObject data = collect("AttrReceiver");
        assertEquals("9774d56d682e549c", data.getString("android_id"));
        assertEquals(deviceId, data.getString("wpg_device_id"));
        assertEquals(5932, data.getLong("app_number"));
        assertEquals("f3a1e6c2-7b1d-4c11-9a35-0c4b2d8e9f10", data.getString("oaid"));
        assertEquals("", data.getString("imei"));
        assertTrue(data.has("model") && data.has("ua"));
        GardenAppAttribution.collect(activity, "Later");
        // A second collect keeps the cached s_Result and sends the same JSON to the new receiver.
        assertEquals(data.toString(), UnityMessages.last("Later|OnAppAttributionData"));
    }

    private JSONObject collect(String receiver) throws Exception {
        GardenAppAttribution.collect(activity, receiver);
        // Polls up to 300 times at 10 ms, about 3 seconds, because the data arrives from another
        // thread. ShadowLog is cleared before returning, so later reads start empty.
        for (int i = 0; i < 300 && UnityMessages.last(receiver + "|OnAppAttributionData") == null; i++) Thread.sleep(10);
        JSONObject result = new JSONObject(UnityMessages.last(receiver + "|OnAppAttributionData"));
        ShadowLog.clear();
        return result;
    }

    @Test
    public void conversionEventsWaitForStartAndTencentConsent() throws Exception {
        GardenChannelAttribution.track("REGISTER", "user-1", "{\"method\":\"wechat\"}");
        GardenChannelAttribution.track("LOGIN", "user-1", "not json");
        // Events tracked before start are held back, so nothing is logged yet.
        assertTrue(logged("BDConvert").isEmpty());
        GardenChannelAttribution.start(activity, "oaid-1", "aid-1", "1110000", "2220000");
        // On start, ByteDance initialises and flushes the held register event; the LOGIN with
        // unparsable JSON does not appear.
        assertEquals("[init|oaid-1|aid-1, register|wechat|true]", logged("BDConvert").toString());
        assertTrue(logged("GDTAction").isEmpty());
        // Tencent waits for configureTencent(true), which initialises it and flushes the register
        // event with is_success added.
        GardenChannelAttribution.configureTencent(true);
        List<String> tencent = logged("GDTAction");
        assertTrue(tencent.contains("init|1110000|2220000"));
        assertEquals("REGISTER|user-1|{\"method\":\"wechat\",\"is_success\":true}", tencent.get(tencent.size() - 1));

        GardenChannelAttribution.track("PURCHASE", "user-1", "{\"amount\":1999,\"currency\":\"CNY\",\"payment_channel\":\"alipay\"}");
        GardenChannelAttribution.track("TUTORIAL_FINISH", "user-1", "{}");
        List<String> bytedance = logged("BDConvert");
        // ByteDance gets the amount in cents converted, 1999 becoming currency_amount 19.99 with
        // is_success "yes", while Tencent keeps value 1999 with a boolean is_success.
        // TUTORIAL_FINISH reaches only Tencent, so BDConvert holds three lines.
        assertEquals("purchase|{\"payment_channel\":\"alipay\",\"currency\":\"CNY\",\"is_success\":\"yes\",\"currency_amount\":19.99}",
            bytedance.get(bytedance.size() - 1));
        assertEquals(3, bytedance.size());
        tencent = logged("GDTAction");
        assertEquals("PURCHASE|user-1|{\"value\":1999,\"real_currency_type\":\"CNY\",\"payment_channel\":\"alipay\",\"is_success\":true}",
            tencent.get(tencent.size() - 2));
        assertEquals("TUTORIAL_FINISH|user-1|{}", tencent.get(tencent.size() - 1));

        // A device where Tencent reporting is not allowed: a fresh process.
        set(GardenChannelAttribution.class, "s_Started", false);
        set(GardenChannelAttribution.class, "s_PendingTencentEvents", new ArrayList<Runnable>());
        set(GardenChannelAttribution.class, "s_TencentReady", false);
        ShadowLog.clear();
        // After the three resets, configureTencent(false) before true keeps Tencent silent, while
        // ByteDance still logs the login.
        GardenChannelAttribution.start(activity, "", "", "1110000", "2220000");
        GardenChannelAttribution.configureTencent(false);
        GardenChannelAttribution.configureTencent(true);
        GardenChannelAttribution.track("LOGIN", "user-2", "{\"method\":\"douyin\"}");
        assertTrue(logged("GDTAction").isEmpty());
        assertEquals("login|douyin|true", logged("BDConvert").get(logged("BDConvert").size() - 1));
    }
}
