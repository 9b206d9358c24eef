// Stand-in for the Douyin OpenSDK (the Douyin app: sign-in and share); not the real SDK. A request
// is started as an Intent to the installed Douyin package (or, for sign-in without it, the web
// authorization page); Douyin's answer comes back as an Intent whose extras handleIntent reads.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.ui.DouYinWebAuthorizeActivity;

public final class DouYinOpenApiFactory {
    /** The action of the Intent that carries a request to Douyin. */
    public static final String ACTION_REQUEST = "com.bytedance.sdk.open.REQUEST";
    private static final String[] PACKAGES = {
        "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live"
    };
    private static DouYinOpenSDKConfig s_Config;

    private DouYinOpenApiFactory() {}

    public static void initConfig(DouYinOpenSDKConfig config) {
        s_Config = config;
    }

    public static DouYinOpenApi create(Activity activity) {
        if (s_Config == null) {
            throw new IllegalStateException("DouYinOpenApiFactory.initConfig was not called");
        }
        return new Api(activity, s_Config);
    }

    private static final class Api implements DouYinOpenApi {
        private final Activity activity;
        private final DouYinOpenSDKConfig config;

        Api(Activity activity, DouYinOpenSDKConfig config) {
            this.activity = activity;
            this.config = config;
        }

        private String installedPackage() {
            for (String name : PACKAGES) {
                try {
                    if (activity.getPackageManager().getApplicationInfo(name, 0).enabled) {
                        return name;
                    }
                } catch (Exception ignored) {
                    // Not installed; try the next one.
                }
            }
            return null;
        }

        private Intent request(BaseReq request) {
            Bundle bundle = new Bundle();
            request.toBundle(bundle);
            return new Intent(ACTION_REQUEST).putExtras(bundle)
                .putExtra("_bytedance_params_client_key", config.clientKey)
                .putExtra("_bytedance_params_caller_package", activity.getPackageName());
        }

        @Override
        public boolean isAppInstalled() {
            return installedPackage() != null;
        }

        /**
         * Here isAppSupportShare gives the same answer as isAppInstalled, while the Douyin SDK
         * also checks that the installed Douyin version supports sharing.
         */
        @Override
        public boolean isAppSupportShare() {
            return installedPackage() != null;
        }

        @Override
        public boolean share(Share.Request request) {
            String target = installedPackage();
            if (target == null || request == null || request.mMediaContent == null) {
                return false;
            }
            activity.startActivity(request(request).setPackage(target));
            return true;
        }

        @Override
        public boolean authorize(Authorization.Request request) {
            if (request == null || request.state == null) {
                return false;
            }
            String target = installedPackage();
            Intent intent = request(request);
            if (target != null) {
                intent.setPackage(target);
            } else {
                intent.setClass(activity, DouYinWebAuthorizeActivity.class);
            }
            activity.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IApiEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            BaseResp response = null;
            int type = extras == null ? 0 : extras.getInt("_bytedance_params_type");
            if (type == Authorization.TYPE_RESPONSE) {
                response = new Authorization.Response();
            } else if (type == Share.TYPE_RESPONSE) {
                response = new Share.Response();
            }
            if (response == null) {
                handler.onErrorIntent(intent);
                return false;
            }
            response.fromBundle(extras);
            handler.onResp(response);
            return true;
        }
    }
}
