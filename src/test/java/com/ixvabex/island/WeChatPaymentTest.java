/*
 * Runs WeChatPayment end to end under Robolectric: pay() must start an Intent to com.tencent.mm,
 * and WeChat's answer is played by bundling a PayResp into WXPayEntryActivity's extras. Results
 * reach Unity as JSON with the caller's requestId, a status and WeChat's errCode, and are read
 * back through UnityMessages. Across the tests, status 0 means paid, 1 canceled, 2 timed out or
 * uncorrelated, 4 refused and 5 WeChat missing.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ixvabex.island.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatPaymentTest {
    /**
     * Passed to ShareTest.install for the fake com.tencent.mm; the last test shows that the lower
     * 0x21000000 makes pay refuse.
     */
    private static final int SUPPORTED_API = 0x28000000;
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void shutdown() {
        // WeChatPayment is driven through static methods, so its state, such as a pending request,
        // is ended here and the looper drained before the next test.
        WeChatPayment.shutdown();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only appid varies; prepayid is the value that the sent Intent and a matching answer must
     * carry.
     */
    static String order(String appId) throws Exception {
        return new JSONObject().put("appid", appId).put("partnerid", "1900000109").put("prepayid", "wx201410272009395522657a690389285100")
            .put("package", "Sign=WXPay").put("noncestr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS").put("timestamp", "1412000000")
            .put("sign", "C380BEC2BFD727A4B6845133519F3AD6").toString();
    }

    private static Intent sentToWeChat() {
        // Idles first so a start posted to the main looper has happened; getNextStartedActivity
        // gives null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void weChatAnswers(int errCode, String transaction, String extData, String prepayId) {
        PayResp response = new PayResp();
        response.errCode = errCode;
        response.transaction = transaction;
        response.extData = extData;
        response.prepayId = prepayId;
        Bundle extras = new Bundle();
        response.toBundle(extras);
        // toBundle writes the answer as the extras WXPayEntryActivity receives, and the entry
        // activity must finish itself once it has passed the answer on.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtras(extras)).setup().get().isFinishing());
    }

    private static String result() {
        return UnityMessages.last("PayReceiver|OnWeChatPaymentResult");
    }

    @Test
    public void paysThroughWeChatAndReportsSuccess() throws Exception {
        ShareTest.install("com.tencent.mm", true, SUPPORTED_API);
        assertTrue(WeChatPayment.isAvailable(activity));
        WeChatPayment.pay(activity, "PayReceiver", 7, order("YOUR_WECHAT_APP_ID"));
        Intent sent = sentToWeChat();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("wx201410272009395522657a690389285100", sent.getStringExtra("_wxapi_payreq_prepayid"));
        String transaction = sent.getStringExtra("_wxapi_basereq_transaction");
        // pay sends its transaction id as extdata too, so a matching answer echoes it in both
        // fields.
        assertEquals(transaction, sent.getStringExtra("_wxapi_payreq_extdata"));
        weChatAnswers(0, transaction, transaction, "wx201410272009395522657a690389285100");
        assertEquals("{\"requestId\":7,\"status\":0,\"errorCode\":0}", result());
        assertFalse(WeChatPayment.hasPendingRequest());
    }

    @Test
    public void dropsMismatchedAnswerThenTimesOutAsPending() throws Exception {
        ShareTest.install("com.tencent.mm", true, SUPPORTED_API);
        WeChatPayment.pay(activity, "PayReceiver", 8, order("YOUR_WECHAT_APP_ID"));
        String transaction = sentToWeChat().getStringExtra("_wxapi_basereq_transaction");
        // The transaction matches, but extData is null and prepayId differs from the order's, so
        // no result is sent and request 8 stays pending.
        weChatAnswers(0, transaction, null, "another-prepay-id");
        assertNull(result());
        // With 8 still pending, request 9 is refused at once with status 4, errorCode -1.
        WeChatPayment.pay(activity, "PayReceiver", 9, order("YOUR_WECHAT_APP_ID"));
        assertEquals("{\"requestId\":9,\"status\":4,\"errorCode\":-1}", result());
        // Three minutes of looper time pass request 8's deadline, which reports it as status 2
        // with errorCode -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("{\"requestId\":8,\"status\":2,\"errorCode\":-1}", result());
    }

    @Test
    public void reportsCancelAndUncorrelatedAnswers() throws Exception {
        ShareTest.install("com.tencent.mm", true, SUPPORTED_API);
        WeChatPayment.pay(activity, "PayReceiver", 10, order("YOUR_WECHAT_APP_ID"));
        String transaction = sentToWeChat().getStringExtra("_wxapi_basereq_transaction");
        // errCode -2 becomes status 1 and is passed through as errorCode.
        weChatAnswers(-2, transaction, null, null);
        assertEquals("{\"requestId\":10,\"status\":1,\"errorCode\":-2}", result());
        WeChatPayment.pay(activity, "PayReceiver", 11, order("YOUR_WECHAT_APP_ID"));
        sentToWeChat();
        // An answer with no transaction, extData or prepayId still settles request 11, as status 2
        // with WeChat's errCode 0.
        weChatAnswers(0, null, null, null);
        assertEquals("{\"requestId\":11,\"status\":2,\"errorCode\":0}", result());
        WeChatPayment.pay(activity, "PayReceiver", 12, order("YOUR_WECHAT_APP_ID"));
        sentToWeChat();
        // cancel clears the pending request without sending Unity a result, so the last result
        // stays request 11's.
        WeChatPayment.cancel(12);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WeChatPayment.hasPendingRequest());
        assertEquals("{\"requestId\":11,\"status\":2,\"errorCode\":0}", result());
    }

    @Test
    public void refusesInvalidOrderOldWeChatAndMissingWeChat() throws Exception {
        // No WeChat is installed yet, so the request is refused with status 5, errorCode -5.
        WeChatPayment.pay(activity, "PayReceiver", 13, order("YOUR_WECHAT_APP_ID"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"requestId\":13,\"status\":5,\"errorCode\":-5}", result());
        assertFalse(WeChatPayment.isAvailable(activity));
        ShareTest.install("com.tencent.mm", true, SUPPORTED_API);
        // An appid other than YOUR_WECHAT_APP_ID is refused with status 4, errorCode -1.
        WeChatPayment.pay(activity, "PayReceiver", 14, order("wx-other-app"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"requestId\":14,\"status\":4,\"errorCode\":-1}", result());
        // After reinstalling with a lower API value, nothing is started and the result is status
        // 4, errorCode -5.
        ShareTest.install("com.tencent.mm", true, 0x21000000);
        WeChatPayment.pay(activity, "PayReceiver", 15, order("YOUR_WECHAT_APP_ID"));
        assertNull(sentToWeChat());
        assertEquals("{\"requestId\":15,\"status\":4,\"errorCode\":-5}", result());
    }
}
