// Stand-in for the Bytedance ad conversion SDK (an ad service); not the real SDK. It sends nothing:
// init reports success to the lifecycle callback, and each event is logged under tag BDConvert.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    private BDConvert() {}

    public void init(Context context, BDConvertConfig config, Activity activity) {
        String oaid = config.getOaidCallback() == null ? "" : config.getOaidCallback().get();
        String androidId = config.getAndroidIdCallback() == null ? "" : config.getAndroidIdCallback().get();
        Log.i("BDConvert", "init|" + oaid + "|" + androidId);
        if (config.getLifecycleCallback() != null) {
            if (context == null) {
                config.getLifecycleCallback().onInitFailure(-1, new IllegalArgumentException("context"));
            } else {
                config.getLifecycleCallback().onInitSuccess();
            }
        }
    }
}
