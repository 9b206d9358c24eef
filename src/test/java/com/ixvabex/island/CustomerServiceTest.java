/*
 * Plays both Unity and the web page around CustomerServiceWebView in a Robolectric MainActivity.
 * Unity calls go through the static methods, and page messages go through
 * WebViewCompat.postMessageFromPage on the __CustomerServiceTransport channel. Every answer is
 * read back as the last event for NativeBridge's OnCustomerServiceNativeMessage. openAndRequest
 * brings session 3 to the point where the page has asked for something. The tests then cover
 * replies, navigation limits, configuration checks and the media picker, and the teardown closes
 * session 3 so no dialog carries over.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    private static final String PAGE = "https://cs.example.com/chat";
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void close() {
        CustomerServiceWebView.Close(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String config(int session, String url, String method) throws Exception {
        // unity_object and unity_method name where events go; rejectsBadConfigurationBeforeOpening
        // shows that OnMessage is refused as a destination.
        return new JSONObject().put("session_id", session).put("url", url).put("title", "客服")
            .put("unity_object", "NativeBridge").put("unity_method", method).toString();
    }

    /** The last bridge event Unity received, or null. */
    private static JSONObject event() throws Exception {
        String last = UnityMessages.last("NativeBridge|OnCustomerServiceNativeMessage");
        return last == null ? null : new JSONObject(last);
    }

    private static WebView find(View view) {
        // Depth-first search that returns the first WebView in the tree, or null when there is
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens session 3 as Unity does and plays the page until it asked for something: the request id. */
    private String openAndRequest(String method) throws Exception {
        CustomerServiceWebView.Open(config(3, PAGE, "OnCustomerServiceNativeMessage"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", event().getString("kind"));
        // The page lives in a dialog, so the WebView is searched for under that dialog's decor
        // view.
        webView = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Faking the page start is what moves the session from ready to navigated.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        assertEquals("navigated", event().getString("kind"));
        // The page first announces document doc-1 and then calls the method. payload is a JSON
        // string nested in the message, so its quotes are escaped twice, and the request event
        // carries it unescaped.
        post("{\"document\":\"doc-1\",\"method\":\"ready\"}");
        post("{\"document\":\"doc-1\",\"method\":\"" + method + "\",\"payload\":\"{\\\"a\\\":1}\"}");
        JSONObject request = event();
        assertEquals("request", request.getString("kind"));
        assertEquals(method, request.getString("method"));
        assertEquals("{\"a\":1}", request.getString("payload"));
        return request.getString("request_id");
    }

    private void post(String message) {
        // The message claims the page's own origin and the main frame, and the call must return
        // true.
        assertTrue(WebViewCompat.postMessageFromPage(webView, "__CustomerServiceTransport", message,
            Uri.parse("https://cs.example.com"), true));
    }

    @Test
    public void opensPageBridgesRequestsAndClosesNatively() throws Exception {
        String requestId = openAndRequest("getUserInfo");
        // The activity is held in portrait while the page is shown; the last assertion checks that
        // portrait is released after closing.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        CustomerServiceWebView.Reply(3, requestId, "window.user={id:1};", false);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The evaluated script wraps Unity's reply and targets doc-1, the document that asked.
        assertTrue(script.contains("window.user={id:1};") && script.contains("\"doc-1\""));
        CustomerServiceWebView.Reply(3, requestId, "window.again=1;", false);
        shadowOf(Looper.getMainLooper()).idle();
        // A second Reply to the same request id evaluates nothing new, so each request is answered
        // once.
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());

        JSONObject info = new JSONObject(CustomerServiceWebView.GetSystemInfo(3));
        assertTrue(info.has("device_name") && info.has("system_version") && info.has("notification_authorized"));
        // Session 4 is not open, so its system info is an empty object.
        assertEquals("{}", CustomerServiceWebView.GetSystemInfo(4));
        CustomerServiceWebView.SetNavigationBarHidden(3, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding the navigation bar sets the first child of the WebView's parent to GONE.
        assertEquals(View.GONE, ((ViewGroup) webView.getParent()).getChildAt(0).getVisibility());

        post("{\"document\":\"doc-1\",\"method\":\"closeWebView\",\"payload\":\"{}\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // closeWebView first reaches Unity as an ordinary request. The dialog stays until the
        // callback of the last evaluated script receives true.
        assertEquals("request", event().getString("kind"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // Only then does Unity get the closed event, and the dialog go away.
        assertEquals("{\"kind\":\"closed\",\"session_id\":3}", event().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void failsNavigationOffOriginAndBackCloses() throws Exception {
        openAndRequest("redirectTo");
        // A main-frame, non-redirect GET to another origin must be overridden, which keeps the
        // WebView from loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
            new android.webkit.WebResourceRequest() {
                public Uri getUrl() { return Uri.parse("https://evil.example.com/"); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
            }));
        post("{\"document\":\"doc-1\",\"method\":\"notABridgeMethod\",\"payload\":\"{}\"}");
        // An unknown method name is still passed to Unity as a request rather than refused.
        assertEquals("request", event().getString("kind"));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://evil.example.com/", null);
        // Once the page actually starts on another origin, the session closes, and some recorded
        // message carries code 403.
        assertEquals("closed", event().getString("kind"));
        assertTrue(UnityMessages.all().stream().anyMatch(m -> m.contains("\"code\":403")));

        openAndRequest("getSystemInfo");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Releasing the back key on the dialog closes the session at once.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("{\"kind\":\"closed\",\"session_id\":3}", event().toString());
    }

    @Test
    public void rejectsBadConfigurationBeforeOpening() throws Exception {
        CustomerServiceWebView.Open(config(3, "http://cs.example.com/chat", "OnCustomerServiceNativeMessage"));
        shadowOf(Looper.getMainLooper()).idle();
        // An http page is refused with code 400 before anything opens.
        assertEquals("{\"kind\":\"error\",\"session_id\":3,\"code\":400,\"message\":\"Invalid customer service configuration\"}",
            event().toString());
        CustomerServiceWebView.Open(config(3, PAGE, "OnMessage"));
        shadowOf(Looper.getMainLooper()).idle();
        // The error still arrives at OnCustomerServiceNativeMessage, even though the configured
        // method was OnMessage.
        assertEquals("Invalid bridge destination", event().getString("message"));
        CustomerServiceWebView.Open("{");
        shadowOf(Looper.getMainLooper()).idle();
        // Unparseable config has no session id to echo, so the error carries 0.
        assertEquals(0, event().getInt("session_id"));
        // None of the three attempts created a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Runs the main looper until the media worker has answered. */
    private static JSONObject mediaEvent() throws Exception {
        // Polls up to 500 times at 10 ms. A timeout returns null, which makes the caller's next
        // read throw.
        for (int i = 0; i < 500; i++) {
            JSONObject event = event();
            if (event != null && "media".equals(event.getString("kind"))) return event;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void picksAndCompressesAnImageFromTheAlbum() throws Exception {
        String requestId = openAndRequest("chooseMedia");
        // Album source with album_with_camera set shows a two-button choice dialog before any
        // picker.
        CustomerServiceWebView.ChooseMedia(3, requestId, "{\"selected_type\":\"image\",\"source_type\":\"album\",\"count\":1,\"album_with_camera\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("相册", options.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("拍摄", options.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The positive button opens the system document picker for images.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // The picker hands back a 400x300 photo of noise, well over 100 KiB.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        // Seed 7 makes the noise repeatable, and noise barely compresses, so the quality-100 JPEG
        // exceeds 100 KiB (102400 bytes).
        for (int y = 0; y < 300; y++) for (int x = 0; x < 400; x++) photo.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        assertTrue(jpeg.size() > 100 * 1024);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A12");
        // The shadow content resolver serves the JPEG bytes for the picked URI, and the OK result
        // hands that URI back.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        JSONObject media = mediaEvent();
        assertEquals(0, media.getInt("code"));
        JSONObject file = media.getJSONArray("files").getJSONObject(0);
        assertEquals("image/jpeg", file.getString("mime_type"));
        assertEquals(400, file.getInt("width"));
        assertEquals(300, file.getInt("height"));
        File output = new File(file.getString("path"));
        // Width and height stay 400 by 300 while the file shrinks, so the output was recompressed,
        // not scaled down.
        assertTrue(output.isFile() && output.length() < jpeg.size());

        String second = requestAgain("chooseMedia");
        CustomerServiceWebView.ChooseMedia(3, second, "{}");
        // A new chooseMedia made before the first request's media is released is answered with
        // 409.
        assertEquals(409, mediaEvent().getInt("code"));
        CustomerServiceWebView.ReleaseMedia(3, requestId);
        CustomerServiceWebView.Reply(3, requestId, "", false);
        // The output's folder goes away only after ReleaseMedia and the Reply, so the loop idles
        // and sleeps up to 500 times waiting for it.
        for (int i = 0; i < 500 && output.getParentFile().exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(output.getParentFile().exists());
    }

    private String requestAgain(String method) throws Exception {
        post("{\"document\":\"doc-1\",\"method\":\"" + method + "\",\"payload\":\"{}\"}");
        return event().getString("request_id");
    }

    @Test
    public void answersBadOptionsCancelAndPermissionDenial() throws Exception {
        String requestId = openAndRequest("chooseMedia");
        // A count of 0 is answered with 400 without any picker.
        CustomerServiceWebView.ChooseMedia(3, requestId, "{\"count\":0}");
        JSONObject bad = mediaEvent();
        assertEquals(400, bad.getInt("code"));
        CustomerServiceWebView.ChooseMedia(3, requestAgain("chooseMedia"), "{\"selected_type\":\"audio\"}");
        assertEquals("Invalid selected_type", mediaEvent().getString("message"));

        String album = requestAgain("chooseMedia");
        // Empty options go straight to the document picker, with no choice dialog.
        CustomerServiceWebView.ChooseMedia(3, album, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", mediaEvent().getString("message"));
        // Both reads see the same latest event: a cancelled picker answers code 102 with the
        // message Cancelled.
        assertEquals(102, mediaEvent().getInt("code"));

        // The cancelled album request is answered before the camera request is made.
        CustomerServiceWebView.Reply(3, album, "", false);
        CustomerServiceWebView.ChooseMedia(3, requestAgain("chooseMedia"), "{\"source_type\":\"camera\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Camera source asks for the CAMERA permission before starting anything.
        ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.CAMERA, permission.requestedPermissions[0]);
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions,
            new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        // A denial is reported as code 403 with the message Camera permission denied.
        assertEquals(403, mediaEvent().getInt("code"));
        assertEquals("Camera permission denied", mediaEvent().getString("message"));
    }
}
