/*
 * Receives WeChat's callback intent, hands it to a feature through dispatch and closes itself
 * whatever happens. onCreate and onNewIntent both route the intent into handleIntent, and this
 * activity is passed along as the IWXAPIEventHandler. onResp forwards the response through
 * deliver. dispatch and deliver are the two hooks a subclass overrides to send the same callbacks
 * to another feature.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Callback carrier for WeChat share results. It finishes itself on every path. WeChat Pay
 * results use the same carrier through WeChatPayEntryActivity.
 */
public class WeChatEntryActivity extends Activity implements IWXAPIEventHandler
{
    private static final String TAG = "WeChatEntry";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest callback rather than the one
        // the activity started with.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent)
    {
        try
        {
            Log.i(TAG, "[Native] WeChat callback received. Handled: " + dispatch(intent));
        }
        finally
        {
            // finish sits in finally so the activity closes even when dispatch throws.
            finish();
        }
    }

    @Override
    public void onReq(final BaseReq request)
    {
        finish();
    }

    @Override
    public void onResp(final BaseResp response)
    {
        deliver(response);
        finish();
    }

    /** Hands the callback intent to the waiting feature; false when it is not taken. */
    protected boolean dispatch(final Intent intent)
    {
        return GardenShare.handleWeChatIntent(intent, this);
    }

    protected void deliver(final BaseResp response)
    {
        GardenShare.onWeChatShareResponse(response);
    }
}
