/*
 * Runs a single Alipay payment at a time for Unity and reports the outcome back through
 * UnitySendMessage as a JSON payload. pay checks the order string, records the request in static
 * state, arms a timeout and hands the blocking SDK call to a worker thread, which posts its result
 * back to finish. All shared state is read and changed on the main-looper handler, so pay, detach,
 * shutdown, the timeout and finish run one after another. detach and shutdown only drop the Unity
 * receiver, so a later finish still clears the busy flag but sends nothing.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

public final class AlipayPayment
{
    /**
     * validateOrder rejects any order whose decoded app_id differs from this value.
     */
    private static final String APP_ID = "YOUR_ALIPAY_APP_ID";
    private static final String TAG = "AlipayPayment";
    /**
     * 180000 ms is three minutes before the timeout reports a pending result.
     */
    private static final long PAYMENT_TIMEOUT_MS = 180000L;
    /**
     * Status codes sent to Unity in the "status" field of the result payload.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_CANCELED = 1;
    private static final int STATUS_PENDING = 2;
    private static final int STATUS_FAILED = 4;

    /**
     * Every state change is posted here, so the fields below need no locking as long as they are
     * touched only from main-looper callbacks.
     */
    private static final Handler s_Handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so isInProgress reads a current value from any thread; it is set in pay and cleared
     * only by finish.
     */
    private static volatile boolean s_InProgress;
    private static String s_Receiver;
    private static int s_RequestId;
    /**
     * Kept so detachReceiver can cancel the armed timeout when the request ends or is detached.
     */
    private static Runnable s_Timeout;

    private AlipayPayment()
    {
    }

    public static boolean isInProgress()
    {
        return s_InProgress;
    }

    /**
     * Returns at once; validation and dispatch happen later on the main looper, and the outcome
     * arrives only as an OnAlipayPaymentResult message.
     */
    public static void pay(
        final Activity activity,
        final String receiver,
        final int requestId,
        final String order)
    {
        s_Handler.post(() ->
        {
            Log.i(
                TAG,
                "[AlipayPayment][Native] Payment entry. RequestId: " +
                requestId + ", Busy: " +
                s_InProgress);

            // A busy or invalid call reports a failure without touching the running request's
            // state; with a null or empty receiver, sendResult drops that report.
            if (activity == null ||
                activity.isFinishing() ||
                activity.isDestroyed() ||
                receiver == null ||
                receiver.isEmpty() ||
                s_InProgress)
            {
                sendResult(receiver, requestId, STATUS_FAILED, -1);
                return;
            }

            try
            {
                validateOrder(order);
            }
            catch (final Exception exception)
            {
                Log.w(
                    TAG,
                    "[AlipayPayment][Native] Invalid payment order. RequestId: " +
                    requestId + ", Exception: " +
                    exception.getClass().getSimpleName());
                sendResult(receiver, requestId, STATUS_FAILED, -1);
                return;
            }

            // State is recorded before the timeout and worker thread exist, so their guards on
            // s_RequestId match this request.
            s_InProgress = true;
            s_Receiver = receiver;
            s_RequestId = requestId;
            // After the timeout Unity is told the result is pending; the request stays in progress.
            final Runnable timeout = () ->
            {
                // The requestId check keeps a timeout left from an earlier request from acting on
                // a newer one.
                if (s_InProgress && s_RequestId == requestId)
                {
                    Log.w(
                        TAG,
                        "[AlipayPayment][Native] Payment timed out; server verification required. RequestId: " +
                        requestId);
                    sendResult(s_Receiver, requestId, STATUS_PENDING, -1);
                    detachReceiver();
                }
            };
            s_Timeout = timeout;
            s_Handler.postDelayed(timeout, PAYMENT_TIMEOUT_MS);

            try
            {
                new Thread(
                    () -> executePayment(activity, requestId, order),
                    "GardenAlipayPayment").start();
            }
            catch (final Exception exception)
            {
                Log.w(
                    TAG,
                    "[AlipayPayment][Native] Payment dispatch failed. RequestId: " +
                    requestId + ", Exception: " +
                    exception.getClass().getSimpleName());
                // Cancels the timeout and releases the busy flag, because no worker will ever post
                // a result for this request.
                finish(requestId, STATUS_FAILED, -1);
            }
        });
    }

    /**
     * Only the matching in-progress request is affected; it stays busy until the SDK returns, but
     * its result is no longer sent.
     */
    public static void detach(final int requestId)
    {
        s_Handler.post(() ->
        {
            if (s_InProgress && s_RequestId == requestId)
            {
                Log.i(
                    TAG,
                    "[AlipayPayment][Native] Detach Unity payment receiver. RequestId: " +
                    requestId);
                detachReceiver();
            }
        });
    }

    /**
     * Drops the receiver for whatever request is running, with no requestId check.
     */
    public static void shutdown()
    {
        s_Handler.post(() ->
        {
            Log.i(
                TAG,
                "[AlipayPayment][Native] Shutdown. HasPendingRequest: " +
                s_InProgress);
            detachReceiver();
        });
    }

    /**
     * Runs on the worker thread because payV2 blocks until the SDK returns. The result goes back
     * to the main looper through finish instead of touching shared state here.
     */
    private static void executePayment(
        final Activity activity,
        final int requestId,
        final String order)
    {
        int status = STATUS_PENDING;
        int errorCode = -1;

        try
        {
            Log.i(
                TAG,
                "[AlipayPayment][Native] Calling SDK. RequestId: " +
                requestId);
            final PayTask task = new PayTask(activity);
            final Map<String, String> result = task.payV2(order, true);
            if (result != null && result.get("resultStatus") != null)
            {
                // If resultStatus is missing or not numeric, errorCode stays -1 and the status
                // stays pending. For example, "9000" gives success with errorCode 9000.
                errorCode = Integer.parseInt(result.get("resultStatus"));
            }

            // Any other result code stays pending and must be verified by the server.
            if (errorCode == 9000)
            {
                status = STATUS_SUCCESS;
            }
            else if (errorCode == 6001)
            {
                status = STATUS_CANCELED;
            }
            else if (errorCode == 4000)
            {
                status = STATUS_FAILED;
            }
        }
        catch (final Exception exception)
        {
            Log.w(
                TAG,
                "[AlipayPayment][Native] SDK call failed; server verification required. RequestId: " +
                requestId + ", Exception: " +
                exception.getClass().getSimpleName());
        }

        final int finalStatus = status;
        final int finalErrorCode = errorCode;
        s_Handler.post(() -> finish(requestId, finalStatus, finalErrorCode));
    }

    /**
     * Throws unless the order is an &-separated list of URL-encoded key=value pairs with exactly
     * one app_id equal to APP_ID, method "alipay.trade.app.pay" and a non-empty sign. Other keys
     * are ignored.
     */
    private static void validateOrder(final String order) throws Exception
    {
        if (order == null || order.isEmpty())
            throw new IllegalArgumentException("Alipay order is empty.");

        String appId = null;
        String method = null;
        String sign = null;
        // "a=1&&b=2" yields an empty pair whose indexOf is -1, so the order is rejected.
        for (final String pair : order.split("&"))
        {
            final int separator = pair.indexOf('=');
            // Rejects pairs without '=' (-1) and pairs with an empty key such as "=x" (0).
            if (separator <= 0)
                throw new IllegalArgumentException("Invalid Alipay order field.");

            final String key = URLDecoder.decode(
                pair.substring(0, separator),
                "UTF-8");
            final String value = URLDecoder.decode(
                pair.substring(separator + 1),
                "UTF-8");
            if ("app_id".equals(key))
            {
                if (appId != null)
                    throw new IllegalArgumentException("Duplicate Alipay app ID.");
                appId = value;
            }
            else if ("method".equals(key))
            {
                if (method != null)
                    throw new IllegalArgumentException("Duplicate Alipay method.");
                method = value;
            }
            else if ("sign".equals(key))
            {
                if (sign != null)
                    throw new IllegalArgumentException("Duplicate Alipay signature.");
                sign = value;
            }
        }

        if (!APP_ID.equals(appId) ||
            !"alipay.trade.app.pay".equals(method) ||
            sign == null ||
            sign.isEmpty())
        {
            throw new IllegalArgumentException("Invalid Alipay payment request.");
        }
    }

    private static void finish(
        final int requestId,
        final int status,
        final int errorCode)
    {
        // Drops results for a request that has already finished or been replaced.
        if (!s_InProgress || s_RequestId != requestId)
            return;

        // Read before detachReceiver clears it. After a timeout or detach this is null, so the
        // busy flag is still released but no message is sent.
        final String receiver = s_Receiver;
        detachReceiver();
        s_RequestId = 0;
        s_InProgress = false;

        Log.i(
            TAG,
            "[AlipayPayment][Native] SDK completed. RequestId: " +
            requestId + ", Status: " +
            status + ", ErrorCode: " +
            errorCode);
        sendResult(receiver, requestId, status, errorCode);
    }

    /**
     * Cancels the pending timeout and forgets the receiver but leaves s_InProgress and s_RequestId
     * as they are.
     */
    private static void detachReceiver()
    {
        if (s_Timeout != null)
            s_Handler.removeCallbacks(s_Timeout);
        s_Timeout = null;
        s_Receiver = null;
    }

    private static void sendResult(
        final String receiver,
        final int requestId,
        final int status,
        final int errorCode)
    {
        // A null or empty receiver means no Unity object is listening, so the result is dropped.
        if (receiver == null || receiver.isEmpty())
            return;

        try
        {
            final JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);
            payload.put("status", status);
            payload.put("errorCode", errorCode);
            Log.i(
                TAG,
                "[AlipayPayment][Native] Sending Unity callback. RequestId: " +
                requestId + ", Status: " +
                status + ", ErrorCode: " +
                errorCode);
            // Unity gets a JSON payload such as {"requestId":7,"status":0,"errorCode":9000}.
            UnityPlayer.UnitySendMessage(
                receiver,
                "OnAlipayPaymentResult",
                payload.toString());
        }
        catch (final Exception exception)
        {
            Log.w(
                TAG,
                "[AlipayPayment][Native] Callback failed. RequestId: " +
                requestId + ", Exception: " +
                exception.getClass().getSimpleName());
        }
    }
    /**
     * Reports availability from a non-null context alone, with no check on the SDK or installed
     * apps.
     */
    public static boolean isAvailable(final Context context)
{
    return context != null;
}
}
