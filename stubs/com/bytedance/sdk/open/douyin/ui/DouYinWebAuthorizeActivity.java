// Stand-in for the Douyin OpenSDK (the Douyin app: sign-in and share); not the real SDK. A request
// is started as an Intent to the installed Douyin package (or, for sign-in without it, the web
// authorization page); Douyin's answer comes back as an Intent whose extras handleIntent reads.
// The web authorization page that the SDK opens when no Douyin app is installed.
package com.bytedance.sdk.open.douyin.ui;

import android.app.Activity;

public class DouYinWebAuthorizeActivity extends Activity {
}
