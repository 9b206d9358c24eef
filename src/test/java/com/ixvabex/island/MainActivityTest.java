/*
 * Exercises MainActivity as Unity's host, covering lifecycle forwarding to UnityPlayer and the
 * JSON native bridge. UnityCallNative takes a request with reqId, type 1, uri and reqData. It
 * answers through NativeBridge's NativeCallUnity with type 2 and an rspData JSON holding code and
 * msg. call() wraps that round trip and checks the envelope, so the tests only inspect code and
 * msg. The media tests read back the ContentResolver inserts recorded by Robolectric to check
 * where gallery saves land.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** An 8x8 red PNG, as Unity would encode a screenshot. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mM4ISeHFTEMLQkAkL9BAc9woTwAAAAASUVORK5CYII=";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting from the package's launcher intent also checks that the manifest makes
        // MainActivity the launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    /**
     * Every request uses reqId 7, so the reply is matched by reqId and uri; rspData is itself a
     * JSON string and is parsed a second time.
     */
    private JSONObject call(String uri, String reqData) throws Exception {
        JSONObject request = new JSONObject().put("reqId", 7).put("type", 1).put("uri", uri).put("reqData", reqData);
        activity.UnityCallNative(request.toString());
        JSONObject reply = new JSONObject(UnityMessages.last("NativeBridge|NativeCallUnity"));
        assertEquals(7, reply.getLong("reqId"));
        assertEquals(2, reply.getInt("type"));
        assertEquals(uri, reply.getString("uri"));
        return new JSONObject(reply.getString("rspData"));
    }

    /**
     * Returns the values of the most recent insert; throws if nothing has been inserted.
     */
    private ContentValues lastInsert() {
        return Shadows.shadowOf(activity.getContentResolver()).getInsertStatements()
            .get(Shadows.shadowOf(activity.getContentResolver()).getInsertStatements().size() - 1).getContentValues();
    }

    @Test
    public void hostsThePlayerThroughItsLifecycle() {
        // setup() must have registered this activity as UnityPlayer's current activity.
        assertSame(activity, UnityPlayer.currentActivity);
        Intent next = new Intent("next");
        controller.newIntent(next);
        assertSame(next, activity.getIntent());
        controller.pause().stop().destroy();
        // Destroying the activity must make the player quit, which shows up as a "quit" message
        // under the UnityPlayer log tag.
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(item -> item.msg.equals("quit")));
    }

    @Test
    public void savesImageAsJpegInScreenshots() throws Exception {
        // The PNG is sent as bare base64, and the reply's msg carries the content URI of the saved
        // row.
        JSONObject response = call("/native/save_image_to_gallery", PNG);
        assertEquals(200, response.getInt("code"));
        Uri saved = Uri.parse(response.getString("msg"));
        assertEquals("content", saved.getScheme());
        ContentValues values = lastInsert();
        assertEquals("Pictures/Screenshots", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
            byte[] head = new byte[2];
            assertEquals(2, in.read(head));
            // The first two bytes FF D8 are the JPEG start-of-image marker, showing that the PNG
            // was re-encoded rather than copied.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
        }
    }

    @Test
    public void refusesBadImageData() throws Exception {
        // Empty and whitespace-only data are rejected before decoding. "=abc" fails base64
        // decoding, and valid base64 of non-image bytes fails at image decoding with code 501.
        assertEquals("图片数据为空", call("/native/save_image_to_gallery", "").getString("msg"));
        assertEquals("图片数据为空", call("/native/save_image_to_gallery", "   ").getString("msg"));
        assertEquals("base64解码失败", call("/native/save_image_to_gallery", "=abc").getString("msg"));
        JSONObject undecodable = call("/native/save_image_to_gallery",
            Base64.encodeToString("not an image".getBytes(), Base64.NO_WRAP));
        assertEquals(501, undecodable.getInt("code"));
        assertEquals("图片解码失败", undecodable.getString("msg"));
    }

    @Test
    public void copiesVideoIntoGardenGrows() throws Exception {
        File video = new File(activity.getCacheDir(), "clip.mp4");
        // 20000 bytes of a repeating 0..255 pattern, enough that a partial or reordered copy would
        // fail the byte-for-byte comparison below.
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(video.toPath(), bytes);
        JSONObject response = call("/native/save_video_to_gallery", video.getPath());
        assertEquals(200, response.getInt("code"));
        assertEquals("Movies/GardenGrows", lastInsert().getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals("clip.mp4", lastInsert().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(response.getString("msg")))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // The source file remains after the save, so the bridge copies rather than moves it.
        assertTrue(video.isFile());
    }

    @Test
    public void refusesMissingVideo() throws Exception {
        assertEquals("视频路径为空", call("/native/save_video_to_gallery", "").getString("msg"));
        // A path that does not exist gives code 501 with its own message, distinct from the
        // empty-path message.
        JSONObject missing = call("/native/save_video_to_gallery", new File(activity.getCacheDir(), "none.mp4").getPath());
        assertEquals(501, missing.getInt("code"));
        assertEquals("视频文件不存在", missing.getString("msg"));
    }

    @Test
    public void answersUnknownUriAndIgnoresUnparsableRequest() throws Exception {
        JSONObject response = call("/native/unknown", "{}");
        // Unknown uris still get a reply, with code 500.
        assertEquals(500, response.getInt("code"));
        assertEquals("UnsupportedNativeCapability", response.getString("msg"));
        int before = UnityMessages.all().size();
        // Unparsable input produces no message at all, so the count of sent messages stays the
        // same.
        activity.UnityCallNative("not json");
        assertEquals(before, UnityMessages.all().size());
        assertNull(NativeBridgeParam.fromJson(null));
    }
}
