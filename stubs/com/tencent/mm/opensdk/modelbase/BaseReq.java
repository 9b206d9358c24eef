// Stand-in for the WeChat OpenSDK (the WeChat app and WeChat Pay); not the real SDK. A request is
// started as an Intent to the WeChat package; WeChat's answer comes back as an Intent whose extras
// handleIntent turns into a response.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    /**
     * Abstract in the WeChat SDK; here every request passes.
     */
    public boolean checkArgs() {
        return true;
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
    }
}
