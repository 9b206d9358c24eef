// Stand-in for the Douyin OpenSDK (the Douyin app: sign-in and share); not the real SDK. A request
// is started as an Intent to the installed Douyin package (or, for sign-in without it, the web
// authorization page); Douyin's answer comes back as an Intent whose extras handleIntent reads.
package com.bytedance.sdk.open.aweme.authorize.model;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public final class Authorization {
    public static final int TYPE_REQUEST = 1;
    public static final int TYPE_RESPONSE = 2;

    private Authorization() {}

    public static final class Request extends BaseReq {
        public String scope;
        public String state;
        public String callerLocalEntry;

        @Override
        public int getType() {
            return TYPE_REQUEST;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_bytedance_params_authorize_scope", scope);
            bundle.putString("_bytedance_params_state", state);
            bundle.putString("_bytedance_params_caller_local_entry", callerLocalEntry);
        }
    }

    public static final class Response extends BaseResp {
        public String state;
        public String authCode;

        @Override
        public int getType() {
            return TYPE_RESPONSE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_bytedance_params_state", state);
            bundle.putString("_bytedance_params_authcode", authCode);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            state = bundle.getString("_bytedance_params_state");
            authCode = bundle.getString("_bytedance_params_authcode");
        }
    }
}
