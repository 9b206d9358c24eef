/*
 * Runs one Douyin authorization at a time for Unity and sends the outcome back as a JSON message
 * with the request id, a status of 0, 1 or 4, and the auth code on success. Unity calls signIn,
 * which posts to the main thread, stores the request id, receiver and a random state in static
 * fields, arms a two-minute timeout, watches activity lifecycles and submits the SDK request. A
 * result comes from onResponse, from the overall timeout, or from a short grace timer that starts
 * when the calling activity returns to the foreground without a callback. Each of these outcomes
 * goes through finish, and cancel clears without reporting; both reset all request state so a new
 * request can start.
 */
package com.ixvabex.island;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.core.OpenHostInfoService;
import com.bytedance.sdk.open.aweme.core.OpenLogService;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.ui.DouYinWebAuthorizeActivity;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Runs Douyin authorization for Unity and reports the result through UnitySendMessage.
 */
public final class GardenDouyinLogin {

    private static final String TAG = "DouyinLogin";
    private static final String CALLBACK_METHOD = "OnDouyinLoginResult";
    private static final String CLIENT_KEY_METADATA = "com.ixvabex.island.douyin.CLIENT_KEY";
    /**
     * 120_000 ms is two minutes from submission; if no result has arrived by then, the request
     * ends with status 4.
     */
    private static final long TIMEOUT_MILLISECONDS = 120_000L;
    /**
     * A 2_000 ms grace period after the calling activity resumes, so the SDK callback can arrive
     * before the request is treated as canceled.
     */
    private static final long RESUME_CALLBACK_TIMEOUT_MILLISECONDS = 2_000L;
    /**
     * Package names checked by isInstalled in this order; finding any one of them is enough.
     */
    private static final String[] CLIENT_PACKAGES = new String[] {
        "com.ss.android.ugc.aweme",
        "com.ss.android.ugc.aweme.lite",
        "com.ss.android.ugc.live"
    };
    /**
     * Values sent as the status field of the payload.
     */
    private static final int SUCCESS = 0;
    private static final int CANCELED = 1;
    private static final int FAILED = 4;

    /**
     * signIn, cancel and every timer run as posts on the main looper, as do the Android lifecycle
     * callbacks, so they change the static request state one at a time.
     */
    private static final Handler s_Handler = new Handler(Looper.getMainLooper());

    /**
     * Zero means idle; a positive value marks the single active request and makes further signIn
     * calls fail.
     */
    private static int s_RequestId;
    private static String s_Receiver;
    /**
     * A fresh UUID for each request; it is sent with the authorization and must match in
     * onResponse and in the web page's intent, so stale responses are ignored.
     */
    private static String s_State;
    private static boolean s_Initialized;
    /**
     * Set once the calling activity has been stopped; only a resume after that starts the grace
     * timer, so earlier resumes do not cancel the request.
     */
    private static boolean s_HasLeftActivity;
    private static Runnable s_Timeout;
    private static Runnable s_ResumeTimeout;
    private static Activity s_RequestActivity;
    private static Application.ActivityLifecycleCallbacks s_LifecycleCallbacks;
    /**
     * The web authorization page launched for the current request, while it exists; the grace
     * timer keeps waiting while it is open, and clearRequest closes it.
     */
    private static DouYinWebAuthorizeActivity s_WebAuthorizationActivity;

    private GardenDouyinLogin() {}

    /**
     * Checks whether Douyin login can start without initializing the SDK.
     */
    public static boolean isAvailable(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            String clientKey = getClientKey(activity);
            if (TextUtils.isEmpty(clientKey)) {
                return false;
            }

            // getActivityInfo throws NameNotFoundException, caught below, if the entry activity is
            // not declared; otherwise the component's enabled flag decides.
            ComponentName callbackActivity = new ComponentName(activity, GardenDouyinEntryActivity.class);
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(
                callbackActivity,
                0);
            return activityInfo.enabled;
        } catch (Exception | LinkageError exception) {
            Log.w(TAG, "[Native] Configuration unavailable. Exception: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Checks whether any supported Douyin client is installed.
     */
    public static boolean isInstalled(Activity activity) {
        if (activity == null) {
            return false;
        }

        // A missing package throws NameNotFoundException and is skipped; any other failure is
        // logged and the next package is still tried.
        for (String packageName : CLIENT_PACKAGES) {
            try {
                if (activity.getPackageManager().getPackageInfo(packageName, 0) != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                // Continue to the next supported Douyin client.
            } catch (Exception | LinkageError exception) {
                Log.w(TAG, "[Native] Installation check failed. Exception: " + exception.getClass().getSimpleName());
            }
        }
        return false;
    }

    /**
     * Starts authorization and returns immediately to Unity.
     */
    public static void signIn(Activity activity, String receiver, int requestId) {
        // Validation happens later on the main thread, so this call returns first and even
        // rejected requests are reported through the callback.
        s_Handler.post(() -> {
            // A second request made while one is active is rejected here with status 4 for the new
            // id, and the active request is left untouched; an empty receiver gets no message,
            // because sendResult drops it.
            if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()
                || requestId <= 0
                || TextUtils.isEmpty(receiver)
                || s_RequestId != 0
                || !isAvailable(activity)) {
                sendResult(receiver, requestId, FAILED, null);
                return;
            }

            s_RequestId = requestId;
            s_Receiver = receiver;
            s_State = UUID.randomUUID().toString();

            // The id check makes a timer left over from an earlier request do nothing, although
            // clearRequest also removes it.
            s_Timeout = () -> {
                if (s_RequestId != requestId) {
                    return;
                }
                Log.w(TAG, "[Native] Authorization timed out. RequestId: " + requestId);
                finish(FAILED, null);
            };
            s_Handler.postDelayed(s_Timeout, TIMEOUT_MILLISECONDS);

            try {
                // Callbacks are registered before the SDK is called, so creation of the web
                // authorization page is observed.
                watchAuthorizationActivity(activity, requestId, s_State);
                initialize(activity);

                DouYinOpenApi api = DouYinOpenApiFactory.create(activity);
                Authorization.Request request = new Authorization.Request();
                request.scope = "user_info";
                request.state = s_State;
                request.callerLocalEntry = GardenDouyinEntryActivity.class.getName();
                boolean sent = api.authorize(request);
                Log.i(TAG, "[Native] Authorization submitted. RequestId: " + requestId + ", Sent: " + sent);

                // The id check keeps a request that is no longer current from being finished a
                // second time.
                if (!sent && s_RequestId == requestId) {
                    finish(FAILED, null);
                }
            } catch (Exception | LinkageError exception) {
                Log.e(TAG, "[Native] Authorization failed. RequestId: " + requestId
                    + ", Exception: " + exception.getClass().getSimpleName());
                if (s_RequestId == requestId) {
                    finish(FAILED, null);
                }
            }
        });
    }

    /**
     * Stops tracking an active request without sending a result.
     */
    public static void cancel(int requestId) {
        s_Handler.post(() -> {
            // A zero id would match the idle state, so it is ignored.
            if (s_RequestId != requestId || requestId == 0) {
                return;
            }

            Log.i(TAG, "[Native] Authorization cleared. RequestId: " + requestId);
            clearRequest();
        });
    }

    /**
     * Whether an authorization request is in progress.
     */
    static boolean hasPendingRequest() {
        return s_RequestId != 0;
    }

    /**
     * Handles the authorization response delivered by the Douyin SDK.
     */
    static void onResponse(BaseResp response) {
        // Responses that arrive while idle, such as after a timeout or cancel, are dropped here.
        if (s_RequestId == 0 || !(response instanceof Authorization.Response)) {
            return;
        }

        Authorization.Response authResponse = (Authorization.Response) response;
        // Example: a response carrying the state of an earlier, timed-out request fails this check
        // and is dropped without finishing the current one.
        boolean stateMatches = !TextUtils.isEmpty(s_State) && s_State.equals(authResponse.state);
        Log.i(TAG, "[Native] Authorization response. RequestId: " + s_RequestId
            + ", ErrorCode: " + response.errorCode
            + ", StateMatches: " + stateMatches
            + ", HasCode: " + !TextUtils.isEmpty(authResponse.authCode));

        if (!stateMatches) {
            return;
        }

        // A success that carries an empty code is reported as status 4, not 0.
        if (response.isSuccess() && !TextUtils.isEmpty(authResponse.authCode)) {
            finish(SUCCESS, authResponse.authCode);
        } else {
            finish(response.isCancel() ? CANCELED : FAILED, null);
        }
    }

    /**
     * Registers app-wide callbacks tied to this request's id and state that track the calling
     * activity leaving and returning, and the lifetime of the web page; clearRequest unregisters
     * them.
     */
    private static void watchAuthorizationActivity(Activity activity, int requestId, String state) {
        s_RequestActivity = activity;
        s_LifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Matching the state extra in the intent picks out only the web page launched for
                // this request.
                if (activity instanceof DouYinWebAuthorizeActivity
                    && isCurrentRequest(requestId, state)
                    && activity.getIntent() != null
                    && state.equals(activity.getIntent()
                        .getStringExtra("_bytedance_params_state"))) {
                    s_WebAuthorizationActivity = (DouYinWebAuthorizeActivity) activity;
                }
            }

            @Override public void onActivityStarted(Activity activity) {}

            @Override public void onActivityResumed(Activity resumedActivity) {
                // 仅在 Activity 曾经离开前台后启动取消计时器，等待授权回调。
                if (resumedActivity == activity
                    && isCurrentRequest(requestId, state)
                    && s_HasLeftActivity) {
                    clearResumeTimeout();
                    // An anonymous class rather than a lambda, so run can compare itself with
                    // s_ResumeTimeout and stop if a newer timer has replaced it.
                    Runnable timeout = new Runnable() {
                        @Override public void run() {
                            if (s_ResumeTimeout != this
                                || !isCurrentRequest(requestId, state)) {
                                return;
                            }
                            // Returning here does not reschedule; onActivityDestroyed posts this
                            // same runnable again when the page goes away.
                            if (s_WebAuthorizationActivity != null
                                && !s_WebAuthorizationActivity.isFinishing()) {
                                // Web 授权 Activity 仍未结束，继续等待用户操作
                                return;
                            }
                            Log.i(TAG, "[Native] Returned without authorization callback. RequestId: "
                                + requestId);
                            finish(CANCELED, null);
                        }
                    };
                    s_ResumeTimeout = timeout;
                    s_Handler.postDelayed(timeout, RESUME_CALLBACK_TIMEOUT_MILLISECONDS);
                }
            }

            @Override public void onActivityPaused(Activity pausedActivity) {
                // Leaving the calling activity again, for example back into the Douyin client,
                // drops the pending grace timer; the next resume starts a new one.
                if (pausedActivity == activity && isCurrentRequest(requestId, state)) {
                    clearResumeTimeout();
                }
            }

            @Override public void onActivityStopped(Activity stoppedActivity) {
                if (stoppedActivity == activity && isCurrentRequest(requestId, state)) {
                    s_HasLeftActivity = true;
                }
            }

            @Override public void onActivitySaveInstanceState(
                Activity activity, Bundle outState) {}

            @Override public void onActivityDestroyed(Activity destroyedActivity) {
                // Web 授权页销毁后，重新开始等待回调的计时。
                if (destroyedActivity == s_WebAuthorizationActivity) {
                    s_WebAuthorizationActivity = null;
                    // Reposts only if a grace timer exists, that is, the calling activity has
                    // resumed since it left; the two seconds restart from the moment the page is
                    // destroyed.
                    if (s_ResumeTimeout != null && isCurrentRequest(requestId, state)) {
                        s_Handler.removeCallbacks(s_ResumeTimeout);
                        s_Handler.postDelayed(s_ResumeTimeout,
                            RESUME_CALLBACK_TIMEOUT_MILLISECONDS);
                    }
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(s_LifecycleCallbacks);
    }

    /**
     * Comparing the state as well tells apart a new request that reuses an earlier request id.
     */
    private static boolean isCurrentRequest(int requestId, String state) {
        return s_RequestId == requestId && state.equals(s_State);
    }

    private static void clearResumeTimeout() {
        if (s_ResumeTimeout != null) {
            s_Handler.removeCallbacks(s_ResumeTimeout);
        }
        s_ResumeTimeout = null;
    }

    /**
     * Returns null when the manifest has no meta-data bundle or no string under the key.
     */
    private static String getClientKey(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
            context.getPackageName(),
            PackageManager.GET_META_DATA);
        return applicationInfo.metaData == null
            ? null
            : applicationInfo.metaData.getString(CLIENT_KEY_METADATA);
    }

    /**
     * The flag is set only after initConfig returns, so an attempt that throws is retried on the
     * next call, and a successful one is never repeated.
     */
    private static void initialize(Activity activity) throws PackageManager.NameNotFoundException {
        if (s_Initialized) {
            return;
        }

        Context context = activity.getApplicationContext();
        String clientKey = getClientKey(context);
        DouYinOpenSDKConfig config = new DouYinOpenSDKConfig.Builder()
            .context(context)
            .clientKey(clientKey)
            .networkService(new OpenNetworkOkHttpServiceImpl())
            .hostInfoService(new DouyinHostInfoService(context, clientKey))
            .logService(new DouyinLogService())
            .autoStartTracker(true)
            .build();
        DouYinOpenApiFactory.initConfig(config);
        s_Initialized = true;
        Log.i(TAG, "[Native] SDK initialized after privacy consent.");
    }

    /**
     * Lets the SDK be initialized before signIn; any failure returns false instead of throwing.
     */
    static boolean prepare(Activity activity) {
        if (activity == null) {
            return false;
        }

        try {
            initialize(activity);
            return true;
        } catch (Exception | LinkageError exception) {
            Log.w(TAG, "[Native] SDK prepare failed. Exception: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Receiver and id are read before clearRequest resets them; in the reverse order the result
     * would go out with an empty receiver and id 0, which sendResult drops.
     */
    private static void finish(int status, String code) {
        String receiver = s_Receiver;
        int requestId = s_RequestId;
        clearRequest();
        sendResult(receiver, requestId, status, code);
    }

    private static void clearRequest() {
        clearResumeTimeout();
        s_HasLeftActivity = false;
        Activity requestActivity = s_RequestActivity;
        // Callbacks are unregistered before the web page is closed below, so its destruction no
        // longer reaches them and does not restart the grace timer.
        if (requestActivity != null && s_LifecycleCallbacks != null) {
            requestActivity.getApplication().unregisterActivityLifecycleCallbacks(s_LifecycleCallbacks);
        }
        s_RequestActivity = null;
        s_LifecycleCallbacks = null;
        DouYinWebAuthorizeActivity webAuthorizeActivity = s_WebAuthorizationActivity;
        s_WebAuthorizationActivity = null;

        if (s_Timeout != null) {
            s_Handler.removeCallbacks(s_Timeout);
        }
        s_Timeout = null;
        s_RequestId = 0;
        s_Receiver = null;
        s_State = null;

        // 关闭仍未结束的 Web 授权 Activity。
        if (webAuthorizeActivity != null && !webAuthorizeActivity.isFinishing()) {
            webAuthorizeActivity.finish();
        }
    }

    /**
     * Example payload for a cancel: {"requestId":7,"status":1,"code":""}; code is always a string,
     * empty when absent.
     */
    private static void sendResult(String receiver, int requestId, int status, String code) {
        if (TextUtils.isEmpty(receiver)) {
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);
            payload.put("status", status);
            payload.put("code", code == null ? "" : code);
            Log.i(TAG, "[Native] Callback queued. RequestId: " + requestId + ", Status: " + status);
            UnityPlayer.UnitySendMessage(receiver, CALLBACK_METHOD, payload.toString());
        } catch (Exception exception) {
            Log.e(TAG, "[Native] Callback failed. Exception: " + exception.getClass().getSimpleName());
        }
    }

    /**
     * Host details passed to the SDK, read once at construction; the client key also serves as the
     * app id.
     */
    private static final class DouyinHostInfoService implements OpenHostInfoService {
        private final String m_AppName;
        private final String m_ClientKey;
        private final String m_VersionName;
        private final String m_VersionCode;

        DouyinHostInfoService(Context context, String clientKey)
            throws PackageManager.NameNotFoundException {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            m_ClientKey = clientKey;
            m_AppName = packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
            // The integer versionCode is turned into a string and returned for both the version
            // code and the update version code.
            m_VersionCode = String.valueOf(packageInfo.versionCode);
            m_VersionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
        }

        @Override public String getAppId() { return m_ClientKey; }
        @Override public String getAppName() { return m_AppName; }
        @Override public String getUpdateVersionCode() { return m_VersionCode; }
        @Override public String getVersionCode() { return m_VersionCode; }
        @Override public String getVersionName() { return m_VersionName; }
        @Override public SparseArray<String> extraInfo() { return null; }
        @Override public String getChannel() { return ""; }
        @Override public String getDeviceId() { return ""; }
        @Override public String getInstallId() { return ""; }
    }

    /**
     * Drops every SDK log message; this class writes its own logs under TAG instead.
     */
    private static final class DouyinLogService implements OpenLogService {
        @Override public void d(String tag, String message) {}
        @Override public void i(String tag, String message) {}
        @Override public void w(String tag, String message) {}
        @Override public void e(String tag, String message) {}
    }
}
