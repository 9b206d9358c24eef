// Stand-in for the Bytedance ad conversion SDK (an ad service); not the real SDK. It sends nothing:
// init reports success to the lifecycle callback, and each event is logged under tag BDConvert.
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

public final class BDConvertConfig {
    /** Supplies an identifier on demand. */
    public interface ValueCallback {
        String get();
    }

    private BDConvertLifecycleCallback lifecycleCallback;
    private ValueCallback oaidCallback;
    private ValueCallback androidIdCallback;

    /**
     * These four setters keep nothing, so the log, auto launch, session and OAID options change
     * nothing in the stub.
     */
    public void setAutoSendLaunchEvent(boolean value) {}

    public void setEnableLog(boolean value) {}

    public void setPlaySessionEnable(boolean value) {}

    public void setEnableOAID(boolean value) {}

    public void setCustomOaidCallback(ValueCallback callback) {
        oaidCallback = callback;
    }

    public void setCustomAndroidIDCallback(ValueCallback callback) {
        androidIdCallback = callback;
    }

    public void setLifecycleCallback(BDConvertLifecycleCallback callback) {
        lifecycleCallback = callback;
    }

    public BDConvertLifecycleCallback getLifecycleCallback() {
        return lifecycleCallback;
    }

    public ValueCallback getOaidCallback() {
        return oaidCallback;
    }

    public ValueCallback getAndroidIdCallback() {
        return androidIdCallback;
    }
}
