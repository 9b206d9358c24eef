// Stand-in for the Douyin OpenSDK (the Douyin app: sign-in and share); not the real SDK. A request
// is started as an Intent to the installed Douyin package (or, for sign-in without it, the web
// authorization page); Douyin's answer comes back as an Intent whose extras handleIntent reads.
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseResp {
    public static final int OK = 0;
    public static final int ERROR_CANCEL = -2;

    /**
     * Carries no errorMsg, which the SDK's BaseResp has.
     */
    public int errorCode;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == OK;
    }

    public boolean isCancel() {
        return errorCode == ERROR_CANCEL;
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt("_bytedance_params_type", getType());
        bundle.putInt("_bytedance_params_error_code", errorCode);
    }

    public void fromBundle(Bundle bundle) {
        errorCode = bundle.getInt("_bytedance_params_error_code");
    }
}
