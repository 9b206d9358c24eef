/*
 * Reuses the parent's intent handling and self-finishing, and overrides only the two hooks so
 * callbacks reach WeChatPayment instead of GardenShare.
 */
package com.ixvabex.island;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Callback carrier for WeChat Pay results. It finishes itself on every path.
 */
public class WeChatPayEntryActivity extends WeChatEntryActivity
{
    @Override
    protected boolean dispatch(final Intent intent)
    {
        return WeChatPayment.handleIntent(intent, this);
    }

    @Override
    protected void deliver(final BaseResp response)
    {
        WeChatPayment.onResponse(response);
    }
}
