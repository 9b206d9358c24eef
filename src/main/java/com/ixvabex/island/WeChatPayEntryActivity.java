package com.ixvabex.island;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Callback carrier for WeChat Pay results. It finishes itself on every path.
 */
public class WeChatPayEntryActivity extends Activity implements IWXAPIEventHandler
{
    private static final String TAG = "WeChatPayment";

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
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent)
    {
        try
        {
            Log.i(TAG, "[Native] WeChat callback received. Handled: "
                + WeChatPayment.handleIntent(intent, this));
        }
        finally
        {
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
        WeChatPayment.onResponse(response);
        finish();
    }
}
