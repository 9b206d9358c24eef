/*
 * Transient activity that receives Douyin Open SDK callback intents and hands them to the SDK,
 * which then calls onResp, onReq or onErrorIntent on this same instance. Intents go to the SDK
 * only while GardenDouyinLogin or GardenDouyinShare reports a pending request. The activity
 * finishes after every intent, and onResp forwards each response to both the login and the share
 * handlers.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;

public final class GardenDouyinEntryActivity extends Activity implements IApiEventHandler
{
    private static final String TAG = "DouyinLogin";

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
        // Replace the stored intent before handling the new callback.
        // 替换旧 Intent 再处理新回调。
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent)
    {
        try
        {
            // Without a pending login or share request the intent is ignored, and the finally
            // block still closes the activity.
            if(intent != null
                && (GardenDouyinLogin.hasPendingRequest()
                    || GardenDouyinShare.hasPendingRequest()))
            {
                // The SDK consumes its callback intent and delivers the result to this activity.
                // SDK 会消费回调 Intent，并把结果交给当前 Activity。
                final boolean handled = DouYinOpenApiFactory.create(this)
                    .handleIntent(intent, this);
                Log.i(TAG, "[Native] Callback intent received. Handled: " + handled);
            }
        }
        catch(Exception | LinkageError exception)
        {
            Log.w(TAG, "[Native] Invalid callback. "
                + "Exception: " + exception.getClass().getSimpleName());
        }
        finally
        {
            // This entry activity is only a transient callback carrier.
            // 这个入口 Activity 只是回调载体，消费完成后立即结束。
            finish();
        }
    }

    /**
     * Incoming requests are not processed; the activity just closes.
     */
    @Override
    public void onReq(final BaseReq request)
    {
        finish();
    }

    @Override
    public void onResp(final BaseResp response)
    {
        // The same response goes to the login handler and then the share handler.
        GardenDouyinLogin.onResponse(response);
        GardenDouyinShare.onResponse(response);
        finish();
    }

    @Override
    public void onErrorIntent(final Intent intent)
    {
        Log.w(TAG, "[Native] Callback intent rejected by SDK.");
        finish();
    }
}
