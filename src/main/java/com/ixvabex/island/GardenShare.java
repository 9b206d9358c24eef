/*
 * Routes share requests that arrive from Unity as a URI string with a JSON payload to WeChat or
 * Douyin, and pushes the eventual outcome back to Unity as a share_result message. handle parses
 * the payload and dispatches to a channel availability check, ShareWeChat or ShareDouyin; the
 * share paths validate on the calling thread, return Submitted at once, and do the SDK work later
 * on the UI thread. WeChat state (the registered API, a pending flag and a deadline) sits in
 * static fields so that handleWeChatIntent and onWeChatShareResponse can match the client's reply
 * to the outstanding request. Douyin is reached by reflection on GardenDouyinShare, which reports
 * through SendShareResult.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * 原生分享能力及其微信、微信朋友圈、抖音平台适配。
 */
public final class GardenShare {
    /**
     * Synchronous reply to handle: code 200 for success, 501 for failure and 500 for an
     * unsupported URI, with msg carrying the detail or, for the availability check, "1" or "0".
     */
    public static final class Result {
        public final int code;
        public final String msg;

        private Result(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        static Result success(String msg) {
            return new Result(200, msg);
        }

        static Result failed(String msg) {
            return new Result(501, msg);
        }

        static Result notImplemented(String msg) {
            return new Result(500, msg);
        }
    }

    private static final String TAG = "GardenShare";
    /**
     * The first three URIs are accepted by isShareUri and handle; share_result is only sent
     * outward by SendShareResult.
     */
    private static final String URI_CHANNEL_AVAILABLE = "/native/share_channel_available";
    private static final String URI_SHARE_WECHAT = "/native/share_wechat";
    private static final String URI_SHARE_DOUYIN = "/native/share_douyin";
    private static final String URI_SHARE_RESULT = "/native/share_result";
    /**
     * Name of the Unity object that receives UnitySendMessage calls in SendShareResult.
     */
    private static final String UNITY_RECEIVER = "NativeBridge";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_APP_ID_METADATA = "GardenWeChatAppId";
    /**
     * Values of the payload's "channel" field for the availability check; ShareWeChat instead
     * reads its own "scene" field.
     */
    private static final int CHANNEL_WECHAT_FRIEND = 1;
    private static final int CHANNEL_WECHAT_TIMELINE = 2;
    private static final int CHANNEL_DOUYIN = 3;
    private static final int WX_APP_MESSAGE_MAX_BYTES = 10 * 1024 * 1024;
    /**
     * Upper size for the JPEG thumbnail that buildWeChatThumb tries to reach by lowering quality.
     */
    private static final int WECHAT_THUMB_MAX_BYTES = 32 * 1024;
    private static final long PENDING_SHARE_TIMEOUT_MS = 120000L;
    private static final String[] DOUYIN_PACKAGES = {
        "com.ss.android.ugc.aweme",
        "com.ss.android.ugc.aweme.lite",
        "com.ss.android.ugc.live"
    };

    /**
     * The API instance that sent the current request, kept so handleWeChatIntent passes the
     * client's reply to the same registered instance.
     */
    private static IWXAPI s_WeChatShareApi;
    private static boolean s_HasPendingWeChatShare;
    private static long s_WeChatShareDeadline;

    private GardenShare() {
    }

    /**
     * share_result is not included, since that URI is only sent to Unity and never handled here.
     */
    public static boolean isShareUri(String uri) {
        return URI_CHANNEL_AVAILABLE.equals(uri)
            || URI_SHARE_WECHAT.equals(uri)
            || URI_SHARE_DOUYIN.equals(uri);
    }

    /**
     * A null or empty payload is treated as "{}" so the opt* defaults apply; malformed JSON gives
     * failed("InvalidRequest"). Example: the availability URI with {"channel":3} and any listed
     * Douyin package installed returns success("1").
     */
    public static Result handle(Activity activity, String uri, String payloadJson) {
        if (activity == null) {
            return Result.failed("ActivityMissing");
        }
        JSONObject payload;
        try {
            payload = new JSONObject(payloadJson == null || payloadJson.isEmpty() ? "{}" : payloadJson);
        } catch (Exception e) {
            return Result.failed("InvalidRequest");
        }
        if (URI_CHANNEL_AVAILABLE.equals(uri)) {
            int channel = payload.optInt("channel", 0);
            return Result.success(IsChannelAvailable(activity, channel) ? "1" : "0");
        }
        if (URI_SHARE_WECHAT.equals(uri)) {
            return ShareWeChat(activity, payload);
        }
        if (URI_SHARE_DOUYIN.equals(uri)) {
            return ShareDouyin(activity, payload);
        }
        return Result.notImplemented("UnsupportedNativeCapability");
    }

    /** 按对应客户端是否已安装判断渠道可用。 */
    private static boolean IsChannelAvailable(Context context, int channel) {
        // Both WeChat channels depend on the same client; any other value, including the default
        // 0, is unavailable.
        if (channel == CHANNEL_WECHAT_FRIEND || channel == CHANNEL_WECHAT_TIMELINE) {
            return isInstalled(context, WECHAT_PACKAGE);
        }
        if (channel == CHANNEL_DOUYIN) {
            return IsDouyinInstalled(context);
        }
        return false;
    }

    private static Result ShareWeChat(Activity activity, JSONObject payload) {
        if (!isInstalled(activity, WECHAT_PACKAGE)) {
            return Result.failed("WeChatNotInstalled");
        }
        // Only a scene value of exactly 1 selects the timeline; 0, 2 or a missing field all share
        // to a chat session.
        int scene = payload.optInt("scene", 0) == 1
            ? SendMessageToWX.Req.WXSceneTimeline
            : SendMessageToWX.Req.WXSceneSession;
        String title = payload.optString("title", "");
        String description = payload.optString("description", "");
        String link = payload.optString("link", "");
        String imagePath = payload.optString("imagePath", "");

        // The caller already has Submitted, so every failure inside this block must reach Unity
        // through SendShareResult(false) and clear the pending flag.
        activity.runOnUiThread(() -> {
            try {
                String appId = getWeChatAppId(activity);
                // getWeChatAppId returns an empty string both when the meta-data entry is absent
                // and when the lookup fails.
                if (appId.isEmpty()) {
                    Log.w(TAG, "[Native] WeChat app id missing.");
                    s_HasPendingWeChatShare = false;
                    SendShareResult(false);
                    return;
                }
                IWXAPI wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId, true);
                if (!wxApi.registerApp(appId)) {
                    Log.w(TAG, "[Native] WeChat SDK registration failed.");
                    s_HasPendingWeChatShare = false;
                    SendShareResult(false);
                    return;
                }

                WXMediaMessage message = buildWeChatMessage(activity, title, description, link, imagePath);
                if (message == null) {
                    Log.w(TAG, "[Native] WeChat message unavailable.");
                    s_HasPendingWeChatShare = false;
                    SendShareResult(false);
                    return;
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Built from the current time; onWeChatShareResponse does not compare it when
                // matching the reply.
                req.transaction = "share" + System.currentTimeMillis();
                req.message = message;
                req.scene = scene;

                // The API, flag and deadline are stored before sendReq, so a reply that comes back
                // quickly still finds the request pending.
                s_WeChatShareApi = wxApi;
                s_HasPendingWeChatShare = true;
                s_WeChatShareDeadline = SystemClock.elapsedRealtime() + PENDING_SHARE_TIMEOUT_MS;
                if (!wxApi.sendReq(req)) {
                    s_HasPendingWeChatShare = false;
                    SendShareResult(false);
                }
            } catch (Exception | LinkageError e) {
                Log.w(TAG, "[Native] WeChat share failed. Exception: " + e.getClass().getSimpleName());
                s_HasPendingWeChatShare = false;
                SendShareResult(false);
            }
        });
        return Result.success("Submitted");
    }

    /** 有链接时分享网页，否则把图片原始字节作为图片消息分享。 */
    private static WXMediaMessage buildWeChatMessage(
        Activity activity,
        String title,
        String description,
        String link,
        String imagePath
    ) {
        // A link takes priority: with one, a webpage message is built and the image only supplies
        // its thumbnail; without one, an existing image file is required or null is returned.
        boolean hasImage = !imagePath.isEmpty() && new File(imagePath).isFile();
        WXMediaMessage message = new WXMediaMessage();
        if (!link.isEmpty()) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = link;
            message.mediaObject = webpage;
            // An empty title falls back to the app's label, itself empty if the label cannot be
            // loaded.
            message.title = title.isEmpty() ? getAppLabel(activity) : title;
            message.description = description;
            if (hasImage) {
                message.thumbData = buildWeChatThumb(imagePath);
            }
            return message;
        }
        if (!hasImage) {
            return null;
        }
        try {
            // The image object carries the whole file's bytes, while thumbData is a separate
            // downscaled JPEG that may be null if it cannot be built.
            message.mediaObject = new WXImageObject(readFile(imagePath));
            message.thumbData = buildWeChatThumb(imagePath);
        } catch (Exception e) {
            Log.w(TAG, "[Native] WeChat image read failed. Exception: " + e.getClass().getSimpleName());
            return null;
        }
        return message;
    }

    private static byte[] buildWeChatThumb(String imagePath) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The bounds pass reads only the dimensions without allocating pixels; if the file
            // cannot be decoded the sizes stay negative, the sample stays 1 and the full decode
            // below returns null.
            BitmapFactory.decodeFile(imagePath, bounds);
            int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            // Doubles the sample size until the longest side fits 240 pixels. Example: 1080x1920
            // gives 1920, 960, 480, then 240 at sample 8, so the decoded bitmap is about 135x240.
            while (largestSide / sample > 240) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            if (bitmap == null) {
                return null;
            }
            byte[] data = null;
            // Tries quality 80, 60 and then 40, stopping at the first result within 32 KiB; if
            // even quality 40 is larger, those bytes are still returned.
            for (int quality : new int[] {80, 60, 40}) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                data = output.toByteArray();
                if (data.length <= WECHAT_THUMB_MAX_BYTES) {
                    break;
                }
            }
            bitmap.recycle();
            return data;
        } catch (Exception e) {
            Log.w(TAG, "[Native] WeChat thumb build failed. Exception: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The install and image checks run synchronously and fail with their own codes; once past them
     * the caller gets Submitted and any later failure arrives through SendShareResult.
     */
    private static Result ShareDouyin(Activity activity, JSONObject payload) {
        if (!IsDouyinInstalled(activity)) {
            return Result.failed("DouyinNotInstalled");
        }
        String imagePath = payload.optString("imagePath", "");
        String title = payload.optString("title", "");
        if (imagePath.isEmpty() || !new File(imagePath).isFile()) {
            return Result.failed("ImageMissing");
        }

        activity.runOnUiThread(() -> {
            try {
                // Looked up by name so that a build without GardenDouyinShare still runs and
                // simply reports failure through the ClassNotFoundException branch.
                Class<?> shareClass = Class.forName("com.ixvabex.island.GardenDouyinShare");
                java.lang.reflect.Method share = shareClass.getMethod(
                    "share", Activity.class, String.class, String.class);
                Object handled = share.invoke(null, activity, imagePath, title);
                // Both false and null count as not submitted; when true, the outcome is sent later
                // by GardenDouyinShare.onResponse instead of here.
                boolean submitted = Boolean.TRUE.equals(handled);
                Log.i(TAG, "[Native] Douyin image share submitted. submitted=" + submitted);
                if (!submitted) {
                    SendShareResult(false);
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "[Native] Douyin share unavailable in this package.");
                SendShareResult(false);
            } catch (Exception | LinkageError e) {
                Log.w(TAG, "[Native] Douyin share failed. Exception: " + e.getClass().getSimpleName());
                SendShareResult(false);
            }
        });
        return Result.success("Submitted");
    }

    /** 任一抖音包已安装即视为可用。 */
    private static boolean IsDouyinInstalled(Context context) {
        for (String packageName : DOUYIN_PACKAGES) {
            if (isInstalled(context, packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A package that is installed but disabled counts as not installed, as does any lookup
     * exception such as a missing package.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (Exception e) {
            return false;
        }
    }

    /** 微信开放平台应用号从清单 meta-data 读取。 */
    private static String getWeChatAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString(WECHAT_APP_ID_METADATA, "") : "";
        } catch (Exception e) {
            Log.w(TAG, "[Native] WeChat app id unavailable. Exception: " + e.getClass().getSimpleName());
            return "";
        }
    }

    private static String getAppLabel(Activity activity) {
        try {
            return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    static boolean hasPendingWeChatShare() {
        return s_HasPendingWeChatShare;
    }

    /**
     * Returns false, leaving the intent unhandled here, unless a WeChat share is pending and its
     * API instance is set.
     */
    static boolean handleWeChatIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        if (!s_HasPendingWeChatShare || s_WeChatShareApi == null || intent == null) {
            return false;
        }
        try {
            return s_WeChatShareApi.handleIntent(intent, eventHandler);
        } catch (Exception e) {
            Log.w(TAG, "[Native] WeChat share callback dispatch failed. Exception: " + e.getClass().getSimpleName());
            return false;
        }
    }

    static void onWeChatShareResponse(BaseResp resp) {
        // Other response types are ignored without clearing the flag, so they do not consume a
        // pending share.
        if (!s_HasPendingWeChatShare || !(resp instanceof SendMessageToWX.Resp)) {
            return;
        }
        // As on the Douyin side, the flag is cleared before the two-minute check, so a late reply
        // ends the pending state without notifying Unity.
        s_HasPendingWeChatShare = false;
        if (SystemClock.elapsedRealtime() > s_WeChatShareDeadline) {
            Log.w(TAG, "[Native] WeChat share callback expired, ignored.");
            return;
        }
        // Only ERR_OK counts as success; every other error code is reported to Unity as canceled.
        boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
        SendShareResult(success);
    }

    /** 向 Unity 回传分享结果，只区分成功与取消。 */
    static void SendShareResult(boolean success) {
        try {
            JSONObject reqData = new JSONObject();
            reqData.put("result", success ? "success" : "canceled");
            JSONObject req = new JSONObject();
            req.put("reqId", 1);
            req.put("type", 1);
            req.put("uri", URI_SHARE_RESULT);
            req.put("reqData", reqData.toString());
            UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "NativeCallUnity", req.toString());
        } catch (Exception e) {
            Log.w(TAG, "[Native] Share result push failed. Exception: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Reads the whole file into memory in 8 KiB reads; any I/O exception goes to
     * buildWeChatMessage, which then returns null.
     */
    private static byte[] readFile(String path) throws Exception {
        try (FileInputStream input = new FileInputStream(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}
