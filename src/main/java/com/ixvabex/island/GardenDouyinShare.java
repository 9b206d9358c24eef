/*
 * Hands an already-rendered local image to the Douyin client through its open SDK and passes the
 * single outcome back through GardenShare.SendShareResult. share checks that
 * GardenDouyinLogin.prepare succeeds and that the client supports sharing, copies the image into
 * the shared Pictures album through MediaStore (or falls back to a FileProvider URI with read
 * grants), then submits the request and arms a pending flag with a two-minute deadline. onResponse
 * clears that flag, drops late or non-share responses, deletes the album copy and reports the
 * result. All state is static, so only one share is tracked at a time.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 抖音开放平台图片分享适配。它只把已生成的图片交给抖音客户端，不创建抖音页面或入口。
 */
public final class GardenDouyinShare {
    private static final String TAG = "DouyinShare";
    private static final String PUBLIC_ALBUM_NAME = "XiaodaoShare";
    /**
     * Two minutes; a share response arriving later than this after submission is consumed but not
     * reported.
     */
    private static final long PENDING_SHARE_TIMEOUT_MS = 120000L;
    /**
     * Each of these packages gets read permission on a FileProvider URI, because the URI is built
     * before it is known which Douyin variant will open it.
     */
    private static final String[] DOUYIN_PACKAGES = {
        "com.ss.android.ugc.aweme",
        "com.ss.android.ugc.aweme.lite",
        "com.ss.android.ugc.live"
    };

    /**
     * The application context is kept rather than the activity so that DeletePublicImage can still
     * run from onResponse after the sharing activity is gone.
     */
    private static Context s_AppContext;
    /**
     * MediaStore row created by the latest PublishPublicImage call; it is recorded as soon as the
     * row is inserted, before any bytes are copied, so a partly written entry is still deleted
     * later.
     */
    private static Uri s_PublicImageUri;
    private static boolean s_HasPendingShare;
    /**
     * Measured on elapsedRealtime, so wall-clock changes during the share do not move the
     * deadline.
     */
    private static long s_PendingShareDeadline;

    private GardenDouyinShare() {
    }

    /**
     * Returns true only when the SDK accepted the request, not when the user finished sharing; the
     * real outcome arrives later through onResponse. Null or empty input, an unprepared SDK or an
     * unsupported client return false without touching the pending state.
     */
    public static boolean share(Activity activity, String imagePath, String title) {
        try {
            if (activity == null || imagePath == null || imagePath.isEmpty()) {
                return false;
            }
            if (!GardenDouyinLogin.prepare(activity)) {
                Log.w(TAG, "[Native] SDK unavailable.");
                return false;
            }
            DouYinOpenApi openApi = DouYinOpenApiFactory.create(activity);
            if (!openApi.isAppInstalled() || !openApi.isAppSupportShare()) {
                Log.w(TAG, "[Native] Installed client does not support share.");
                return false;
            }
            // The context must be set before DeletePublicImage, which needs it to remove a copy
            // left by an earlier share whose callback never came.
            s_AppContext = activity.getApplicationContext();
            DeletePublicImage();

            // 先写入公共相册；失败时再用 FileProvider URI 兜底。
            String imageUri = PublishPublicImage(activity, imagePath);
            if (imageUri == null) {
                imageUri = BuildFileProviderUri(activity, imagePath);
            }
            if (imageUri == null) {
                Log.w(TAG, "[Native] No readable image for Douyin.");
                return false;
            }

            ImageObject imageObject = new ImageObject();
            // The SDK takes a list of paths; here it holds exactly one entry, which may be a file
            // path, a MediaStore content URI or a FileProvider URI.
            imageObject.mImagePaths = new ArrayList<>();
            imageObject.mImagePaths.add(imageUri);

            Share.Request request = new Share.Request();
            request.mMediaContent = new MediaContent(imageObject);
            // Made from the current time; onResponse matches a response by type and the pending
            // flag, not by this value.
            request.mState = "share" + System.currentTimeMillis();
            DumpRequest(request);
            // The flag and deadline are armed before openApi.share so that a callback delivered
            // during or right after the call still finds them; they are cleared again if the
            // request was not submitted.
            s_HasPendingShare = true;
            s_PendingShareDeadline = SystemClock.elapsedRealtime() + PENDING_SHARE_TIMEOUT_MS;
            boolean submitted = openApi.share(request);
            if (!submitted) {
                s_HasPendingShare = false;
            }
            Log.i(TAG, "[Native] Douyin share. submitted=" + submitted + ", path=" + imageUri);
            return submitted;
        } catch (Exception | LinkageError e) {
            s_HasPendingShare = false;
            Log.w(TAG, "[Native] Share failed. Exception: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /** 把分享请求参数逐项写入日志。 */
    private static void DumpRequest(Share.Request request) {
        // Failures here are only logged, so a request that cannot be serialised for logging is
        // still shared.
        try {
            Bundle bundle = new Bundle();
            request.toBundle(bundle);
            for (String key : bundle.keySet()) {
                Log.i(TAG, "[Native] share param. " + key + "=" + bundle.get(key));
            }
        } catch (Exception e) {
            Log.w(TAG, "[Native] Dump share param failed. Exception: " + e.getClass().getSimpleName());
        }
    }

    /**
     * The flag is cleared by onResponse or by a failed submit, never by the deadline passing on
     * its own.
     */
    static boolean hasPendingRequest() {
        return s_HasPendingShare;
    }

    /** 只处理本模块发起的分享结果。 */
    static void onResponse(BaseResp resp) {
        // Responses of other types are ignored without clearing the flag, so they do not consume a
        // pending share.
        if (!s_HasPendingShare) {
            return;
        }
        if (!(resp instanceof Share.Response)) {
            return;
        }
        // The flag is cleared before the deadline check, so a late response ends the pending state
        // without telling Unity. Example: submitted at elapsedRealtime 1,000,000 gives deadline
        // 1,120,000; a response at 1,130,000 is dropped.
        s_HasPendingShare = false;
        if (SystemClock.elapsedRealtime() > s_PendingShareDeadline) {
            Log.w(TAG, "[Native] Share callback expired, ignored.");
            return;
        }
        boolean success = resp.isSuccess();
        Log.i(TAG, "[Native] Share result. success=" + success + ", errorCode=" + resp.errorCode);
        DeletePublicImage();
        GardenShare.SendShareResult(success);
    }

    /**
     * Returns the album file path if MediaStore reports one, otherwise the content URI string, or
     * null when the source is not a regular file, the insert or output stream yields null, or
     * anything throws.
     */
    private static String PublishPublicImage(Activity activity, String imagePath) {
        try {
            File source = new File(imagePath);
            if (!source.isFile()) {
                return null;
            }
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, source.getName());
            // The MIME type is set to image/jpeg whatever the source file's format.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH is only available from API 29, so older devices save to MediaStore's
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + PUBLIC_ALBUM_NAME
                );
            }
            Uri publicUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (publicUri == null) {
                return null;
            }
            s_PublicImageUri = publicUri;
            try (OutputStream output = resolver.openOutputStream(publicUri)) {
                if (output == null) {
                    return null;
                }
                try (FileInputStream input = new FileInputStream(source)) {
                    byte[] buffer = new byte[16 * 1024];
                    int length;
                    // Copies in 16 KiB chunks until the end of the source stream.
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                }
            }
            String filePath = QueryImagePath(resolver, publicUri);
            if (filePath != null && !filePath.isEmpty()) {
                // 优先返回文件路径，查不到时回退为 content URI。
                Log.i(TAG, "[Native] Public image ready. path=" + filePath);
                return filePath;
            }
            Log.i(TAG, "[Native] Public image ready. uri=" + publicUri);
            return publicUri.toString();
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "[Native] Public image failed. Exception: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Reads the DATA column of the first row; returns null when the cursor is null or empty, the
     * column is absent, or the query throws.
     */
    private static String QueryImagePath(ContentResolver resolver, Uri uri) {
        try {
            try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column >= 0) {
                        return cursor.getString(column);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[Native] Query image path failed. Exception: " + e.getClass().getSimpleName());
        }
        return null;
    }

    private static String BuildFileProviderUri(Activity activity, String imagePath) {
        try {
            // The authority must match a FileProvider declared with this name for the app, and the
            // file must lie inside its configured paths; otherwise getUriForFile throws and null
            // is returned.
            String authority = activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(activity, authority, new File(imagePath));
            for (String targetPackage : DOUYIN_PACKAGES) {
                try {
                    // A failed grant for one package is logged and the remaining packages are
                    // still granted.
                    activity.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {
                    Log.w(TAG, "[Native] Grant uri permission failed. package=" + targetPackage);
                }
            }
            return uri.toString();
        } catch (Exception e) {
            Log.w(TAG, "[Native] FileProvider uri failed. Exception: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /** 删除上次写入公共相册的图片。 */
    private static void DeletePublicImage() {
        // Both the URI and the context are required; the method does nothing before the first
        // successful insert.
        if (s_PublicImageUri == null || s_AppContext == null) {
            return;
        }
        try {
            s_AppContext.getContentResolver().delete(s_PublicImageUri, null, null);
        } catch (Exception e) {
            Log.w(TAG, "[Native] Delete public image failed. Exception: " + e.getClass().getSimpleName());
        }
        // The URI is cleared even if the delete threw, so a failed delete is not retried on the
        // next call.
        s_PublicImageUri = null;
    }
}
