/*
 * Bridges a Unity game to the WeChat Open SDK payment call, keeping at most one payment in flight
 * and reporting its outcome to a named Unity object as a JSON message. pay validates and submits a
 * request on the main looper and records a receiver, request id, random transaction id and prepay
 * id in static fields. onResponse, reached through handleIntent, matches the SDK's reply against
 * those fields, while a three-minute timer reports an unanswered payment as pending. Each finished
 * request goes through finish, which clears the shared state and cancels the timer before sending
 * the result; cancel and shutdown clear the state without any callback.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import org.json.JSONObject;

public final class WeChatPayment {
    private static final String TAG = "WeChatPayment";
    /**
     * Status values sent in the Unity callback's status field; PENDING means the outcome is
     * unknown and must be checked by the server, as the timeout and uncorrelated-reply log lines
     * state.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_CANCELED = 1;
    private static final int STATUS_PENDING = 2;
    private static final int STATUS_FAILED = 4;
    private static final int STATUS_NOT_INSTALLED = 5;
    /**
     * 3 × 60 × 1000 = 180000 ms before an unanswered payment is reported as pending.
     */
    private static final long PAYMENT_TIMEOUT_MS = 3L * 60L * 1000L;
    /**
     * Main-looper handler; pay, cancel and shutdown post their work here so they change the static
     * request state below from one thread, and the timeout also runs here.
     */
    private static final Handler s_Handler = new Handler(Looper.getMainLooper());
    private static IWXAPI s_Api;
    private static String s_Receiver;
    /**
     * Non-null exactly while a payment is in flight; hasPendingRequest tests only this field.
     */
    private static String s_Transaction;
    private static String s_PrepayId;
    private static int s_RequestId;
    private static Runnable s_Timeout;

    private WeChatPayment() {}

    /**
     * Uses a throwaway API instance so the check never touches s_Api; detach in finally releases
     * it on every path, including when the version check throws.
     */
    public static boolean isAvailable(Context context) {
        if (!WeChatLogin.isAvailable(context)) return false;
        IWXAPI api = null;
        try {
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WeChatLogin.getAppId(context), true);
            return api.getWXAppSupportAPI() >= 0x22000001;
        } catch (Exception ex) {
            Log.w(TAG, "[WeChatPayment][Native] Availability check failed. Exception: " + ex.getClass().getSimpleName());
            return false;
        } finally {
            if (api != null) api.detach();
        }
    }

    /**
     * Returns at once and the work runs later on the main looper; the caller learns the outcome
     * only through the Unity callback, rejected requests included, unless receiver is null or
     * empty, in which case nothing is reported.
     */
    public static void pay(Activity activity, String receiver, int requestId, String jsonRequest) {
        s_Handler.post(() -> {
            Log.i(TAG, "[WeChatPayment][Native] Payment entry. RequestId: " + requestId + ", Busy: " + hasPendingRequest());
            // A second payment while one is pending is rejected rather than queued, and the first
            // keeps running.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || receiver == null || receiver.isEmpty() || hasPendingRequest()) {
                sendResult(receiver, requestId, STATUS_FAILED, -1);
                return;
            }
            if (!WeChatLogin.isInstalled(activity)) {
                sendResult(receiver, requestId, STATUS_NOT_INSTALLED, BaseResp.ErrCode.ERR_UNSUPPORT);
                return;
            }
            // Records whether the request may already have reached WeChat; the catch block uses it
            // to choose pending over failed.
            boolean submitted = false;
            try {
                // Parsing runs before any state is recorded, so malformed JSON or a mismatched app
                // id throws into the catch below and yields status 4 with error -1.
                PayReq request = parseRequest(jsonRequest, WeChatLogin.getAppId(activity));
                if (!initialize(activity) || s_Api.getWXAppSupportAPI() < 0x22000001) {
                    sendResult(receiver, requestId, STATUS_FAILED, BaseResp.ErrCode.ERR_UNSUPPORT);
                    return;
                }
                s_Receiver = receiver;
                s_RequestId = requestId;
                s_PrepayId = request.prepayId;
                // A fresh random id is written to both transaction and extData so the reply can be
                // correlated through either field.
                s_Transaction = UUID.randomUUID().toString();
                request.transaction = s_Transaction;
                request.extData = s_Transaction;
                final String transaction = s_Transaction;
                // The timer captures its own requestId and transaction; if that request has
                // already finished or been replaced, isCurrentRequest is false and it does
                // nothing.
                s_Timeout = () -> {
                    if (!isCurrentRequest(requestId, transaction)) return;
                    Log.w(TAG, "[WeChatPayment][Native] Payment timed out; server verification required. RequestId: " + requestId);
                    finish(STATUS_PENDING, -1);
                };
                s_Handler.postDelayed(s_Timeout, PAYMENT_TIMEOUT_MS);
                submitted = true;
                boolean sent = s_Api.sendReq(request);
                Log.i(TAG, "[WeChatPayment][Native] Payment submitted. RequestId: " + requestId + ", Sent: " + sent);
                // A false return means the SDK did not dispatch the request; error -3 sets this
                // apart from the -1 used on the other failure paths.
                if (!sent && isCurrentRequest(requestId, transaction)) finish(STATUS_FAILED, -3);
            } catch (Exception ex) {
                Log.w(TAG, "[WeChatPayment][Native] Payment request failed. RequestId: " + requestId
                    + ", Exception: " + ex.getClass().getSimpleName());
                // State belonging to this call exists only if the exception came after it was
                // recorded; otherwise the result is sent directly with nothing to clear.
                if (hasPendingRequest() && s_RequestId == requestId)
                    finish(submitted ? STATUS_PENDING : STATUS_FAILED, -1);
                else sendResult(receiver, requestId, STATUS_FAILED, -1);
            }
        });
    }

    /** Clears the local pending request only. */
    public static void cancel(int requestId) {
        // Sends no Unity callback; a later WeChat reply is then ignored because onResponse
        // requires a pending request.
        s_Handler.post(() -> {
            if (hasPendingRequest() && s_RequestId == requestId) {
                Log.i(TAG, "[WeChatPayment][Native] Clear pending payment. RequestId: " + requestId);
                clearRequest();
            }
        });
    }

    /**
     * Any pending payment is dropped without a callback; the next pay call registers the SDK again
     * through initialize.
     */
    public static void shutdown() {
        s_Handler.post(() -> {
            Log.i(TAG, "[WeChatPayment][Native] Shutdown. HasPendingRequest: " + hasPendingRequest());
            clearRequest();
            if (s_Api != null) {
                s_Api.detach();
                s_Api = null;
            }
        });
    }

    static boolean hasPendingRequest() {
        return s_Transaction != null;
    }

    /**
     * Returns false without touching the intent when no payment is pending, leaving it to other
     * handlers.
     */
    static boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (!hasPendingRequest() || s_Api == null || intent == null) return false;
        try {
            return s_Api.handleIntent(intent, handler);
        } catch (Exception ex) {
            Log.w(TAG, "[WeChatPayment][Native] Callback dispatch failed. Exception: "
                + ex.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Reports a payment response to Unity when every correlation field it
     * carries matches the pending request.
     */
    static void onResponse(BaseResp response) {
        // Non-payment responses and replies arriving after finish, cancel or timeout are ignored.
        if (!(response instanceof PayResp) || !hasPendingRequest()) return;
        PayResp payResponse = (PayResp) response;
        boolean hasTransaction = payResponse.transaction != null && !payResponse.transaction.isEmpty();
        boolean hasExtData = payResponse.extData != null && !payResponse.extData.isEmpty();
        boolean hasPrepayId = payResponse.prepayId != null && !payResponse.prepayId.isEmpty();
        // A reply carrying none of the three ids cannot be matched, so it ends the request as
        // pending with the SDK's error code instead of trusting that code.
        if (!hasTransaction && !hasExtData && !hasPrepayId) {
            Log.w(TAG, "[WeChatPayment][Native] Payment response has no correlation; server verification required. RequestId: "
                + s_RequestId);
            finish(STATUS_PENDING, payResponse.errCode);
            return;
        }
        // Each id that is present must equal the stored value and absent ones are skipped; for
        // example, transaction equal, extData empty and prepayId different gives false.
        boolean matches = !(hasTransaction && !s_Transaction.equals(payResponse.transaction)
            || hasExtData && !s_Transaction.equals(payResponse.extData)
            || hasPrepayId && !s_PrepayId.equals(payResponse.prepayId));
        Log.i(TAG, "[WeChatPayment][Native] Payment response. RequestId: " + s_RequestId
            + ", ErrorCode: " + payResponse.errCode + ", Matches: " + matches);
        // A mismatched reply leaves the request pending, so the timer or a matching reply still
        // ends it.
        if (!matches) return;
        // Only ERR_OK maps to success and ERR_USER_CANCEL to canceled; every other code is
        // reported as failed.
        int status = payResponse.errCode == BaseResp.ErrCode.ERR_OK ? STATUS_SUCCESS
            : payResponse.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? STATUS_CANCELED : STATUS_FAILED;
        finish(status, payResponse.errCode);
    }

    /**
     * getString throws when a key is missing, so all seven fields are required.
     */
    private static PayReq parseRequest(String json, String applicationId) throws Exception {
        JSONObject data = new JSONObject(json);
        PayReq request = new PayReq();
        request.appId = data.getString("appid");
        request.partnerId = data.getString("partnerid");
        request.prepayId = data.getString("prepayid");
        request.packageValue = data.getString("package");
        request.nonceStr = data.getString("noncestr");
        request.timeStamp = data.getString("timestamp");
        request.sign = data.getString("sign");
        // For example, timestamp "0" passes the digit pattern but fails the positive check, and a
        // digit string too long for a long makes parseLong throw; both end as status 4 in pay.
        if (applicationId.isEmpty() || !applicationId.equals(request.appId)
            || !"Sign=WXPay".equals(request.packageValue)
            || !request.timeStamp.matches("[0-9]+") || Long.parseLong(request.timeStamp) <= 0L
            || !request.checkArgs())
            throw new IllegalArgumentException("Invalid WeChat payment request.");
        return request;
    }

    /**
     * Creates and registers the shared API once and reuses s_Api afterwards; on registration
     * failure the instance is detached and not kept, so the next call tries again.
     */
    private static boolean initialize(Context context) {
        if (s_Api != null) return true;
        String appId = WeChatLogin.getAppId(context);
        if (appId.isEmpty()) return false;
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        if (!api.registerApp(appId)) {
            api.detach();
            Log.w(TAG, "[WeChatPayment][Native] SDK registration failed.");
            return false;
        }
        s_Api = api;
        Log.i(TAG, "[WeChatPayment][Native] SDK registered.");
        return true;
    }

    /**
     * Both id and transaction must match, so a stale timer or send result from an earlier request
     * with the same request id cannot finish a newer one.
     */
    private static boolean isCurrentRequest(int requestId, String transaction) {
        return hasPendingRequest() && s_RequestId == requestId && s_Transaction.equals(transaction);
    }

    /**
     * Receiver and id are copied before clearRequest resets them; in the other order the result
     * would go to a null receiver and be dropped.
     */
    private static void finish(int status, int errorCode) {
        String receiver = s_Receiver;
        int requestId = s_RequestId;
        clearRequest();
        sendResult(receiver, requestId, status, errorCode);
    }

    private static void clearRequest() {
        // Removing the callback keeps a finished request's timer from firing later.
        if (s_Timeout != null) s_Handler.removeCallbacks(s_Timeout);
        s_Timeout = null;
        s_Receiver = null;
        s_Transaction = null;
        s_PrepayId = null;
        s_RequestId = 0;
    }

    /**
     * A null or empty receiver leaves no one to notify, so the result is dropped; failures while
     * sending are logged, not rethrown.
     */
    private static void sendResult(String receiver, int requestId, int status, int errorCode) {
        if (receiver == null || receiver.isEmpty()) return;
        try {
            JSONObject result = new JSONObject();
            result.put("requestId", requestId);
            result.put("status", status);
            result.put("errorCode", errorCode);
            Log.i(TAG, "[WeChatPayment][Native] Sending Unity callback. RequestId: " + requestId
                + ", Status: " + status + ", ErrorCode: " + errorCode);
            UnityPlayer.UnitySendMessage(receiver, "OnWeChatPaymentResult", result.toString());
        } catch (Exception ex) {
            Log.w(TAG, "[WeChatPayment][Native] Callback failed. RequestId: " + requestId
                + ", Exception: " + ex.getClass().getSimpleName());
        }
    }
}
