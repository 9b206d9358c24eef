// Stand-in for the WeChat OpenSDK (the WeChat app and WeChat Pay); not the real SDK. A request is
// started as an Intent to the WeChat package; WeChat's answer comes back as an Intent whose extras
// handleIntent turns into a response.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendMessageToWX {
    public static final int COMMAND_TYPE = 2;

    private SendMessageToWX() {}

    public static final class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return COMMAND_TYPE;
        }

        /**
         * The WeChat SDK also checks the message's limits, such as thumbnail size and title
         * length; here only presence counts.
         */
        @Override
        public boolean checkArgs() {
            return message != null && message.mediaObject != null;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("_wxapi_sendmessagetowx_req_scene", scene);
            message.toBundle(bundle);
        }
    }

    public static final class Resp extends BaseResp {
        @Override
        public int getType() {
            return COMMAND_TYPE;
        }
    }
}
