// Stand-in for the Douyin OpenSDK (the Douyin app: sign-in and share); not the real SDK. A request
// is started as an Intent to the installed Douyin package (or, for sign-in without it, the web
// authorization page); Douyin's answer comes back as an Intent whose extras handleIntent reads.
package com.bytedance.sdk.open.aweme.init;

import android.content.Context;

import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl;
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService;
import com.bytedance.sdk.open.aweme.core.OpenLogService;

public final class DouYinOpenSDKConfig {
    public final String clientKey;

    private DouYinOpenSDKConfig(Builder builder) {
        clientKey = builder.clientKey;
    }

    public static final class Builder {
        private Context context;
        private String clientKey;

        public Builder context(Context value) {
            context = value;
            return this;
        }

        public Builder clientKey(String value) {
            clientKey = value;
            return this;
        }

        /**
         * This setter and the next three drop their argument, so only context and clientKey count
         * here, while the SDK's builder keeps them.
         */
        public Builder networkService(OpenNetworkOkHttpServiceImpl value) {
            return this;
        }

        public Builder hostInfoService(OpenHostInfoService value) {
            return this;
        }

        public Builder logService(OpenLogService value) {
            return this;
        }

        public Builder autoStartTracker(boolean value) {
            return this;
        }

        public DouYinOpenSDKConfig build() {
            if (context == null || clientKey == null || clientKey.isEmpty()) {
                throw new IllegalArgumentException("context and clientKey are required");
            }
            return new DouYinOpenSDKConfig(this);
        }
    }
}
