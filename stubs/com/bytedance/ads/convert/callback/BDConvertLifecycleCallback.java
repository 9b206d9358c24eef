// Stand-in for the Bytedance ad conversion SDK (an ad service); not the real SDK. It sends nothing:
// init reports success to the lifecycle callback, and each event is logged under tag BDConvert.
package com.bytedance.ads.convert.callback;

public interface BDConvertLifecycleCallback {
    void onInitSuccess();

    void onInitFailure(int errorCode, Throwable exception);

    /**
     * Never called by these stubs, which send no events.
     */
    void onEventSendSuccess(String event, String response);

    void onEventSendFailure(String event, int statusCode, String response, Throwable exception);

    void onOtherError(int errorCode, Throwable exception);
}
