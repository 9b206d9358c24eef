/*
 * Runs the app once the way Android and Unity would: it resolves the launcher activity from the
 * manifest, starts it and passes the "request" system property to UnityCallNative. It then drains
 * the main looper and prints every message logged under the UnitySendMessage tag. Without the
 * property, an empty request is sent.
 */
package com.ixvabex.island;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches the app through its launcher intent, Unity hands one native-bridge
 * request (system property "request") to UnityCallNative, and every UnitySendMessage is printed.
 * Run it with: mvn -B -q test -Dtest=Start -Drequest='{...}'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main =
            (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
        activity.UnityCallNative(System.getProperty("request", ""));
        // Idling runs any work the request posted to the main thread before the logs are printed.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            System.out.println(item.msg);
        }
    }
}
