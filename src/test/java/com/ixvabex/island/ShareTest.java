/*
 * Covers sharing through the native bridge to WeChat and Douyin. It checks availability by
 * installed package, the intents the SDKs send, and the share_result message Unity gets once the
 * target app answers through its entry activity. install() registers packages with Robolectric's
 * shadow package manager and is also used by DouyinLoginTest. Each test writes MainActivityTest's
 * PNG into the files directory as the image to share. GardenShare and GardenDouyinShare hold the
 * pending share statically, and answers that arrive late or are of the wrong type produce no
 * result.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.ixvabex.island.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private MainActivity activity;
    private File image;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        image = new File(activity.getFilesDir(), "share.png");
        Files.write(image.toPath(), Base64.decode(MainActivityTest.PNG, Base64.DEFAULT));
    }

    /**
     * Registers a package with the given enabled flag and version code. Calling it again for the
     * same name replaces the earlier entry, which the availability test relies on.
     */
    static void install(String packageName, boolean enabled, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Sends with reqId 3 and returns only the parsed rspData, without checking the envelope.
     */
    private JSONObject call(String uri, JSONObject reqData) throws Exception {
        activity.UnityCallNative(new JSONObject().put("reqId", 3).put("type", 1).put("uri", uri)
            .put("reqData", reqData.toString()).toString());
        return new JSONObject(new JSONObject(UnityMessages.last("NativeBridge|NativeCallUnity")).getString("rspData"));
    }

    /** The share_result Unity received last, or null. */
    private static String shareResult() throws Exception {
        // Walks all messages in order so that the last share_result wins. The result is read from
        // the reqData string nested inside each message's JSON.
        String result = null;
        for (String message : UnityMessages.all()) {
            // Adding 1 to the index of the last "|{" makes the slice start at the opening brace of
            // the JSON payload.
            JSONObject json = new JSONObject(message.substring(message.lastIndexOf("|{") + 1));
            if ("/native/share_result".equals(json.optString("uri"))) {
                result = new JSONObject(json.getString("reqData")).getString("result");
            }
        }
        return result;
    }

    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void weChatAnswers(com.tencent.mm.opensdk.modelbase.BaseResp response) {
        Bundle extras = new Bundle();
        response.toBundle(extras);
        // WeChat answers arrive as extras for WXEntryActivity, addressed by the app's own package,
        // and that activity must finish right away.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class,
            new Intent().setClassName("com.ixvabex.island", WXEntryActivity.class.getName()).putExtras(extras)).setup().get();
        assertTrue(entry.isFinishing());
    }

    private static SendMessageToWX.Resp weChatResult(int errCode) {
        SendMessageToWX.Resp response = new SendMessageToWX.Resp();
        response.errCode = errCode;
        return response;
    }

    @Test
    public void channelAvailabilityFollowsInstalledEnabledApps() throws Exception {
        JSONObject wechat = new JSONObject().put("channel", 1);
        // Channel 1 (WeChat) counts only when installed and enabled; a disabled install still
        // reads "0".
        assertEquals("0", call("/native/share_channel_available", wechat).getString("msg"));
        install("com.tencent.mm", false, 1);
        assertEquals("0", call("/native/share_channel_available", wechat).getString("msg"));
        install("com.tencent.mm", true, 1);
        assertEquals("1", call("/native/share_channel_available", wechat).getString("msg"));
        // Channel 2 reports "1" with no package installed. Channel 3 accepts the lite Douyin
        // package, and a request without a channel reads "0".
        assertEquals("1", call("/native/share_channel_available", new JSONObject().put("channel", 2)).getString("msg"));
        JSONObject douyin = new JSONObject().put("channel", 3);
        assertEquals("0", call("/native/share_channel_available", douyin).getString("msg"));
        install("com.ss.android.ugc.aweme.lite", true, 1);
        assertEquals("1", call("/native/share_channel_available", douyin).getString("msg"));
        assertEquals("0", call("/native/share_channel_available", new JSONObject()).getString("msg"));
    }

    @Test
    public void sharesWebpageToWeChatAndReportsItsAnswer() throws Exception {
        install("com.tencent.mm", true, 1);
        // The empty title is replaced by the app name, and the link makes this a webpage share
        // with a thumbnail taken from the image.
        JSONObject reply = call("/native/share_wechat", new JSONObject().put("title", "").put("description", "come")
            .put("link", "https://example.com/i").put("imagePath", image.getPath()));
        assertEquals(200, reply.getInt("code"));
        Intent sent = nextStarted();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("小岛", sent.getStringExtra("_wxobject_title"));
        assertEquals("https://example.com/i", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertNotNull(sent.getByteArrayExtra("_wxobject_thumbdata"));
        // Without a scene in the request, the share goes to the session scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        // A PayResp is not a share answer, so it yields no share_result; the following errCode 0
        // then reports success.
        weChatAnswers(new PayResp());
        assertNull(shareResult());
        weChatAnswers(weChatResult(0));
        assertEquals("success", shareResult());
    }

    @Test
    public void sharesImageToTimelineAndReportsCancel() throws Exception {
        install("com.tencent.mm", true, 1);
        call("/native/share_wechat", new JSONObject().put("imagePath", image.getPath()).put("scene", 1));
        Intent sent = nextStarted();
        // With only an image and scene 1, the whole file is sent as image data to the timeline.
        assertEquals(Files.size(image.toPath()), sent.getByteArrayExtra("_wximageobject_imageData").length);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        // errCode -2 is reported as canceled.
        weChatAnswers(weChatResult(-2));
        assertEquals("canceled", shareResult());
    }

    @Test
    public void ignoresLateWeChatAnswerAndCancelsWhenNothingToSend() throws Exception {
        install("com.tencent.mm", true, 1);
        call("/native/share_wechat", new JSONObject().put("imagePath", image.getPath()));
        nextStarted();
        // After 121 seconds the pending share has expired, so a late success answer reports
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        weChatAnswers(weChatResult(0));
        assertNull(shareResult());
        assertFalse(GardenShare.hasPendingWeChatShare());
        // With neither link nor image there is nothing to send, so canceled is reported directly
        // and no activity is started.
        call("/native/share_wechat", new JSONObject().put("title", "no link, no image"));
        assertEquals("canceled", shareResult());
        assertNull(nextStarted());
    }

    @Test
    public void refusesWeChatShareWhenNotInstalled() throws Exception {
        JSONObject reply = call("/native/share_wechat", new JSONObject().put("link", "https://example.com"));
        // Code 501 with WeChatNotInstalled when no WeChat package exists.
        assertEquals(501, reply.getInt("code"));
        assertEquals("WeChatNotInstalled", reply.getString("msg"));
    }

    @Test
    public void sharesImageToDouyinAndDeletesThePublishedCopy() throws Exception {
        install("com.ss.android.ugc.aweme", true, 1);
        JSONObject reply = call("/native/share_douyin", new JSONObject().put("imagePath", image.getPath()).put("title", "t"));
        assertEquals(200, reply.getInt("code"));
        Intent sent = nextStarted();
        assertEquals("com.ss.android.ugc.aweme", sent.getPackage());
        // The image is copied into a Pictures/XiaodaoShare folder before it is handed to Douyin.
        assertTrue(sent.getStringArrayListExtra("_dyobject_image_path").get(0).contains("/Pictures/XiaodaoShare/"));
        assertTrue(GardenDouyinShare.hasPendingRequest());

        Share.Response response = new Share.Response();
        response.errorCode = BaseResp.OK;
        Bundle extras = new Bundle();
        response.toBundle(extras);
        // A success Share.Response passed through GardenDouyinEntryActivity reports success and
        // deletes that copy, leaving exactly one deleted URI.
        Activity entry = Robolectric.buildActivity(GardenDouyinEntryActivity.class, new Intent().putExtras(extras)).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals("success", shareResult());
        assertEquals(1, shadowOf(activity.getContentResolver()).getDeletedUris().size());
    }

    @Test
    public void refusesDouyinShareWithoutAppOrImage() throws Exception {
        JSONObject payload = new JSONObject().put("imagePath", image.getPath());
        assertEquals("DouyinNotInstalled", call("/native/share_douyin", payload).getString("msg"));
        // Installing com.ss.android.ugc.live passes the installation check, so the missing file is
        // what fails, with ImageMissing.
        install("com.ss.android.ugc.live", true, 1);
        JSONObject missing = call("/native/share_douyin", new JSONObject().put("imagePath", image.getPath() + ".gone"));
        assertEquals(501, missing.getInt("code"));
        assertEquals("ImageMissing", missing.getString("msg"));
    }
}
