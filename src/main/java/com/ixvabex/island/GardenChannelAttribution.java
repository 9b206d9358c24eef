/*
 * Bridges game events to two ad conversion SDKs, Bytedance's BDConvert and Tencent's GDTAction,
 * queuing work until each is ready. Every state change runs in tasks on the main-looper handler.
 * Events from track wait in s_PendingEvents until start runs; start initializes Bytedance, queues
 * Tencent startup behind configureTencent, then replays those events. Each event is split per SDK:
 * the Bytedance part waits until the init callback reports success or failure, and the Tencent
 * part waits until configureTencent allows or denies reporting. A null pending list means that
 * gate is resolved, after which work runs at once or is dropped.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.qq.gdt.action.GDTAction;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Garden 巨量引擎与腾讯广告转化上报桥接。
 * Garden Bytedance and Tencent ad conversion reporting bridge.
 */
public final class GardenChannelAttribution
{
    private static final String TAG = "ChannelAttribution";

    /**
     * Single main-looper handler; every public method posts its work here, so the flags and lists
     * below are touched only from that thread.
     */
    private static final Handler s_Handler = new Handler(Looper.getMainLooper());
    /**
     * Events tracked before start; start replays them in arrival order, and nothing is added
     * afterwards because s_Started stays true.
     */
    private static final ArrayList<Runnable> s_PendingEvents = new ArrayList<>();
    /**
     * Bytedance work waiting for init; set to null once init succeeds or fails, so only the first
     * completion is applied.
     */
    private static ArrayList<Runnable> s_PendingByteDanceEvents = new ArrayList<>();
    /**
     * Tencent work waiting for configureTencent; set to null when that first call arrives.
     */
    private static ArrayList<Runnable> s_PendingTencentEvents = new ArrayList<>();
    private static boolean s_Started;
    private static boolean s_ByteDanceReady;
    /**
     * s_TencentAllowed decides whether Tencent work runs at all; s_TencentReady is set only when
     * GDTAction initialized without throwing.
     */
    private static boolean s_TencentAllowed;
    private static boolean s_TencentReady;

    private GardenChannelAttribution()
    {
    }

    /**
     * Takes effect once per process; an unusable activity returns without setting s_Started, so a
     * later call can still start.
     */
    public static void start(
        final Activity activity, final String oaid, final String androidId,
        final String tencentAppId, final String tencentActionSetId)
    {
        s_Handler.post(() ->
        {
            if(s_Started)
            {
                return;
            }
            if(activity == null || activity.isFinishing() || activity.isDestroyed())
            {
                Log.w(TAG, "[Android] Initialization skipped: activity unavailable.");
                return;
            }
            s_Started = true;
            startByteDance(activity, oaid, androidId);
            // Tencent initialization waits until reporting is allowed.
            // 腾讯广告在确认允许上报后才初始化。
            runTencentWhenAllowed(() -> startTencent(activity, tencentAppId, tencentActionSetId));
            // Replaying queued events after both SDK starts puts each event's Tencent part behind
            // startTencent in the Tencent queue, so initialization runs before the first
            // logAction.
            for(final Runnable event : s_PendingEvents)
            {
                event.run();
            }
            s_PendingEvents.clear();
        });
    }

    /**
     * Parameters are parsed on the caller's thread; invalid JSON drops the event with a log line
     * and nothing is queued.
     */
    public static void track(
        final String eventName, final String tencentEventId, final String parameters)
    {
        final JSONObject properties;
        try
        {
            properties = new JSONObject(parameters);
        }
        catch(Exception exception)
        {
            Log.w(TAG, "[Android] Event parameters invalid. "
                + "Event: " + eventName + ", Exception: " + exception.getClass().getSimpleName());
            return;
        }
        s_Handler.post(() ->
        {
            // The event is either deferred until start or run now; each SDK part then applies its
            // own readiness gate.
            final Runnable event = () ->
            {
                trackByteDance(eventName, properties);
                runTencentWhenAllowed(() -> trackTencent(eventName, tencentEventId, properties));
            };
            if(!s_Started)
            {
                s_PendingEvents.add(event);
                return;
            }
            event.run();
        });
    }

    private static void startByteDance(
        final Activity activity, final String oaid, final String androidId)
    {
        try
        {
            final BDConvertConfig config = new BDConvertConfig();
            // The SDK sends its own launch event; business events are added separately by
            // trackByteDance.
            config.setAutoSendLaunchEvent(true);
            config.setEnableLog(false);
            config.setPlaySessionEnable(true);
            config.setEnableOAID(true);
            // Supply both identifiers to the Bytedance SDK directly.
            // 直接为巨量 SDK 提供两项标识。
            config.setCustomOaidCallback(() -> oaid == null ? "" : oaid);
            config.setCustomAndroidIDCallback(() -> androidId == null ? "" : androidId);
            // Init success or failure, whichever the SDK reports, resolves the Bytedance queue;
            // send results and other errors are only logged.
            config.setLifecycleCallback(new BDConvertLifecycleCallback()
            {
                @Override
                public void onInitSuccess()
                {
                    Log.i(TAG, "[ByteDance] Initialization completed.");
                    completeByteDanceInitialization(true);
                }

                @Override
                public void onEventSendSuccess(final String event, final String response)
                {
                    Log.i(TAG, "[ByteDance] Event sent. Event: " + event);
                }

                @Override
                public void onEventSendFailure(
                    final String event, final int statusCode, final String response,
                    final Throwable exception)
                {
                    Log.w(TAG, "[ByteDance] Event failed. Event: " + event + ", Code: " + statusCode
                        + ", Exception: "
                        + (exception == null ? "" : exception.getClass().getSimpleName()));
                }

                @Override
                public void onInitFailure(final int errorCode, final Throwable exception)
                {
                    Log.w(TAG, "[ByteDance] Initialization failed. Code: " + errorCode
                        + ", Exception: " + (exception == null ? "" : exception.getClass().getSimpleName()));
                    completeByteDanceInitialization(false);
                }

                @Override
                public void onOtherError(final int errorCode, final Throwable exception)
                {
                    Log.w(TAG, "[ByteDance] SDK error. Code: " + errorCode
                        + ", Exception: " + (exception == null ? "" : exception.getClass().getSimpleName()));
                }
            });
            Log.i(TAG, "[ByteDance] Initialization started. "
                + "HasOaid: " + !TextUtils.isEmpty(oaid)
                + ", HasAndroidId: " + !TextUtils.isEmpty(androidId));
            BDConvert.INSTANCE.init(activity.getApplicationContext(), config, activity);
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[ByteDance] Initialization failed. "
                + "Exception: " + exception.getClass().getSimpleName());
            // A throw from configuration or init counts as failure, so queued Bytedance events are
            // discarded instead of waiting indefinitely.
            completeByteDanceInitialization(false);
        }
    }

    private static void completeByteDanceInitialization(final boolean ready)
    {
        // Flush queued Bytedance events on success, drop them on failure.
        // 初始化成功时补发排队的巨量事件，失败时丢弃。
        s_Handler.post(() ->
        {
            // A null list means an earlier completion already ran, so a second report is ignored.
            if(s_PendingByteDanceEvents == null)
            {
                return;
            }
            // ready is recorded before the replay so the replayed trackByteDance calls pass the
            // ready check instead of re-queuing themselves.
            s_ByteDanceReady = ready;
            if(ready)
            {
                for(final Runnable event : s_PendingByteDanceEvents)
                {
                    event.run();
                }
            }
            s_PendingByteDanceEvents.clear();
            s_PendingByteDanceEvents = null;
        });
    }

    /**
     * Only the first call takes effect. Allowed runs all queued Tencent work, including
     * startTencent, in order; disallowed drops it and makes later Tencent work a no-op.
     */
    public static void configureTencent(final boolean allowed)
    {
        s_Handler.post(() ->
        {
            if(s_PendingTencentEvents == null)
            {
                return;
            }
            // The list is detached before it runs, so runTencentWhenAllowed, called from replayed
            // work, sees the gate as resolved and runs directly.
            final ArrayList<Runnable> events = s_PendingTencentEvents;
            s_PendingTencentEvents = null;
            s_TencentAllowed = allowed;
            if(!allowed)
            {
                Log.i(TAG, "[Tencent] Reporting disabled by device list.");
                return;
            }
            for(final Runnable event : events)
            {
                event.run();
            }
        });
    }

    /**
     * Called only from handler tasks; before configureTencent it queues, afterwards it runs the
     * event only if reporting was allowed.
     */
    private static void runTencentWhenAllowed(final Runnable event)
    {
        if(s_PendingTencentEvents != null)
        {
            s_PendingTencentEvents.add(event);
            return;
        }
        if(s_TencentAllowed)
        {
            event.run();
        }
    }

    private static void startTencent(
        final Activity activity, final String appId, final String actionSetId)
    {
        // Missing ids leave s_TencentReady false, so trackTencent skips every Tencent business
        // event.
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(actionSetId))
        {
            Log.w(TAG, "[Tencent] Initialization skipped: action set configuration missing.");
            return;
        }
        try
        {
            Log.i(TAG, "[Tencent] Initialization started.");
            GDTAction.setAutoStartEnable(true);
            GDTAction.init(activity.getApplicationContext(), appId, actionSetId);
            GDTAction.start();
            // Set only after all three GDTAction calls return without throwing.
            s_TencentReady = true;
            Log.i(TAG, "[Tencent] Initialization call completed. "
                + "Automatic startup reporting requested.");
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[Tencent] Initialization failed. "
                + "Exception: " + exception.getClass().getSimpleName());
        }
    }

    private static void trackByteDance(final String eventName, final JSONObject properties)
    {
        // Before init resolves, the call re-queues itself; after a failed init the list is null
        // and the event is dropped.
        if(!s_ByteDanceReady)
        {
            if(s_PendingByteDanceEvents != null)
            {
                s_PendingByteDanceEvents.add(() -> trackByteDance(eventName, properties));
            }
            return;
        }
        try
        {
            // Only REGISTER, LOGIN and PURCHASE are sent to Bytedance; other names return without
            // logging. A missing key makes getString throw, and the event is logged as failed.
            switch(eventName)
            {
                case "REGISTER":
                {
                    ConvertReportHelper.onEventRegister(properties.getString("method"), true);
                    break;
                }
                case "LOGIN":
                {
                    ConvertReportHelper.onLoginEvent(properties.getString("method"), true);
                    break;
                }
                case "PURCHASE":
                {
                    final JSONObject purchase = new JSONObject();
                    purchase.put("payment_channel", properties.getString("payment_channel"));
                    purchase.put("currency", properties.getString("currency"));
                    purchase.put("is_success", "yes");
                    // Garden amounts use minor currency units; Bytedance expects major units.
                    // Garden 金额使用币种最小单位，巨量收入字段使用币种主单位。
                    purchase.put("currency_amount", properties.getLong("amount") / 100.0);
                    // With amount 1999 the purchase reports currency_amount 19.99, while the
                    // Tencent branch sends 1999 unchanged.
                    ConvertReportHelper.onEventV3("purchase", purchase);
                    break;
                }
                default:
                {
                    return;
                }
            }
            Log.i(TAG, "[ByteDance] Business event queued. Event: " + eventName);
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[ByteDance] Business event failed. "
                + "Event: " + eventName + ", Exception: " + exception.getClass().getSimpleName());
        }
    }

    private static void trackTencent(
        final String eventName, final String eventId, final JSONObject properties)
    {
        if(!s_TencentReady)
        {
            return;
        }
        try
        {
            final JSONObject data = new JSONObject();
            // Tencent accepts more names than Bytedance: TUTORIAL_FINISH sends an empty data
            // object and VIEW_CONTENT needs three content keys; unknown names return before any
            // SDK call.
            switch(eventName)
            {
                case "REGISTER":
                {
                    data.put("method", properties.getString("method"));
                    data.put("is_success", true);
                    break;
                }
                case "LOGIN":
                {
                    data.put("method", properties.getString("method"));
                    data.put("is_success", true);
                    break;
                }
                case "TUTORIAL_FINISH":
                {
                    break;
                }
                case "VIEW_CONTENT":
                {
                    data.put("content_type", properties.getString("content_type"));
                    data.put("content_id", properties.getString("content_id"));
                    data.put("content_name", properties.getString("content_name"));
                    break;
                }
                case "PURCHASE":
                {
                    // The Tencent value keeps the amount in minor units, unlike the Bytedance
                    // purchase.
                    data.put("value", properties.getLong("amount"));
                    data.put("real_currency_type", properties.getString("currency"));
                    data.put("payment_channel", properties.getString("payment_channel"));
                    data.put("is_success", true);
                    break;
                }
                default:
                {
                    return;
                }
            }
            // Attach the given user id to the reported event.
            // 为上报事件设置用户唯一 ID。
            GDTAction.setUserUniqueId(eventId == null ? "" : eventId);
            // The unique id is set before every logAction, so each event carries the id passed
            // with it; a null id becomes an empty string.
            GDTAction.logAction(eventName, data);
            Log.i(TAG, "[Tencent] Business event queued. Event: " + eventName);
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[Tencent] Business event failed. "
                + "Event: " + eventName + ", Exception: " + exception.getClass().getSimpleName());
        }
    }
}
