// Stand-in for the WeChat OpenSDK (the WeChat app and WeChat Pay); not the real SDK. A request is
// started as an Intent to the WeChat package; WeChat's answer comes back as an Intent whose extras
// handleIntent turns into a response.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
    /** The action of the Intent that carries a request to WeChat. */
    public static final String ACTION_REQUEST = "com.tencent.mm.opensdk.REQUEST";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {}

    /**
     * The checkSignature argument is ignored in this stub, while the WeChat SDK uses it to decide
     * whether to verify the installed WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private Context context;
        private final String appId;
        private boolean registered;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        /** WeChat's versionCode stands for the API level it supports; 0 when it is missing. */
        private PackageInfo weChat() {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return info.applicationInfo == null || info.applicationInfo.enabled ? info : null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean registerApp(String id) {
            registered = context != null && id != null && !id.isEmpty() && id.equals(appId) && weChat() != null;
            return registered;
        }

        @Override
        public int getWXAppSupportAPI() {
            PackageInfo info = context == null ? null : weChat();
            return info == null ? 0 : info.versionCode;
        }

        @Override
        public boolean sendReq(BaseReq request) {
            if (!registered || context == null || request == null || !request.checkArgs() || weChat() == null) {
                return false;
            }
            Bundle bundle = new Bundle();
            request.toBundle(bundle);
            Intent intent = new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE)
                .putExtras(bundle)
                .putExtra("_wxapi_appid", appId)
                .putExtra("_wxapi_caller_package", context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (context == null || intent == null || handler == null || intent.getExtras() == null) {
                return false;
            }
            BaseResp response;
            switch (intent.getIntExtra("_wxapi_command_type", 0)) {
                case SendMessageToWX.COMMAND_TYPE:
                    response = new SendMessageToWX.Resp();
                    break;
                case PayReq.COMMAND_TYPE:
                    response = new PayResp();
                    break;
                default:
                    return false;
            }
            response.fromBundle(intent.getExtras());
            handler.onResp(response);
            return true;
        }

        @Override
        public void detach() {
            registered = false;
            context = null;
        }
    }
}
