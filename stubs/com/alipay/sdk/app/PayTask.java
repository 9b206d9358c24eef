// Stand-in for the Alipay SDK (billing: the real one needs Alipay's servers); not the real SDK.
// Every payment answers unpaid (6001, canceled) unless a test's own call to setResultStatus sets
// another status for the payments that follow.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class PayTask {
    private static volatile String s_ResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status every later payment answers with. */
    public static void setResultStatus(String resultStatus) {
        s_ResultStatus = resultStatus;
    }

    /**
     * Returns at once with empty result and memo, while Alipay's payV2 blocks while the user pays.
     */
    public Map<String, String> payV2(String order, boolean showLoading) {
        Log.i("PayTask", "payV2|" + order);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", s_ResultStatus);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
