/*
 * Drives AlipayPayment inside a Robolectric MainActivity, with PayTask's answer set through
 * setResultStatus. Results are read back as recorded for PayReceiver's OnAlipayPaymentResult. The
 * tests cover the mapping from Alipay codes to reported statuses, refusal of malformed orders
 * before any payment starts, and the one-payment-at-a-time rule with a detached receiver.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPaymentTest {
    private static final String ORDER = "app_id=YOUR_ALIPAY_APP_ID&biz_content=%7B%22out_trade_no%22%3A%2270501111111S001111119%22%7D"
        + "&method=alipay.trade.app.pay&sign=ERITJKEIJKJHKKKKKKKHJEREEEEEEEEEEE";
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        // Restores the 6001 answer after each test so a status set in one test cannot leak into
        // the next; the first payment in paysAndReportsWhatAlipayAnswered expects 6001.
        PayTask.setResultStatus("6001");
    }

    /** Runs the main looper until the payment thread has handed its result back. */
    private static void awaitPayment() throws InterruptedException {
        // 500 rounds of 10 ms cap the wait near five seconds. A timeout returns quietly, and the
        // next assertion fails instead.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!AlipayPayment.isInProgress()) return;
            Thread.sleep(10);
        }
    }

    private static String result() {
        return UnityMessages.last("PayReceiver|OnAlipayPaymentResult");
    }

    @Test
    public void paysAndReportsWhatAlipayAnswered() throws Exception {
        assertTrue(AlipayPayment.isAvailable(activity));
        AlipayPayment.pay(activity, "PayReceiver", 7, ORDER);
        awaitPayment();
        // Worked mapping: Alipay 6001 gives status 1, 9000 gives 0 and 4000 gives 4, and each
        // echoes the raw code as errorCode.
        assertEquals("{\"requestId\":7,\"status\":1,\"errorCode\":6001}", result());
        PayTask.setResultStatus("9000");
        AlipayPayment.pay(activity, "PayReceiver", 8, ORDER);
        awaitPayment();
        assertEquals("{\"requestId\":8,\"status\":0,\"errorCode\":9000}", result());
        PayTask.setResultStatus("4000");
        AlipayPayment.pay(activity, "PayReceiver", 9, ORDER);
        awaitPayment();
        assertEquals("{\"requestId\":9,\"status\":4,\"errorCode\":4000}", result());
    }

    @Test
    public void refusesInvalidOrders() throws Exception {
        // Each variant breaks one rule: empty text, another app id, a repeated sign key, an empty
        // sign value, an empty pair from a double ampersand, another method, and a bad percent
        // escape.
        String[] invalid = {"", ORDER.replace("YOUR_ALIPAY_APP_ID", "other"), ORDER + "&sign=x", ORDER.replace("sign=ERIT", "sign=&x=ERIT"),
            ORDER.replace("&method", "&&method"), ORDER.replace("alipay.trade.app.pay", "alipay.trade.query"), ORDER + "&x=%zz"};
        for (String order : invalid) {
            AlipayPayment.pay(activity, "PayReceiver", 10, order);
            // Idling alone is enough here because a refused order is answered without starting a
            // payment, as the isInProgress check confirms.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(order, "{\"requestId\":10,\"status\":4,\"errorCode\":-1}", result());
            assertFalse(AlipayPayment.isInProgress());
            org.robolectric.shadows.ShadowLog.clear();
        }
    }

    @Test
    public void refusesSecondPaymentAndDetachesReceiver() throws Exception {
        AlipayPayment.pay(activity, "PayReceiver", 11, ORDER);
        AlipayPayment.pay(activity, "PayReceiver", 12, ORDER);
        AlipayPayment.detach(11);
        shadowOf(Looper.getMainLooper()).idle();
        // Request 12 is refused with status 4 and errorCode -1 because 11 is still running.
        assertEquals("{\"requestId\":12,\"status\":4,\"errorCode\":-1}", result());
        awaitPayment();
        assertFalse(AlipayPayment.isInProgress());
        // The single message is 12's refusal: once 11 was detached, its finished payment reported
        // nothing.
        assertEquals(1, UnityMessages.all().size());
    }
}
