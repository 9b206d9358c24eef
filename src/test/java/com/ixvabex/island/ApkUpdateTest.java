/*
 * Exercises GardenApkUpdate against Robolectric's DownloadManager shadow and reads the JSON state
 * after each step. The download id saved in the garden_apk_update preferences under downloadId
 * links the update to its shadow request. The tests then set that request's status, byte counts
 * and file directly, playing the system's part.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    private static final String URL = "https://cdn.example.com/island-0.16.0.apk";

    private static JSONObject state(MainActivity activity) throws Exception {
        // Idling first lets posted work finish, so the state reflects the last call.
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(GardenApkUpdate.getState(activity));
    }

    @Test
    public void downloadsReportsProgressAndValidatesBeforeInstalling() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(GardenApkUpdate.isSupported(activity));
        GardenApkUpdate.start(activity, "http://cdn.example.com/island.apk", "0.16.0");
        // A plain http address is refused with an error and queues nothing; the request count of 2
        // checked below proves that.
        assertEquals("更新地址无效，请联系客服。", state(activity).getString("error"));

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Robolectric numbers downloads from 0; the system's first one is an earlier download.
        manager.enqueue(new DownloadManager.Request(android.net.Uri.parse("https://example.com/other")));
        GardenApkUpdate.start(activity, URL, "0.16.0");
        assertEquals("downloading", state(activity).getString("status"));
        // The two requests are the test's own earlier download plus the update.
        assertEquals(2, downloads.getRequestCount());
        long id = activity.getSharedPreferences("garden_apk_update", Context.MODE_PRIVATE).getLong("downloadId", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(URL, request.getUri().toString());
        assertEquals("application/vnd.android.package-archive", request.getMimeType().toString());
        // 512 of 2048 bytes in a paused download must show up as status paused with those two
        // counts.
        request.setBytesSoFar(512);
        request.setTotalSize(2048);
        request.setStatus(DownloadManager.STATUS_PAUSED);
        JSONObject paused = state(activity);
        assertEquals("paused", paused.getString("status"));
        assertEquals(512, paused.getLong("downloadedBytes"));
        assertEquals(2048, paused.getLong("totalBytes"));

        // Starting again with the same address and version while paused keeps the existing
        // download, so the count stays at 2.
        GardenApkUpdate.start(activity, URL, "0.16.0");
        assertEquals("paused", state(activity).getString("status"));
        assertEquals(2, downloads.getRequestCount());

        // The system finishes the download into the requested file; this one is no package.
        File apk = new File(request.getDestination().getPath());
        // The file is requested in an apk-update folder under the app's external downloads
        // directory.
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk-update"), apk.getParentFile());
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Pausing and resuming the activity is what gets the finished download checked here.
        controller.pause().resume();
        JSONObject installed = state(activity);
        // Three bytes are no valid package, so validation marks the update failed with an error.
        assertEquals("failed", installed.getString("status"));
        assertEquals("下载的安装包与当前游戏不匹配，请联系客服。", installed.getString("error"));
    }

    @Test
    public void reportsFailedDownloadAndRestartsAfterFailure() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        GardenApkUpdate.start(activity, URL, "0.16.1");
        // Idling through state lets the start finish before its download id is read.
        state(activity);
        long first = activity.getSharedPreferences("garden_apk_update", Context.MODE_PRIVATE).getLong("downloadId", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(first));
        request.setStatus(DownloadManager.STATUS_FAILED);
        JSONObject failed = state(activity);
        assertEquals("failed", failed.getString("status"));
        GardenApkUpdate.start(activity, URL, "0.16.1");
        assertEquals("downloading", state(activity).getString("status"));
        // After a failure, a new start queues a fresh download with a different id instead of
        // reusing the failed one.
        assertNotEquals(first, activity.getSharedPreferences("garden_apk_update", Context.MODE_PRIVATE).getLong("downloadId", -1));
    }
}
