/*
 * Drives the Douyin sign-in flow end to end under Robolectric. Each test starts MainActivity,
 * calls GardenDouyinLogin.signIn and captures the launched intent with sentToDouyin. It then feeds
 * an Authorization.Response back through GardenDouyinEntryActivity with douyinAnswers and reads
 * the JSON that reached Unity through result(). An answer counts only if it echoes the state extra
 * from the outgoing intent, so sentToDouyin has to run before douyinAnswers. GardenDouyinLogin
 * keeps one pending request in static state, which the tests check with hasPendingRequest and
 * clear with cancel.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.ui.DouYinWebAuthorizeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DouyinLoginTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Idling the main looper first lets any posted startActivity run. The call returns null if
     * nothing was started, and each call consumes one started intent.
     */
    private static Intent sentToDouyin() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Serialises the response into extras as the Douyin SDK would deliver them. The entry activity
     * must finish immediately after handling them, whatever the answer.
     */
    private static void douyinAnswers(int errorCode, String state, String authCode) {
        Authorization.Response response = new Authorization.Response();
        response.errorCode = errorCode;
        response.state = state;
        response.authCode = authCode;
        Bundle extras = new Bundle();
        response.toBundle(extras);
        assertTrue(Robolectric.buildActivity(GardenDouyinEntryActivity.class, new Intent().putExtras(extras)).setup().get().isFinishing());
    }

    /**
     * Null until a login result has been sent to the LoginReceiver object's OnDouyinLoginResult.
     */
    private static String result() {
        return UnityMessages.last("LoginReceiver|OnDouyinLoginResult");
    }

    @Test
    public void signsInWithDouyinAndReportsTheCode() {
        assertTrue(GardenDouyinLogin.isAvailable(activity));
        // Available and installed are separate checks: until the package is registered with the
        // shadow package manager, Douyin counts as available but not installed.
        assertFalse(GardenDouyinLogin.isInstalled(activity));
        ShareTest.install("com.ss.android.ugc.aweme", true, 1);
        assertTrue(GardenDouyinLogin.isInstalled(activity));
        GardenDouyinLogin.signIn(activity, "LoginReceiver", 5);
        Intent sent = sentToDouyin();
        assertEquals("com.ss.android.ugc.aweme", sent.getPackage());
        assertEquals("user_info", sent.getStringExtra("_bytedance_params_authorize_scope"));
        assertEquals(GardenDouyinEntryActivity.class.getName(), sent.getStringExtra("_bytedance_params_caller_local_entry"));
        douyinAnswers(0, sent.getStringExtra("_bytedance_params_state"), "auth-code-1");
        // A success answer yields status 0 with the auth code, and the pending request is cleared
        // afterwards.
        assertEquals("{\"requestId\":5,\"status\":0,\"code\":\"auth-code-1\"}", result());
        assertFalse(GardenDouyinLogin.hasPendingRequest());
    }

    @Test
    public void ignoresOtherStateRefusesSecondAndReportsCancelAndFailure() {
        ShareTest.install("com.ss.android.ugc.aweme", true, 1);
        GardenDouyinLogin.signIn(activity, "LoginReceiver", 6);
        String state = sentToDouyin().getStringExtra("_bytedance_params_state");
        // An answer with a foreign state is dropped without a result and leaves request 6 pending,
        // which is why request 7 is refused with status 4 next.
        douyinAnswers(0, "another-state", "stolen");
        assertNull(result());
        GardenDouyinLogin.signIn(activity, "LoginReceiver", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"requestId\":7,\"status\":4,\"code\":\"\"}", result());
        // Error code -2 with the original state reports request 6 as status 1.
        douyinAnswers(-2, state, null);
        assertEquals("{\"requestId\":6,\"status\":1,\"code\":\"\"}", result());
        GardenDouyinLogin.signIn(activity, "LoginReceiver", 8);
        // A success answer with an empty auth code is still reported as status 4 with no code.
        douyinAnswers(0, sentToDouyin().getStringExtra("_bytedance_params_state"), "");
        assertEquals("{\"requestId\":8,\"status\":4,\"code\":\"\"}", result());
    }

    @Test
    public void returningWithoutAnswerCancelsOnceTheWebPageIsGone() {
        GardenDouyinLogin.signIn(activity, "LoginReceiver", 9);
        Intent sent = sentToDouyin();
        // Douyin is not installed in this test, so the launched intent targets the SDK's web
        // authorize page instead.
        assertEquals(DouYinWebAuthorizeActivity.class.getName(), sent.getComponent().getClassName());
        ActivityController<DouYinWebAuthorizeActivity> page = Robolectric.buildActivity(DouYinWebAuthorizeActivity.class, sent).create();
        // Bringing MainActivity back to the foreground while the web page still exists must not
        // cancel; 3 seconds later no result has been sent.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(result());
        // Only once the page is destroyed does the return count as abandoned, producing status 1
        // within 2 more seconds.
        page.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("{\"requestId\":9,\"status\":1,\"code\":\"\"}", result());
    }

    @Test
    public void timesOutAsFailedAndCancelSendsNothing() {
        GardenDouyinLogin.signIn(activity, "LoginReceiver", 10);
        sentToDouyin();
        // 120 seconds without an answer reports request 10 as status 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("{\"requestId\":10,\"status\":4,\"code\":\"\"}", result());
        GardenDouyinLogin.signIn(activity, "LoginReceiver", 11);
        sentToDouyin();
        // Cancelling request 11 drops it silently: 121 seconds later nothing is pending and the
        // last result still belongs to request 10.
        GardenDouyinLogin.cancel(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(GardenDouyinLogin.hasPendingRequest());
        assertEquals("{\"requestId\":10,\"status\":4,\"code\":\"\"}", result());
    }
}
