/*
 * Hosts a customer service web page in a full-screen dialog over the Unity activity and relays a
 * fixed set of page calls to Unity as JSON events. Unity's static entry points mostly post to the
 * main thread, where Open validates the config and builds a Session that injects a bridge script
 * giving each page load a random document token. Every page request is recorded against that
 * token, so replies and media results are dropped once the page navigates or the session closes.
 * Only one session is current, and opening another closes it first. Each session locks the
 * activity to portrait and restores the earlier orientation on close.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade called from Unity and from the activity's lifecycle hooks. It has no instance
 * state and its constructor is private, so all shared state lives in the two static session fields
 * below.
 */
public final class CustomerServiceWebView {
    /**
     * Name of the JavaScript object that addWebMessageListener exposes to pages of the session
     * origin. The document-start script reads window[TRANSPORT] and posts every bridge message
     * through it.
     */
    private static final String TRANSPORT = "__CustomerServiceTransport";
    /**
     * Page calls the bridge accepts. The same set is serialized into the injected script to build
     * window.__JSInterface, and receive drops any method not in it, so a name added here is
     * exposed on both sides at once.
     */
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
                "getUserInfo",
                "getSystemInfo",
                "chooseMedia",
                "closeWebView",
                "redirectTo",
                "eventTrack",
                "hideNavagationBar",
                "contactOnlineService",
                "getNativePerformanceTime"));

    /**
     * Open, Close, Reply, ChooseMedia, ReleaseMedia and SetNavigationBarHidden post their work
     * here. GetSystemInfo runs on the caller's thread instead and reads only final or volatile
     * Session fields.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * The single live session, or null. Open sets it before Session.open runs, and Session.close
     * clears it only while it still points to that session. It is volatile because GetSystemInfo
     * and the lifecycle hooks read it without posting.
     */
    private static volatile Session current;
    /**
     * A closed session that has asked its activity for the saved fixed orientation and is waiting
     * for the display rotation to match before it reapplies the original policy. There is at most
     * one at a time, and stopOrientationRestore clears it.
     */
    private static volatile Session restoringOrientation;

    private CustomerServiceWebView() {}

    /**
     * Lets the activity override an orientation request. While an open session owns this
     * activity's orientation the answer is portrait. While a closed session is restoring it, the
     * answer is that session's saved fixed orientation. Otherwise the requested value passes
     * through, so a request for landscape during a restore that saved reverse landscape returns
     * reverse landscape.
     */
    static int ResolveRequestedOrientation(Activity activity, int requested) {
        final Session session = current;
        if (session != null
                    && session.activity == activity
                    && !session.closed
                    && session.orientationOwned)
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        final Session restoring = restoringOrientation;
        return restoring != null && restoring.activity == activity
                    ? restoring.previousFixedOrientation
                    : requested;
    }

    /**
     * Entry point from Unity. configJSON must hold a positive session_id, an https url with a host
     * and no user info, unity_object and unity_method naming the bridge exactly, and title.
     * media_blob_script and image_blob_script are optional. Each rejection emits an error event
     * carrying the parsed id and returns before any session is built.
     */
    public static void Open(String configJSON) {
        // Taken on the calling thread, so the logged elapsed times include the wait for the main
        // thread.
        final long diagnosticStartedAt = SystemClock.elapsedRealtime();
        UI.post(
                () -> {
                    // Stays 0 until session_id is parsed, so a config that fails to parse reports
                    // its error as session 0.
                    int sessionId = 0;
                    Session session = null;
                    // Names the current step so the catch block can log where Open failed before a
                    // Session exists. Once a Session exists, its openStage is used instead.
                    String stage = "config";
                    logStage(sessionId, diagnosticStartedAt, stage, "begin");
                    try {
                        final JSONObject config = new JSONObject(configJSON);
                        sessionId = config.getInt("session_id");
                        final Uri uri = Uri.parse(config.getString("url"));
                        if (sessionId <= 0 || !isHttps(uri) || uri.getUserInfo() != null) {
                            logStage(sessionId, diagnosticStartedAt, stage, "rejected-invalid-page");
                            emitError(sessionId, 400, "Invalid customer service configuration");
                            return;
                        }
                        // emit always sends to the hard-coded NativeBridge object and method, so
                        // the config must name exactly those or the open is refused.
                        if (!"NativeBridge".equals(config.getString("unity_object"))
                                || !"OnCustomerServiceNativeMessage"
                                        .equals(config.getString("unity_method"))) {
                            logStage(sessionId, diagnosticStartedAt, stage, "rejected-bridge-destination");
                            emitError(sessionId, 400, "Invalid bridge destination");
                            return;
                        }
                        logStage(sessionId, diagnosticStartedAt, stage, "accepted");
                        stage = "activity";
                        // Open uses whichever activity Unity currently holds. A finishing or
                        // destroyed activity cannot host the dialog, so the open fails with 500.
                        final Activity activity = UnityPlayer.currentActivity;
                        if (activity == null
                                || activity.isFinishing()
                                || activity.isDestroyed()) {
                            logStage(
                                    sessionId,
                                    diagnosticStartedAt,
                                    stage,
                                    activity == null ? "missing" : "unavailable");
                            emitError(sessionId, 500, "Activity unavailable");
                            return;
                        }
                        logStage(sessionId, diagnosticStartedAt, stage, "available");
                        stage = "capabilities";
                        // The three feature flags are logged through diagnosticFeatureSupport,
                        // which turns an exception from the probe into text, before the real check
                        // below.
                        logStage(
                                sessionId,
                                diagnosticStartedAt,
                                stage,
                                "WEB_MESSAGE_LISTENER="
                                            + diagnosticFeatureSupport(
                                                        WebViewFeature.WEB_MESSAGE_LISTENER)
                                            + ", DOCUMENT_START_SCRIPT="
                                            + diagnosticFeatureSupport(
                                                        WebViewFeature.DOCUMENT_START_SCRIPT)
                                            + ", MULTI_PROFILE="
                                            + diagnosticFeatureSupport(
                                                        WebViewFeature.MULTI_PROFILE));
                        // All three features are required: the message listener for the
                        // page-to-native channel, document-start scripts for the injected bridge
                        // and token, and multi-profile for the per-session profile. If any is
                        // missing, the open fails with 501 before a session is created.
                        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                                    || !WebViewFeature.isFeatureSupported(
                                                WebViewFeature.DOCUMENT_START_SCRIPT)
                                    || !WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                            logStage(sessionId, diagnosticStartedAt, stage, "rejected");
                            emitError(
                                    sessionId,
                                    501,
                                    "System WebView does not support a secure customer service session");
                            return;
                        }
                        stage = "replace-session";
                        // Only one session may live at a time. The previous one is closed first,
                        // which releases its dialog and profile and starts its orientation restore
                        // before the new session requests portrait.
                        if (current != null) {
                            logStage(
                                    sessionId,
                                    diagnosticStartedAt,
                                    stage,
                                    "closing-previous");
                            current.close();
                        }
                        stage = "session-create";
                        session = new Session(activity, sessionId, uri);
                        session.diagnosticStartedAt = diagnosticStartedAt;
                        // current is set before open runs. If open throws partway, the catch block
                        // finds this session by id and closes it, which tears down whatever open
                        // had built.
                        current = session;
                        session.open(config.getString("title"), uri.toString(), config);
                    } catch (Exception failure) {
                        // Session.openStage holds the last stage that logOpenStage recorded, which
                        // names the step inside open that threw.
                        final String failedStage = session != null ? session.openStage : stage;
                        final Throwable cause = failure.getCause();
                        Log.w(
                                    "CustomerService",
                                    "Open failed. Session: "
                                                + sessionId
                                                + ", Stage: "
                                                + failedStage
                                                + ", ElapsedMs: "
                                                + (SystemClock.elapsedRealtime()
                                                            - diagnosticStartedAt)
                                                + ", Exception: "
                                                + failure.getClass().getName()
                                                + ", CauseType: "
                                                + (cause == null
                                                            ? "none"
                                                            : cause.getClass().getName()));
                        emitError(sessionId, 500, "Customer service could not open");
                        // Only a session with the failing id is closed. If the exception came
                        // before current was replaced, an older session with a different id stays
                        // open.
                        if (current != null && current.id == sessionId) current.close();
                    }
                });
    }

    /**
     * Closes the session only if it is current, not closed and matches sessionId. A stale id is
     * logged as stale-or-closed and otherwise ignored.
     */
    public static void Close(int sessionId) {
        UI.post(
                () -> {
                    final Session session = find(sessionId);
                    logStage(
                            sessionId,
                            session == null
                                        ? SystemClock.elapsedRealtime()
                                        : session.diagnosticStartedAt,
                            "close-request",
                            session == null ? "stale-or-closed" : "accepted");
                    if (session != null) session.close();
                });
    }

    /**
     * Answers a page request. code is JavaScript that runs in the page only while the page still
     * holds the document token the request was recorded under. close asks for the session to end
     * after the script runs. CustomerServiceMedia.onReply is told about every reply, including
     * stale ones.
     */
    public static void Reply(int sessionId, String requestId, String code, boolean close) {
        UI.post(
                () -> {
                    final Session session = find(sessionId);
                    if (session == null || !session.hasRequest(requestId)) {
                        CustomerServiceMedia.onReply(sessionId, requestId);
                        return;
                    }
                    CustomerServiceMedia.onReply(sessionId, requestId);
                    // The request is removed whatever happens next, so a second Reply with the
                    // same id takes the stale path above.
                    final String document = session.requests.remove(requestId);
                    final String script = code == null ? "" : code;
                    // With nothing to run and no close wanted, the request is simply consumed.
                    if (script.isEmpty() && !close) return;
                    // Wraps the script so that it returns false without running when the page's
                    // __customerServiceDocument no longer equals the recorded token, for example
                    // after a reload gave the page a new token. The script runs in its own
                    // function with exceptions swallowed, and the wrapper then returns true. The
                    // newline before the closing brace keeps a trailing line comment in the script
                    // from hiding the wrapper's end.
                    final String guarded =
                                "(function(){"
                                            + "if(window.__customerServiceDocument!=="
                                            + JSONObject.quote(document)
                                            + ")return false;"
                                            + "try{(function(){"
                                            + script
                                            + "\n})();}catch(e){}return true;})();";
                    try {
                        session.webView.evaluateJavascript(
                                guarded,
                                result -> {
                                    // The callback receives the wrapper's return value as a JSON
                                    // string, so "false" means the token check failed and the page
                                    // stays open. The session must also still be active and on the
                                    // same document when the callback arrives.
                                    if (close
                                                && !"false".equals(result)
                                                && session.isActive()
                                                && document.equals(session.document)) {
                                        session.close();
                                    }
                                });
                    } catch (RuntimeException ignored) {
                        // If evaluateJavascript throws, a requested close still happens as long as
                        // the session and document are unchanged.
                        if (close
                                    && session.isActive()
                                    && document.equals(session.document)) {
                            session.close();
                        }
                    }
                });
    }

    /**
     * Called synchronously from Unity and returns a JSON string, or "{}" for an unknown or closed
     * session. status_bar_height and safe_area appear only after the first insets pass has
     * replaced the initial -1. network is omitted when the active network has none of the three
     * listed transports, and the whole network block is skipped on SecurityException.
     */
    public static String GetSystemInfo(int sessionId) {
        final Session session = find(sessionId);
        if (session == null) return "{}";
        final JSONObject info = new JSONObject();
        put(info, "device_name", Build.MODEL);
        put(info, "device_model", Build.DEVICE);
        put(info, "system_version", Build.VERSION.RELEASE);
        put(info, "webview_init_duration", session.initDuration);
        if (session.statusBarHeight >= 0) {
            put(info, "status_bar_height", session.statusBarHeight);
            final JSONObject safeArea = new JSONObject();
            put(safeArea, "bottom", session.bottomInset);
            put(info, "safe_area", safeArea);
        }
        final NotificationManager notifications =
                    (NotificationManager) session.activity.getSystemService(
                            Context.NOTIFICATION_SERVICE);
        if (notifications != null)
            put(info, "notification_authorized", notifications.areNotificationsEnabled());
        try {
            final ConnectivityManager connectivity =
                        (ConnectivityManager) session.activity.getSystemService(
                                Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                final NetworkCapabilities capabilities =
                            connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                // A null capabilities object, as returned when there is no active network, is
                // reported as none.
                if (capabilities == null) put(info, "network", "none");
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    put(info, "network", "wifi");
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    put(info, "network", "cellular");
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    put(info, "network", "ethernet");
            }
        } catch (SecurityException ignored) {}
        return info.toString();
    }

    /**
     * Hands a media request to CustomerServiceMedia only while the request is still recorded for
     * the page's current document.
     */
    public static void ChooseMedia(
                int sessionId, String requestId, String configJSON) {
        UI.post(
                () -> {
                    final Session session = find(sessionId);
                    if (session == null || !session.hasRequest(requestId)) return;
                    CustomerServiceMedia.choose(session, requestId, configJSON);
                });
    }

    public static void ReleaseMedia(int sessionId, String requestId) {
        // Posted without a session check, so CustomerServiceMedia.release receives the raw ids.
        UI.post(() -> CustomerServiceMedia.release(sessionId, requestId));
    }

    /**
     * GONE frees the title bar's height for the WebView, whose layout weight of 1 lets it take the
     * space.
     */
    public static void SetNavigationBarHidden(int sessionId, boolean hidden) {
        UI.post(
                () -> {
                    final Session session = find(sessionId);
                    if (session != null)
                        session.navigation.setVisibility(hidden ? View.GONE : View.VISIBLE);
                });
    }

    public static void OnActivityResult(
                Activity activity, int request, int result, Intent data) {
        // Forwards activity results to CustomerServiceMedia unchanged, on the caller's thread.
        CustomerServiceMedia.onActivityResult(activity, request, result, data);
    }

    public static void OnRequestPermissionsResult(
                Activity activity, int request, int[] grants) {
        // Forwards permission results to CustomerServiceMedia unchanged, on the caller's thread.
        CustomerServiceMedia.onPermissionResult(activity, request, grants);
    }

    /**
     * True only while the current open session belongs to this activity and its dialog window
     * holds focus, as recorded by setDialogFocus.
     */
    static boolean hasFocusedDialog(Activity activity) {
        final Session session = current;
        return session != null
                    && !session.closed
                    && session.activity == activity
                    && session.dialogFocused;
    }

    /**
     * Keeps the WebView's pause state in step with the hosting activity. Other activities, and
     * calls before open has created the view, are ignored.
     */
    public static void OnResume(Activity activity) {
        final Session session = current;
        if (session != null && session.activity == activity && session.webView != null)
            session.webView.onResume();
    }

    public static void OnPause(Activity activity) {
        final Session session = current;
        if (session != null && session.activity == activity && session.webView != null)
            session.webView.onPause();
    }

    /**
     * Closes a session tied to the dying activity, abandons any pending orientation restore for
     * it, and then lets CustomerServiceMedia clean up. A failure in that last step is logged with
     * the session id when the session belonged to this activity, and with 0 otherwise.
     */
    public static void OnDestroy(Activity activity) {
        final Session session = current;
        if (session != null && session.activity == activity) session.close();
        if (restoringOrientation != null && restoringOrientation.activity == activity)
            restoringOrientation.stopOrientationRestore();
        try {
            CustomerServiceMedia.onActivityDestroyed(activity);
        } catch (RuntimeException failure) {
            logCleanupFailure(
                    session != null && session.activity == activity
                                ? session.id
                                : 0,
                    session != null && session.activity == activity
                                ? session.diagnosticStartedAt
                                : SystemClock.elapsedRealtime(),
                    "activity-media",
                    failure);
        }
    }

    /**
     * Returns the current session only if its id matches and it is not closed, so Unity calls
     * meant for older sessions resolve to null and are dropped.
     */
    private static Session find(int sessionId) {
        final Session session = current;
        return session == null || session.id != sessionId || session.closed ? null : session;
    }

    static boolean isHttps(Uri uri) {
        return uri != null
                    && "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && !uri.getHost().isEmpty()
                    && uri.getUserInfo() == null;
    }

    /**
     * Turns the checked JSONException into an unchecked IllegalArgumentException so callers need
     * no try block. receive catches IllegalArgumentException, so a bad field there drops the
     * message.
     */
    static void put(JSONObject target, String name, Object value) {
        try {
            target.put(name, value);
        } catch (JSONException failure) {
            throw new IllegalArgumentException("Invalid native bridge field", failure);
        }
    }

    /**
     * Every message to Unity carries kind and session_id, and callers add the remaining fields.
     */
    private static JSONObject event(String type, int sessionId) {
        final JSONObject event = new JSONObject();
        put(event, "kind", type);
        put(event, "session_id", sessionId);
        return event;
    }

    /**
     * All events go to NativeBridge.OnCustomerServiceNativeMessage as a JSON string, the same
     * destination Open requires in the config.
     */
    private static void emit(JSONObject event) {
        UnityPlayer.UnitySendMessage(
                    "NativeBridge", "OnCustomerServiceNativeMessage", event.toString());
    }

    /**
     * The codes used are 400 for a bad config, 403 for an untrusted navigation, 500 for load and
     * runtime failures and 501 for a WebView without the needed features.
     */
    private static void emitError(int sessionId, int code, String message) {
        final JSONObject event = event("error", sessionId);
        put(event, "code", code);
        put(event, "message", message);
        emit(event);
    }

    /**
     * Logs only the exception class, not its message, with time measured from the session's start.
     */
    private static void logCleanupFailure(
                int sessionId, long diagnosticStartedAt, String stage,
                RuntimeException failure) {
        Log.w(
                    "CustomerService",
                    "Cleanup failed. Stage: "
                                + stage
                                + ", Session: "
                                + sessionId
                                + ", ElapsedMs: "
                                + (SystemClock.elapsedRealtime() - diagnosticStartedAt)
                                + ", Exception: "
                                + failure.getClass().getName());
    }

    /**
     * Every log line of a session measures elapsed time from the same diagnosticStartedAt, so the
     * stages can be ordered and timed against each other.
     */
    private static void logStage(
                int sessionId,
                long diagnosticStartedAt,
                String stage,
                String status) {
        Log.i(
                    "CustomerService",
                    "Session: "
                                + sessionId
                                + ", Stage: "
                                + stage
                                + ", ElapsedMs: "
                                + (SystemClock.elapsedRealtime() - diagnosticStartedAt)
                                + ", Status: "
                                + status);
    }

    /**
     * Returns true or false, or "unavailable:" followed by the exception class when the probe
     * throws, so logging the capabilities does not itself abort Open.
     */
    private static String diagnosticFeatureSupport(String feature) {
        try {
            return Boolean.toString(WebViewFeature.isFeatureSupported(feature));
        } catch (RuntimeException exception) {
            return "unavailable:" + exception.getClass().getName();
        }
    }

    /**
     * State of one open customer service page: its WebView, dialog and profile, the document token
     * of the page now loaded, the requests recorded against tokens, and the orientation saved when
     * portrait was forced. It also listens for display changes while it waits to restore
     * orientation after closing.
     */
    static final class Session implements DisplayManager.DisplayListener {
        final Activity activity;
        final int id;
        /**
         * host, port and origin are derived once from the opening URL. trusted and the
         * origin-scoped scripts compare against them, so any other host or port counts as
         * untrusted.
         */
        final String host;
        final int port;
        final String origin;
        /**
         * A fresh random profile name for each session keeps its cookies and storage apart from
         * other sessions. close deletes the profile once it has been assigned.
         */
        final String profile = "customer-service-" + UUID.randomUUID();
        /**
         * Random part of every request id, so ids from an earlier session with the same session id
         * and sequence numbers do not match.
         */
        final String requestPrefix = UUID.randomUUID().toString();
        /**
         * Maps each request id to the document token that was current when the request arrived.
         * hasRequest accepts an id only while its token equals the current one.
         */
        final Map<String, String> requests = new HashMap<>();
        /**
         * Tokens of replaced documents. A late ready message carrying one of them is ignored, so
         * the old page's token never becomes current again.
         */
        final Set<String> retiredDocuments = new HashSet<>();
        WebView webView;
        Dialog dialog;
        LinearLayout navigation;
        /**
         * Token posted by the page's ready message. It is null between a page start and the next
         * ready and after close, and no request is accepted while it is null.
         */
        String document;
        /**
         * Name of the page global that guardMediaCall calls into, or null when the config supplied
         * no media script.
         */
        String mediaBlobApi;
        boolean videoBlobEnabled;
        boolean profileAssigned;
        boolean dialogFocused;
        /**
         * Stays -1 until the first insets pass, and GetSystemInfo uses the sign to decide whether
         * to report insets.
         */
        volatile int statusBarHeight = -1;
        volatile int bottomInset;
        volatile long initDuration;
        volatile boolean closed;
        volatile boolean orientationOwned;
        /**
         * Request id counter, incremented before use so the first id ends in .1.
         */
        long sequence;
        long diagnosticStartedAt = SystemClock.elapsedRealtime();
        String openStage = "session-create";
        /**
         * previousOrientation, previousFixedOrientation and previousDisplayRotation are saved by
         * requestPortrait: the activity's original requested orientation, a fixed orientation
         * matching the display side, and the rotation at that time. They put the screen back on
         * the same side before the original policy is reapplied.
         */
        int previousOrientation;
        int previousFixedOrientation;
        int previousDisplayRotation;
        DisplayManager orientationManager;
        Display orientationDisplay;

        Session(Activity activity, int id, Uri uri) {
            this.activity = activity;
            this.id = id;
            host = uri.getHost();
            final int actualPort = uri.getPort();
            port = actualPort == -1 ? 443 : actualPort;
            origin = "https://"
                        + host.toLowerCase(Locale.ROOT)
                        + (port == 443 ? "" : ":" + port);
        }

        /**
         * Builds everything in a fixed order: the portrait lock, a WebView with its own profile,
         * restricted settings, the message listener and document-start scripts, the client
         * classes, then the dialog and its layout. Only then does it emit ready and start the
         * load. Each step calls logOpenStage first, so a throw is reported with that step's name.
         */
        void open(String title, String url, JSONObject config) {
            logOpenStage("orientation-acquire");
            // requestPortrait saves the current orientation state before switching, and close
            // later restores from these saved values.
            requestPortrait();
            logStage(
                    id,
                    diagnosticStartedAt,
                    openStage,
                    "acquired");
            logOpenStage("webview-create");
            // initDuration covers WebView construction plus profile assignment, and GetSystemInfo
            // reports it as webview_init_duration.
            final long initStartedAt = SystemClock.elapsedRealtime();
            webView = new WebView(activity);
            logOpenStage("profile-assign");
            WebViewCompat.setProfile(webView, profile);
            // Set only after setProfile succeeds, so close deletes the profile only when this view
            // was really given it.
            profileAssigned = true;
            initDuration = SystemClock.elapsedRealtime() - initStartedAt;
            logOpenStage("webview-settings");
            // JavaScript and DOM storage are on for the page. File and content access, mixed
            // content, geolocation, script-opened windows and multiple windows are off, media
            // needs a user gesture, and the HTTP cache is bypassed. The profile's cookie manager
            // also refuses third-party cookies for this view.
            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setGeolocationEnabled(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            WebViewCompat.getProfile(webView)
                        .getCookieManager()
                        .setAcceptThirdPartyCookies(webView, false);
            logOpenStage("bridge-install");
            // The listener is registered only for the session origin, and each message is checked
            // again: it must come from the main frame, from a trusted URI, while this session is
            // still active.
            WebViewCompat.addWebMessageListener(
                    webView,
                    TRANSPORT,
                    Collections.singleton(origin),
                    (web, message, sourceOrigin, isMainFrame, reply) -> {
                        if (isActive()
                                    && isMainFrame
                                    && trusted(sourceOrigin))
                            receive(message.getData());
                    });
            // Runs at document start in the top frame of origin pages only. It builds a token from
            // four random 32-bit values joined by dashes, posts it in a ready message and exposes
            // it read-only as __customerServiceDocument, and a page restored from the back-forward
            // cache gets a new token. __JSInterface is a frozen object with one function per
            // method that posts the token, method name and payload. closeWebView called with no
            // argument sends the payload {}.
            final String script =
                        "(function(){'use strict';"
                                    + "if(window!==window.top)return;"
                                    + "var d;var t=window."
                                    + TRANSPORT
                                    + ";"
                                    + "function ready(){var a=new "
                                    + "Uint32Array(4);crypto.getRandomValues(a);"
                                    + "d=Array.from(a).join('-');"
                                    + "t.postMessage(JSON.stringify({document:d,method:'ready'}));}"
                                    + "Object.defineProperty(window,'__customerServiceDocument',{get:function(){return d;}});"
                                    + "ready();"
                                    + "window.addEventListener('pageshow',"
                                    + "function(e){if(e.persisted)ready();});"
                                    + "var b={};"
                                    + new JSONArray(METHODS).toString()
                                    + ".forEach(function(m){"
                                    + "b[m]=function(p){"
                                    + "if(m==='closeWebView'"
                                    + " && p===undefined){p='{}';}"
                                    + "t.postMessage(JSON.stringify({document:d,method:m,payload:p}));"
                                    + "};});"
                                    + "Object.defineProperty(window,'__JSInterface',{value:Object.freeze(b)});"
                                    + "})();";
                    WebViewCompat.addDocumentStartJavaScript(
                                webView,
                                script,
                                Collections.singleton(origin));
                    // media_blob_script takes priority: when it has text, the video API name is
                    // used and image_blob_script is ignored. Otherwise image_blob_script selects
                    // the image API. Blank or whitespace-only scripts count as absent.
                    final String mediaBlobScript = config.optString("media_blob_script", "");
                    videoBlobEnabled = !mediaBlobScript.trim().isEmpty();
                    if (videoBlobEnabled) mediaBlobApi = "__customerServiceMedia";
                    else {
                        final String imageBlobScript =
                                    config.optString("image_blob_script", "");
                        if (!imageBlobScript.trim().isEmpty()) {
                            mediaBlobApi = "__customerServiceImage";
                        }
                    }
                    if (mediaBlobApi != null) {
                        // The chosen script runs at document start only in the top frame of the
                        // session origin, after a read-only __customerServiceMediaSession holding
                        // the session id is defined for guardMediaCall to check. The newlines
                        // around the script keep a trailing line comment from swallowing the
                        // closing brace.
                        final String mediaScript =
                                    "(function(){"
                                                + "if(window!==window.top||location.origin!==" + JSONObject.quote(origin) + ")return;"
                                                + "Object.defineProperty(window,'__customerServiceMediaSession',{value:"
                                                + id + "});\n"
                                                + (videoBlobEnabled ? mediaBlobScript : config.optString("image_blob_script", "")) + "\n"
                                                + "})();";
                        WebViewCompat.addDocumentStartJavaScript(
                                    webView, mediaScript, Collections.singleton(origin));
                    }
                    webView.setWebViewClient(new Client(this));
                    // Every page permission request is denied, file chooser requests are answered
                    // with no files, and console messages are consumed without being logged.
                    webView.setWebChromeClient(
                                new WebChromeClient() {
                                    @Override
                                    public void onPermissionRequest(PermissionRequest request) {
                                        request.deny();
                                    }

                                    @Override
                                    public boolean onShowFileChooser(
                                                WebView web,
                                                ValueCallback<Uri[]> callback,
                                                FileChooserParams params) {
                                        callback.onReceiveValue(null);
                                        return true;
                                    }

                                    @Override
                                    public boolean onConsoleMessage(ConsoleMessage message) {
                                        return true;
                                    }
                                });
                    logOpenStage("dialog-create");
                    // Focus changes of the dialog window reach setDialogFocus while the session is
                    // active, and setDialogFocus feeds hasFocusedDialog.
                    dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar) {
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus) {
                            super.onWindowFocusChanged(hasFocus);
                            if (isActive()) setDialogFocus(hasFocus);
                        }
                    };
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    final LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setBackgroundColor(Color.WHITE);
                    navigation = new LinearLayout(activity);
                    navigation.setGravity(Gravity.CENTER_VERTICAL);
                    // 48 dp converted to pixels, used for the close button's square and the title
                    // bar's height; a density of 2.75 gives 132 px.
                    final int size =
                                Math.round(
                                            48 * activity.getResources().getDisplayMetrics().density);
                    final ImageButton close = new ImageButton(activity);
                    close.setImageResource(
                                android.R.drawable.ic_menu_close_clear_cancel);
                    close.setContentDescription(
                                activity.getString(android.R.string.cancel));
                    close.setBackgroundColor(Color.TRANSPARENT);
                    // The close button ends the whole session, not just the dialog.
                    close.setOnClickListener(view -> Session.this.close());
                    navigation.addView(close, new LinearLayout.LayoutParams(size, size));
                    final TextView titleView = new TextView(activity);
                    titleView.setText(title);
                    titleView.setTextColor(Color.BLACK);
                    titleView.setTextSize(18);
                    // Zero width with weight 1 lets the title fill the bar beside the close
                    // button.
                    navigation.addView(
                                titleView,
                                new LinearLayout.LayoutParams(
                                            0, size, 1));
                    titleView.setGravity(Gravity.CENTER_VERTICAL);
                    root.addView(navigation);
                    // Zero height with weight 1 gives the WebView all the height left under the
                    // navigation bar.
                    root.addView(
                                webView,
                                new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            0,
                                            1));
                    // Pads the content clear of system bars and cutouts. On Android 11 and later
                    // the bottom padding is the larger of the bar and keyboard insets, so bars of
                    // 48 and a keyboard of 800 give 800. The listener stores statusBarHeight and
                    // bottomInset for GetSystemInfo and returns the insets with system window
                    // insets consumed.
                    root.setOnApplyWindowInsetsListener(
                                (view, insets) -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        final Insets bars =
                                                    insets.getInsets(
                                                                WindowInsets.Type.systemBars()
                                                                            | WindowInsets.Type.displayCutout());
                                        statusBarHeight =
                                                    insets.getInsets(
                                                                        WindowInsets.Type.statusBars())
                                                                .top;
                                        bottomInset = bars.bottom;
                                        final int keyboard =
                                                    insets.getInsets(WindowInsets.Type.ime()).bottom;
                                        view.setPadding(
                                                    bars.left,
                                                    bars.top,
                                                    bars.right,
                                                    Math.max(bars.bottom, keyboard));
                                    } else {
                                        statusBarHeight = insets.getStableInsetTop();
                                        bottomInset = insets.getStableInsetBottom();
                                        view.setPadding(
                                                    insets.getSystemWindowInsetLeft(),
                                                    insets.getSystemWindowInsetTop(),
                                                    insets.getSystemWindowInsetRight(),
                                                    insets.getSystemWindowInsetBottom());
                                    }
                                    return insets.consumeSystemWindowInsets();
                                });
                    dialog.setContentView(root);
                    // Cancel and dismiss both end the session. close clears these listeners before
                    // it dismisses the dialog itself.
                    dialog.setOnCancelListener(cancel -> Session.this.close());
                    dialog.setOnDismissListener(dismiss -> Session.this.close());
                    // Back is acted on at key up only: it goes back in the WebView's history when
                    // possible and otherwise closes the session. Both down and up events are
                    // reported as handled, so the dialog's own back handling does not run.
                    dialog.setOnKeyListener(
                                (ignored, keyCode, keyEvent) -> {
                                    if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                        if (webView.canGoBack()) webView.goBack();
                                        else Session.this.close();
                                    }
                                    return true;
                                });
                    final Window window = dialog.getWindow();
                    // Resize mode shrinks the window for the keyboard, and the insets listener
                    // pads for it as well.
                    window.setSoftInputMode(
                                WindowManager.LayoutParams
                                            .SOFT_INPUT_ADJUST_RESIZE);
                    window.addFlags(
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    logOpenStage("dialog-show");
                    // Once the dialog is shown, its window is sized to fill the screen, and
                    // requestApplyInsets makes the listener above set the padding and saved inset
                    // values.
                    dialog.show();
                    window.setLayout(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    root.requestApplyInsets();
                    openStage = "container-ready";
                    logStage(
                            id,
                            diagnosticStartedAt,
                            openStage,
                            "dialog-visible");
                    // Unity hears ready before the page starts loading. Page requests can only
                    // follow once the page's own ready message has set document.
                    emit(event("ready", id));
                    logOpenStage("page-load-request");
                    webView.loadUrl(url);
                    logStage(
                            id,
                            diagnosticStartedAt,
                            openStage,
                            "submitted");
                }

        /**
         * Records the step for Open's failure log before logging it as begun.
         */
        private void logOpenStage(String stage) {
            openStage = stage;
            logStage(id, diagnosticStartedAt, stage, "begin");
        }

        /**
         * False once closed or once a newer session has become current, even before this session's
         * own close finishes.
         */
        boolean isActive() {
            return !closed && current == this;
        }

        /**
         * Records focus even for a session that is no longer current, but only the current session
         * calls syncCustomerServicePlayerFocus. That call gets the activity's window focus, not
         * the dialog's.
         */
        private void setDialogFocus(boolean focused) {
            dialogFocused = focused;
            if (current != this) return;
            if (activity instanceof MainActivity)
                ((MainActivity) activity).syncCustomerServicePlayerFocus(activity.hasWindowFocus());
        }

        boolean trusted(Uri uri) {
            final int actualPort = uri.getPort();
            return isHttps(uri)
                        && host.equalsIgnoreCase(uri.getHost())
                        && port == (actualPort == -1 ? 443 : actualPort);
        }

        /**
         * True only for an id recorded against the page's current token while the session is
         * active. After a navigation or close, every earlier id fails.
         */
        boolean hasRequest(String requestId) {
            return isActive()
                        && document != null
                        && document.equals(requests.get(requestId));
        }

        /**
         * Wraps a call on the page's media API in checks of the top frame, the origin, the media
         * session id and the document token, and returns false when any of them differs or the
         * call throws. statement is appended after the API name and a dot, so a statement f(1)
         * with the image API becomes window.__customerServiceImage.f(1).
         */
        String guardMediaCall(String expectedDocument, String statement) {
            return "(function(){"
                        + "if(window!==window.top||location.origin!=="
                        + JSONObject.quote(origin)
                        + "||window.__customerServiceMediaSession!==" + id + "||"
                        + "window.__customerServiceDocument!=="
                        + JSONObject.quote(expectedDocument)
                        + ")return false;"
                        + "try{return window."
                        + mediaBlobApi
                        + "." + statement
                        + ";}catch(e){return false;}})();";
        }

        /**
         * Runs when a trusted page starts loading and when a ready message brings a different
         * token. The old token is retired, pending requests are forgotten, media work is cancelled
         * and Unity gets a navigated event, so replies to earlier requests then fail hasRequest.
         */
        void invalidateDocument() {
            if (document != null) retiredDocuments.add(document);
            document = null;
            requests.clear();
            CustomerServiceMedia.cancel(this);
            emit(event("navigated", id));
        }

        /**
         * Handles one JSON message from the page. A ready message sets the current token. A method
         * call is accepted only with the current token and a name from METHODS, and then gets a
         * fresh id recorded against that token. Malformed JSON or missing fields drop the message
         * silently.
         */
        void receive(String payload) {
            try {
                final JSONObject message = new JSONObject(payload);
                final String messageDocument = message.getString("document");
                final String method = message.getString("method");
                if ("ready".equals(method)) {
                    // A retired token can still arrive late, for example from a ready posted
                    // before the page start that replaced it, and is ignored.
                    if (retiredDocuments.contains(messageDocument)) return;
                    if (document != null && !document.equals(messageDocument)) {
                        invalidateDocument();
                    }
                    // Logged only when the token changes, so a repeated ready for the same token
                    // stays quiet.
                    if (!messageDocument.equals(document)) {
                        logStage(
                                    id,
                                    diagnosticStartedAt,
                                    "document-ready",
                                    "accepted");
                    }
                    document = messageDocument;
                    return;
                }
                // Calls with a stale token, calls that arrive before any ready, and unlisted
                // methods are ignored without using up a request id.
                if (!messageDocument.equals(document) || !METHODS.contains(method)) return;
                final String payloadJSON = message.getString("payload");
                // Example: session 7 with prefix P yields 7.P.1, then 7.P.2 and so on.
                final String requestId =
                            id
                                        + "."
                                        + requestPrefix
                                        + "."
                                        + (++sequence);
                // The id is recorded before Unity hears of it, so even an immediate Reply finds
                // it.
                requests.put(requestId, document);
                // The bridge turns closeWebView() with no argument into payload {}, and that call
                // is closed natively. Reply with empty code and close set runs only the token
                // check in the page and closes when the check passes.
                if ("closeWebView".equals(method) && "{}".equals(payloadJSON)) {
                    logStage(
                            id,
                            diagnosticStartedAt,
                            "page-back",
                            "native-close-requested");
                    Reply(id, requestId, "", true);
                    return;
                }
                final JSONObject event = event("request", id);
                put(event, "request_id", requestId);
                put(event, "method", method);
                put(event, "payload", payloadJSON);
                emit(event);
            } catch (JSONException | IllegalArgumentException ignored) {}
        }

        /**
         * Sends a media result to Unity for a request that is still valid, and drops results for
         * requests of an older document or a closed session. The request stays recorded, so Reply
         * still consumes it.
         */
        void media(
                    String requestId, int status, String message, JSONArray files) {
            if (!hasRequest(requestId)) return;
            final JSONObject event = event("media", id);
            put(event, "request_id", requestId);
            put(event, "code", status);
            put(event, "message", message);
            put(event, "files", files);
            emit(event);
        }

        /**
         * Reports a fatal error and closes, but does nothing once the session is closed or
         * replaced, so several error callbacks for one failed load produce a single error event.
         */
        void fail(int status, String message) {
            if (!isActive()) return;
            logStage(
                    id,
                    diagnosticStartedAt,
                    "fatal",
                    "code=" + status);
            emitError(id, status, message);
            close();
        }

        /**
         * Setting the closed flag first makes repeated or re-entrant calls return at once. Each
         * cleanup step has its own try, so one failure does not skip the rest, and the outer
         * finally clears current when it is this session, restores orientation and sends the
         * closed event.
         */
        void close() {
            if (closed) return;
            closed = true;
            logStage(id, diagnosticStartedAt, "close", "begin");
            try {
                try {
                    setDialogFocus(false);
                } catch (RuntimeException failure) {
                    logCleanupFailure(
                                id,
                                diagnosticStartedAt,
                                "player-focus",
                                failure);
                }
                // Requests and the token are dropped before media is cancelled, so a media result
                // arriving later fails hasRequest.
                requests.clear();
                document = null;
                try {
                    CustomerServiceMedia.cancel(this);
                } catch (RuntimeException failure) {
                    logCleanupFailure(
                                id,
                                diagnosticStartedAt,
                                "media",
                                failure);
                }
                try {
                    if (dialog != null) {
                        dialog.setOnDismissListener(null);
                        dialog.setOnCancelListener(null);
                        dialog.dismiss();
                    }
                } catch (RuntimeException failure) {
                    logCleanupFailure(
                                id,
                                diagnosticStartedAt,
                                "dialog",
                                failure);
                } finally {
                    dialog = null;
                }
                try {
                    // The WebView is detached from its parent layout before it is destroyed.
                    if (webView != null
                                && webView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                } catch (RuntimeException failure) {
                    logCleanupFailure(
                                id,
                                diagnosticStartedAt,
                                "view-detach",
                                failure);
                }
                try {
                    if (webView != null) webView.destroy();
                } catch (RuntimeException failure) {
                    logCleanupFailure(
                                id,
                                diagnosticStartedAt,
                                "view-destroy",
                                failure);
                } finally {
                    webView = null;
                }
                // The profile is deleted only after the WebView that used it has been destroyed.
                if (profileAssigned) {
                    try {
                        ProfileStore.getInstance().deleteProfile(profile);
                    } catch (RuntimeException failure) {
                        logCleanupFailure(
                                    id,
                                    diagnosticStartedAt,
                                    "profile",
                                    failure);
                    }
                }
            } finally {
                if (current == this) current = null;
                try {
                    restoreOrientation();
                } finally {
                    try {
                        emit(event("closed", id));
                        logStage(
                                id,
                                diagnosticStartedAt,
                                "closed",
                                "notified");
                    } catch (RuntimeException failure) {
                        logCleanupFailure(
                                id,
                                diagnosticStartedAt,
                                "closed-notification",
                                failure);
                    }
                }
            }
        }

        /**
         * Runs at most once per session because orientationOwned is cleared first. If the activity
         * has since asked for something other than portrait, that choice is left alone. If the
         * display now faces a different rotation than at open, the saved fixed orientation is
         * requested first and the original policy follows once the display is back on that
         * rotation; otherwise the original policy is restored at once.
         */
        private void restoreOrientation() {
            if (!orientationOwned) return;
            orientationOwned = false;
            try {
                if (activity.isDestroyed()) {
                    logStage(
                            id,
                            diagnosticStartedAt,
                            "orientation-restore",
                            "activity-destroyed");
                    return;
                }
                if (activity.getRequestedOrientation()
                            != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) return;
                // Example: the session opened at rotation 90 under a sensor policy, and portrait
                // moved the display to 0. The activity is asked for the saved landscape, and the
                // listener waits for 90 before reapplying the sensor policy.
                final int currentRotation = orientationDisplay.getRotation();
                if (currentRotation != previousDisplayRotation) {
                    // Set before the request so that ResolveRequestedOrientation answers with the
                    // saved fixed orientation while the activity applies it.
                    restoringOrientation = this;
                    orientationManager.registerDisplayListener(this, UI);
                    activity.setRequestedOrientation(previousFixedOrientation);
                    logStage(
                            id,
                            diagnosticStartedAt,
                            "orientation-restore",
                            "waiting-for-saved-side");
                    // Checked once immediately in case the rotation already matches. Otherwise
                    // onDisplayChanged finishes the restore later.
                    completeOrientationRestore();
                } else {
                    activity.setRequestedOrientation(previousOrientation);
                    logStage(
                            id,
                            diagnosticStartedAt,
                            "orientation-restore",
                            "policy-restored");
                }
            } catch (RuntimeException failure) {
                logCleanupFailure(
                            id,
                            diagnosticStartedAt,
                            "orientation-restore",
                            failure);
                // On failure the pending restore is abandoned and the original policy is applied
                // directly.
                stopOrientationRestore();
                try {
                    activity.setRequestedOrientation(previousOrientation);
                } catch (RuntimeException policyFailure) {
                    logCleanupFailure(
                                id,
                                diagnosticStartedAt,
                                "orientation-policy",
                                policyFailure);
                }
            }
        }

        /**
         * Saves what is needed to undo the portrait lock and then requests portrait. If a closed
         * session on the same activity is still mid-restore and the activity holds that session's
         * fixed orientation, its saved values are copied, so this session will in turn restore the
         * state from before the earlier session rather than the in-between one.
         */
        private void requestPortrait() {
            orientationDisplay = activity.getWindowManager().getDefaultDisplay();
            orientationManager =
                        (DisplayManager) activity.getSystemService(
                                Context.DISPLAY_SERVICE);
            final Session restoring = restoringOrientation;
            final boolean reusesRestoredOrientation =
                        restoring != null
                                    && restoring.activity == activity
                                    && activity.getRequestedOrientation()
                                                == restoring.previousFixedOrientation;
            if (reusesRestoredOrientation) {
                previousOrientation = restoring.previousOrientation;
                previousDisplayRotation = restoring.previousDisplayRotation;
                previousFixedOrientation = restoring.previousFixedOrientation;
            } else {
                if (restoring != null) restoring.stopOrientationRestore();
                previousOrientation = activity.getRequestedOrientation();
                previousDisplayRotation = orientationDisplay.getRotation();
                final int physicalOrientation = activity.getResources()
                            .getConfiguration()
                            .orientation;
                // True when rotation and configuration disagree the way a display whose natural
                // orientation is landscape makes them: rotation 0 or 180 with a landscape
                // configuration, or 90 or 270 with a portrait one.
                final boolean landscapeWindow =
                            ((previousDisplayRotation == Surface.ROTATION_0
                                                || previousDisplayRotation == Surface.ROTATION_180)
                                            && physicalOrientation == Configuration.ORIENTATION_LANDSCAPE)
                                        || ((previousDisplayRotation == Surface.ROTATION_90
                                                    || previousDisplayRotation == Surface.ROTATION_270)
                                                    && physicalOrientation == Configuration.ORIENTATION_PORTRAIT);
                // Pick the fixed orientation that keeps the screen on the side it currently shows.
                switch (previousDisplayRotation) {
                    case Surface.ROTATION_90:
                        previousFixedOrientation = landscapeWindow
                                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        previousFixedOrientation = landscapeWindow
                                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    // Example: a display whose natural orientation is portrait, at rotation 270,
                    // is saved as reverse landscape.
                    case Surface.ROTATION_270:
                        previousFixedOrientation = landscapeWindow
                                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        previousFixedOrientation = landscapeWindow
                                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
            }
            // Set before the request because current already points to this session, so
            // ResolveRequestedOrientation answers portrait for this activity from here on.
            orientationOwned = true;
            try {
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (RuntimeException failure) {
                // If the request fails while an earlier restore still holds its fixed orientation,
                // that restore keeps running and this session gives up ownership, so its own close
                // will not restore. Otherwise the earlier restore is stopped. The exception then
                // propagates to Open.
                if (restoringOrientation == restoring
                            && restoring != null
                            && activity.getRequestedOrientation()
                                        == restoring.previousFixedOrientation) {
                    orientationOwned = false;
                } else if (restoring != null) {
                    restoring.stopOrientationRestore();
                }
                throw failure;
            }
            // After a successful switch, the earlier restore is no longer needed, and any of its
            // values that were reused were copied above.
            if (restoring != null) restoring.stopOrientationRestore();
        }

        /**
         * Only the session registered as restoring may clear the static field and unregister its
         * listener.
         */
        private void stopOrientationRestore() {
            if (restoringOrientation != this) return;
            restoringOrientation = null;
            try {
                orientationManager.unregisterDisplayListener(this);
            } catch (RuntimeException failure) {
                logCleanupFailure(
                            id,
                            diagnosticStartedAt,
                            "orientation-listener",
                            failure);
            }
        }

        /**
         * Finishes a pending restore once the display is back on the saved rotation: it stops
         * listening and reapplies the original policy. The restore is abandoned if the activity is
         * destroyed or something else changed its requested orientation.
         */
        private void completeOrientationRestore() {
            if (restoringOrientation != this) return;
            if (activity.isDestroyed()
                        || activity.getRequestedOrientation()
                                    != previousFixedOrientation) {
                stopOrientationRestore();
                return;
            }
            // Still on a different side, so the restore keeps waiting for the next display change.
            if (orientationDisplay.getRotation() != previousDisplayRotation) return;
            stopOrientationRestore();
            try {
                activity.setRequestedOrientation(previousOrientation);
                logStage(
                        id,
                        diagnosticStartedAt,
                        "orientation-restore",
                        "saved-side-and-policy-restored");
            } catch (RuntimeException failure) {
                logCleanupFailure(
                            id,
                            diagnosticStartedAt,
                            "orientation-policy",
                            failure);
            }
        }

        @Override
        public void onDisplayAdded(int displayId) {}

        @Override
        public void onDisplayChanged(int displayId) {
            // Only changes to the display saved at requestPortrait can finish the restore.
            if (orientationDisplay.getDisplayId() == displayId)
                completeOrientationRestore();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // If that display goes away, the wait ends and the original policy is not reapplied.
            if (orientationDisplay.getDisplayId() == displayId)
                stopOrientationRestore();
        }
    }

    /**
     * Keeps the WebView on the session origin and turns main-frame load failures, certificate
     * errors and renderer loss into fatal session errors.
     */
    private static final class Client extends WebViewClient {
        private final Session session;

        Client(Session session) {
            this.session = session;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation, so anything off the session origin, and every
            // navigation after the session stops being active, is blocked without an error.
            return !session.isActive() || !session.trusted(request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // Page starts are ignored once the session is closed or replaced.
            if (!session.isActive()) return;
            logStage(
                    session.id,
                    session.diagnosticStartedAt,
                    "page-start",
                    "active");
            // A page start off the session origin stops the load and fails the session with 403. A
            // trusted start retires the previous token, so requests from the old page cannot be
            // answered.
            if (!session.trusted(Uri.parse(url))) {
                logStage(
                        session.id,
                        session.diagnosticStartedAt,
                        "page-start",
                        "rejected-origin");
                view.stopLoading();
                session.fail(403, "Untrusted customer service navigation");
                return;
            }
            session.invalidateDocument();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (session.isActive())
                logStage(
                        session.id,
                        session.diagnosticStartedAt,
                        "page-finish",
                        "active");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Non-https requests get an empty 403 response, and so does a main-frame request to
            // another origin. https subresources from any host and main-frame loads of the session
            // origin return null, which lets WebView load them normally. This check does not
            // consult isActive.
            if (isHttps(request.getUrl())
                        && (!request.isForMainFrame() || session.trusted(request.getUrl()))) return null;
            return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        403,
                        "Forbidden",
                        Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The certificate error is never overridden: the load is cancelled and the session
            // fails with 500 if it is still active.
            handler.cancel();
            logStage(
                    session.id,
                    session.diagnosticStartedAt,
                    "page-ssl-error",
                    "primaryCode=" + error.getPrimaryError());
            session.fail(500, "Secure connection failed");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame errors end the session, while failed subresources are ignored.
            if (request.isForMainFrame()) {
                logStage(
                        session.id,
                        session.diagnosticStartedAt,
                        "page-network-error",
                        "code=" + error.getErrorCode());
                session.fail(500, "Customer service page failed to load");
            }
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
            // An HTTP error status on the main document ends the session, while error statuses on
            // subresources do not.
            if (request.isForMainFrame()) {
                logStage(
                        session.id,
                        session.diagnosticStartedAt,
                        "page-http-error",
                        "statusCode=" + response.getStatusCode());
                session.fail(500, "Customer service page failed to load");
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the renderer loss as handled, so the app process keeps
            // running. The session is failed and closed, which destroys this WebView.
            logStage(
                    session.id,
                    session.diagnosticStartedAt,
                    "renderer-exit",
                    "crashed=" + detail.didCrash());
            session.fail(500, "Customer service renderer unavailable");
            return true;
        }
    }
}
