/*
 * Hosts the Unity player and acts as the native end of a JSON request bridge: UnityCallNative
 * parses each request, sends it to image saving, video saving or GardenShare, and replies to Unity
 * through sendRsp, tagged with the caller's reqId. Saving uses MediaStore on Android 10 and later
 * and plain public-storage files below that. There, a missing storage permission parks the request
 * in per-kind pending fields until onRequestPermissionsResult resumes or rejects it. Lifecycle,
 * activity-result and permission callbacks are also relayed to CustomerServiceWebView and
 * GardenApkUpdate. Two flags decide what focus the player is told it has while a customer-service
 * dialog holds focus.
 */
package com.ixvabex.island;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MainActivity extends UnityPlayerActivity
{
    private static final String TAG = "Unity";
    /**
     * Request codes that let onRequestPermissionsResult tell an image-save permission prompt
     * (1001) from a video-save one (1002).
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 1001;
    private static final int REQUEST_SAVE_VIDEO_PERMISSION = 1002;
    /**
     * The decision last applied by syncCustomerServicePlayerFocus. onWindowFocusChanged resets it
     * to false, so the next sync compares against "not forwarded".
     */
    private boolean m_CustomerServiceFocusForwarded;
    /**
     * True only between onResume and onPause; a focus loss is forwarded only while this is set.
     */
    private boolean m_CustomerServiceHostResumed;
    
    /**
     * Any player already held in mUnityPlayer is quit and the field cleared before super.onCreate
     * runs.
     */
    @Override 
    protected void onCreate(Bundle savedInstanceState)
    {
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        } 
        super.onCreate(savedInstanceState);
    }

    /**
     * Every orientation request first passes through
     * CustomerServiceWebView.ResolveRequestedOrientation, which may replace the value before it
     * reaches the platform.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(
                CustomerServiceWebView.ResolveRequestedOrientation(this, requestedOrientation));
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag is set before the sync call so that a dialog focused at resume time can be
        // forwarded straight away.
        m_CustomerServiceHostResumed = true;
        CustomerServiceWebView.OnResume(this);
        syncCustomerServicePlayerFocus(hasWindowFocus());
        GardenApkUpdate.onResume(this);
    }
    
    @Override
    protected void onPause()
    {
        // Teardown runs in the reverse order of onResume. The resumed flag is cleared before
        // syncing, so the sync can only withdraw a forwarded state, never start one.
        GardenApkUpdate.onPause();
        m_CustomerServiceHostResumed = false;
        syncCustomerServicePlayerFocus(hasWindowFocus());
        CustomerServiceWebView.OnPause(this);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Each real focus change invalidates the stored decision. On gaining focus nothing more is
        // done here; on losing it, the sync re-decides from scratch.
        m_CustomerServiceFocusForwarded = false;
        if (hasFocus)
        {
            return;
        }
        syncCustomerServicePlayerFocus(false);
    }

    /**
     * Forwards only when the decision changes. Example: host resumed, a dialog focused, window
     * loses focus gives should = true against a stored false, so the player gets
     * windowFocusChanged(true). A later onPause gives should = false against a stored true, so the
     * player gets windowFocusChanged(false).
     */
    void syncCustomerServicePlayerFocus(boolean playerHasFocus)
    {
        boolean shouldForwardFocusLoss = !playerHasFocus
                && m_CustomerServiceHostResumed
                && CustomerServiceWebView.hasFocusedDialog(this);
        if (shouldForwardFocusLoss == m_CustomerServiceFocusForwarded)
        {
            return;
        }

        m_CustomerServiceFocusForwarded = shouldForwardFocusLoss;
        // The decision value itself is passed as the focus flag. While a focused dialog covers the
        // resumed host, the player is therefore told it still has focus. Calls with playerHasFocus
        // true only update the stored flag.
        if (!playerHasFocus && mUnityPlayer != null)
        {
            mUnityPlayer.windowFocusChanged(shouldForwardFocusLoss);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        CustomerServiceWebView.OnDestroy(this);
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to both helpers; each one is handed the requestCode and decides
        // for itself whether to act.
        CustomerServiceWebView.OnActivityResult(this, requestCode, resultCode, data);
        GardenApkUpdate.onActivityResult(this, requestCode, resultCode);
    }
    
    // Unity调用这个方法
    public void UnityCallNative(String request)
    {
        // A request that fails to parse gets no reply, since no reqId is known to answer to.
        // Unknown uris get code 500, and any exception thrown while dispatching gets 501 with its
        // message.
        NativeBridgeParam param = NativeBridgeParam.fromJson(request);
        if (param == null) {
            Log.e(TAG, "Invalid NativeBridge request");
            return;
        }

        try {
            if (URI_SAVE_IMAGE_TO_GALLERY.equals(param.uri)) {
                SaveImageToGallery(param.reqId, param.reqData);
            } else if (URI_SAVE_VIDEO_TO_GALLERY.equals(param.uri)) {
                SaveVideoToGallery(param.reqId, param.reqData);
            } else if (GardenShare.isShareUri(param.uri)) {
                GardenShare.Result result = GardenShare.handle(this, param.uri, param.reqData);
                // GardenShare answers synchronously, so its code and message are passed straight
                // back under the same reqId and uri.
                sendRsp(param.reqId, param.uri, result.code, result.msg);
            } else {
                sendRsp(param.reqId, param.uri, 500, "UnsupportedNativeCapability");
            }
        } catch (Exception e) {
            sendRsp(param.reqId, param.uri, 501, e.getMessage());
        }
    }
    
    protected void sendRsp(long reqId, String uri, int code, String msg)
    {
        try
        {
            // The reply is wrapped twice. The code and msg are serialised into rspData as a JSON
            // string, inside a NativeBridgeParam with type 2. That param's JSON goes to the
            // NativeCallUnity method of the NativeBridge object.
            NativeBridgeResponse nativeRsp = new NativeBridgeResponse();
            nativeRsp.code = code;
            nativeRsp.msg = msg;
            
            // 构建返回结果 nativeRsp
            NativeBridgeParam param = new NativeBridgeParam();
            param.reqId = reqId;
            param.type = 2;
            param.uri = uri;
            param.rspData = nativeRsp.toJson().toString();

            UnityPlayer.UnitySendMessage("NativeBridge", "NativeCallUnity", param.toJson());
        }
        catch(Exception e)
        {
        }
    }

    protected static final String URI_SAVE_IMAGE_TO_GALLERY = "/native/save_image_to_gallery";
    protected static final String URI_SAVE_VIDEO_TO_GALLERY = "/native/save_video_to_gallery";
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls see the newest launch intent
        // rather than the first one.
        setIntent(intent);
    }

    
    /**
     * A single pending image slot: -1 and null mean nothing is waiting. A second request made
     * while a permission prompt is open overwrites the first.
     */
    private long m_SaveImageReqId = -1;
    private byte[] m_PendingImageData = null;
    
    /**
     * Checks run in order: empty string, Base64 decode failure, then zero decoded bytes, each
     * answered with 501. Only decoded bytes are kept for the permission round-trip, so the string
     * is not decoded twice.
     */
    protected void SaveImageToGallery(long reqId, String base64ImageData)
    {
        try
        {
            if (base64ImageData == null || base64ImageData.isEmpty())
            {
                sendRsp(reqId, URI_SAVE_IMAGE_TO_GALLERY, 501, "图片数据为空");
                return;
            }
            
            
            byte[] imageBytes;
            try
            {
                imageBytes = Base64.decode(base64ImageData, Base64.DEFAULT);
            }
            catch (Exception e)
            {
                Log.e(TAG, "SaveImageToGallery: base64解码失败 - " + e.getMessage());
                sendRsp(reqId, URI_SAVE_IMAGE_TO_GALLERY, 501, "base64解码失败");
                return;
            }
            
            if (imageBytes == null || imageBytes.length == 0)
            {
                Log.e(TAG, "SaveImageToGallery: 图片数据为空");
                sendRsp(reqId, URI_SAVE_IMAGE_TO_GALLERY, 501, "图片数据为空");
                return;
            }
            
            // 检查权限
            if (!HasStoragePermission())
            {
                // 请求权限
                m_PendingImageData = imageBytes;
                m_SaveImageReqId = reqId;
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE_PERMISSION);
                Log.i(TAG, "Requesting WRITE_EXTERNAL_STORAGE permission");
                return;
            }
            
            // 保存图片
            saveImageToGallery(reqId, imageBytes);
        }
        catch (Exception e)
        {
            Log.e(TAG, "SaveImageToGallery exception: " + e.getMessage(), e);
            sendRsp(reqId, URI_SAVE_IMAGE_TO_GALLERY, 501, "Exception:" + e.getMessage());
        }
    }
    
    /**
     * Returns true on API 29 and up without asking the system, because both save paths there write
     * through MediaStore.
     */
    private boolean HasStoragePermission()
    {
        // Android 10+ 使用 MediaStore API，不需要权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return true;
        }
        
        // Android 9 及以下需要 WRITE_EXTERNAL_STORAGE 权限
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            == PackageManager.PERMISSION_GRANTED;
    }
    
    private void saveImageToGallery(long reqId, byte[] imageBytes)
    {
        try
        {
            // The bytes are decoded into a Bitmap and later re-encoded. Any format BitmapFactory
            // reads is therefore stored as JPEG, and unreadable bytes get 501.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null)
            {
                Log.e(TAG, "saveImageToGallery: 图片解码失败");
                sendRsp(reqId, URI_SAVE_IMAGE_TO_GALLERY, 501, "图片解码失败");
                return;
            }
            
            String savedPath = null;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Android 10+ 使用 MediaStore API
                savedPath = saveImageViaMediaStore(bitmap);
            }
            else
            {
                // Android 9 及以下使用传统文件系统
                savedPath = saveImageViaFileSystem(bitmap);
            }
            
            // On success the message is a content URI string on API 29 and up and an absolute file
            // path below it, so Unity receives different forms per OS version.
            if (savedPath != null && !savedPath.isEmpty())
            {
                sendRsp(reqId, URI_SAVE_IMAGE_TO_GALLERY, 200, savedPath);
            }
            else
            {
                sendRsp(reqId, URI_SAVE_IMAGE_TO_GALLERY, 501, "保存失败");
            }
            
            bitmap.recycle();
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveImageToGallery exception: " + e.getMessage(), e);
            sendRsp(reqId, URI_SAVE_IMAGE_TO_GALLERY, 501, "Exception:" + e.getMessage());
        }
    }
    
    /**
     * Creates the gallery entry first and then writes into it. Any failure after the insert
     * deletes the entry, so no empty item is left in the Pictures/Screenshots collection.
     */
    private String saveImageViaMediaStore(Bitmap bitmap)
    {
        Uri uri = null;
        try
        {
            ContentValues values = new ContentValues();
            // The name is unique per millisecond: Screenshot_ followed by
            // System.currentTimeMillis() and .jpg.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Screenshots");
            
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
            {
                Log.e(TAG, "saveImageViaMediaStore: 无法创建 MediaStore 条目");
                return null;
            }
            
            OutputStream outputStream = getContentResolver().openOutputStream(uri);
            if (outputStream == null)
            {
                Log.e(TAG, "saveImageViaMediaStore: 无法打开输出流");
                getContentResolver().delete(uri, null, null);
                return null;
            }
            
            // JPEG quality 95 of 100. A false return is turned into an exception so the catch
            // block removes the entry.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
            outputStream.close();
            if (!compressed)
            {
                throw new IOException("图片写入失败");
            }
            
            Log.i(TAG, "saveImageViaMediaStore: 图片已保存到相册 - " + uri.toString());
            return uri.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveImageViaMediaStore exception: " + e.getMessage(), e);
            if (uri != null)
            {
                getContentResolver().delete(uri, null, null);
            }
            return null;
        }
    }
    
    /**
     * Writes directly into the public Pictures/Screenshots folder, which needs
     * WRITE_EXTERNAL_STORAGE on these older versions. A partly written file is deleted when
     * anything fails.
     */
    private String saveImageViaFileSystem(Bitmap bitmap)
    {
        File imageFile = null;
        try
        {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File screenshotsDir = new File(picturesDir, "Screenshots");
            
            if (!screenshotsDir.exists())
            {
                screenshotsDir.mkdirs();
            }
            
            String fileName = "Screenshot_" + System.currentTimeMillis() + ".jpg";
            imageFile = new File(screenshotsDir, fileName);
            
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
            outputStream.flush();
            outputStream.close();
            if (!compressed)
            {
                throw new IOException("图片写入失败");
            }
            
            // 通知媒体扫描器更新相册
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imageFile);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            
            Log.i(TAG, "saveImageViaFileSystem: 图片已保存到相册 - " + imageFile.getAbsolutePath());
            return imageFile.getAbsolutePath();
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveImageViaFileSystem exception: " + e.getMessage(), e);
            if (imageFile != null)
            {
                imageFile.delete();
            }
            return null;
        }
    }
    
    /**
     * A single pending video slot, kept as a path rather than bytes. The file is looked up again
     * when permission arrives.
     */
    private long m_SaveVideoReqId = -1;
    private String m_PendingVideoPath = null;
    
    /**
     * videoPath must name an existing regular file; directories and missing paths get 501 before
     * any permission is asked.
     */
    protected void SaveVideoToGallery(long reqId, String videoPath)
    {
        try
        {
            if (videoPath == null || videoPath.isEmpty())
            {
                sendRsp(reqId, URI_SAVE_VIDEO_TO_GALLERY, 501, "视频路径为空");
                return;
            }
            
            // 检查文件是否存在
            File videoFile = new File(videoPath);
            if (!videoFile.exists() || !videoFile.isFile())
            {
                sendRsp(reqId, URI_SAVE_VIDEO_TO_GALLERY, 501, "视频文件不存在");
                return;
            }
            
            // Android 10+ 使用 MediaStore API，不需要权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                saveVideoToGallery(reqId, videoFile);
            }
            else
            {
                // Android 9 及以下需要 WRITE_EXTERNAL_STORAGE 权限
                if (!HasStoragePermission())
                {
                    // 请求权限
                    m_PendingVideoPath = videoPath;
                    m_SaveVideoReqId = reqId;
                    ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_SAVE_VIDEO_PERMISSION);
                    Log.i(TAG, "Requesting WRITE_EXTERNAL_STORAGE permission for video");
                    return;
                }
                
                saveVideoToGallery(reqId, videoFile);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "SaveVideoToGallery exception: " + e.getMessage(), e);
            sendRsp(reqId, URI_SAVE_VIDEO_TO_GALLERY, 501, "Exception:" + e.getMessage());
        }
    }
    
    private void saveVideoToGallery(long reqId, File videoFile)
    {
        try
        {
            String savedPath = null;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Android 10+ 使用 MediaStore API
                savedPath = saveVideoViaMediaStore(videoFile);
            }
            else
            {
                // Android 9 及以下使用传统文件系统
                savedPath = saveVideoViaFileSystem(videoFile);
            }
            
            if (savedPath != null && !savedPath.isEmpty())
            {
                sendRsp(reqId, URI_SAVE_VIDEO_TO_GALLERY, 200, savedPath);
            }
            else
            {
                sendRsp(reqId, URI_SAVE_VIDEO_TO_GALLERY, 501, "保存失败");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveVideoToGallery exception: " + e.getMessage(), e);
            sendRsp(reqId, URI_SAVE_VIDEO_TO_GALLERY, 501, "Exception:" + e.getMessage());
        }
    }
    
    /**
     * Keeps the source file's name and copies its bytes into a new Movies/GardenGrows entry. The
     * MIME type is always video/mp4, whatever the extension.
     */
    private String saveVideoViaMediaStore(File videoFile)
    {
        Uri uri = null;
        try
        {
            String displayName = videoFile.getName();
            if (displayName == null || displayName.isEmpty())
            {
                // A fallback name, Recording_ plus current milliseconds plus .mp4, used only if
                // the source name comes back empty.
                displayName = "Recording_" + System.currentTimeMillis() + ".mp4";
            }
            
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/GardenGrows");
            
            uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
            {
                Log.e(TAG, "saveVideoViaMediaStore: 无法创建 MediaStore 条目");
                return null;
            }
            
            // 复制文件内容
            try (OutputStream outputStream = getContentResolver().openOutputStream(uri);
                 FileInputStream inputStream = new FileInputStream(videoFile))
            {
                if (outputStream == null)
                {
                    getContentResolver().delete(uri, null, null);
                    return null;
                }
                
                byte[] buffer = new byte[8192];
                int length;
                // Copies in 8192-byte chunks. read returns -1 at end of file, which ends the loop.
                while ((length = inputStream.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, length);
                }
            }
            
            Log.i(TAG, "saveVideoViaMediaStore: 视频已保存到媒体库 - " + uri.toString());
            return uri.toString();
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveVideoViaMediaStore exception: " + e.getMessage(), e);
            if (uri != null)
            {
                getContentResolver().delete(uri, null, null);
            }
            return null;
        }
    }
    
    /**
     * Copies into the public Movies/GardenGrows folder under the source name. FileOutputStream
     * truncates, so an existing file of the same name is overwritten.
     */
    private String saveVideoViaFileSystem(File videoFile)
    {
        try
        {
            File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File gardenDir = new File(moviesDir, "GardenGrows");
            
            if (!gardenDir.exists())
            {
                gardenDir.mkdirs();
            }
            
            String displayName = videoFile.getName();
            if (displayName == null || displayName.isEmpty())
            {
                displayName = "Recording_" + System.currentTimeMillis() + ".mp4";
            }
            
            File destFile = new File(gardenDir, displayName);
            
            // 复制文件
            copyFile(videoFile, destFile);
            
            // 通知媒体扫描器更新相册
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(destFile);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            
            Log.i(TAG, "saveVideoViaFileSystem: 视频已保存到媒体库 - " + destFile.getAbsolutePath());
            return destFile.getAbsolutePath();
        }
        catch (Exception e)
        {
            Log.e(TAG, "saveVideoViaFileSystem exception: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Both streams are closed by try-with-resources even when a read or write fails. The
     * IOException reaches saveVideoViaFileSystem, which turns it into a null result.
     */
    private void copyFile(File src, File dst) throws IOException
    {
        try (FileInputStream inputStream = new FileInputStream(src);
             FileOutputStream outputStream = new FileOutputStream(dst))
        {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, length);
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is first relayed to CustomerServiceWebView, whatever the request
        // code, before the storage requests are handled.
        CustomerServiceWebView.OnRequestPermissionsResult(this, requestCode, grantResults);
        
        if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION)
        {
            // An empty grantResults array, as when the prompt is cancelled, is treated as a
            // denial. Denial always answers with the stored reqId and clears the slot.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // 权限已授予，继续保存图片
                if (m_PendingImageData != null)
                {
                    // saveImageToGallery sends its own success or failure reply, so only the slot
                    // is cleared afterwards.
                    saveImageToGallery(m_SaveImageReqId, m_PendingImageData);
                    m_PendingImageData = null;
                    m_SaveImageReqId = -1;
                }
            }
            else
            {
                // 权限被拒绝
                Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
                sendRsp(m_SaveImageReqId, URI_SAVE_IMAGE_TO_GALLERY, 501, "权限被拒绝");
                m_PendingImageData = null;
                m_SaveImageReqId = -1;
            }
        }
        else if (requestCode == REQUEST_SAVE_VIDEO_PERMISSION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // 权限已授予，继续保存视频
                if (m_PendingVideoPath != null)
                {
                    File videoFile = new File(m_PendingVideoPath);
                    // The file is checked again because it may have been removed while the
                    // permission dialog was open.
                    if (videoFile.exists())
                    {
                        saveVideoToGallery(m_SaveVideoReqId, videoFile);
                    }
                    else
                    {
                        sendRsp(m_SaveVideoReqId, URI_SAVE_VIDEO_TO_GALLERY, 501, "视频文件不存在");
                    }
                    m_PendingVideoPath = null;
                    m_SaveVideoReqId = -1;
                }
            }
            else
            {
                // 权限被拒绝
                Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission denied for video");
                sendRsp(m_SaveVideoReqId, URI_SAVE_VIDEO_TO_GALLERY, 501, "权限被拒绝");
                m_PendingVideoPath = null;
                m_SaveVideoReqId = -1;
            }
        }
    }
}
