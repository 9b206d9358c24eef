// Stand-in for the WeChat OpenSDK (the WeChat app and WeChat Pay); not the real SDK. A request is
// started as an Intent to the WeChat package; WeChat's answer comes back as an Intent whose extras
// handleIntent turns into a response.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public final class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;

    public WXImageObject(byte[] data) {
        imageData = data;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putByteArray("_wximageobject_imageData", imageData);
    }
}
