// Stand-in for the Douyin OpenSDK (the Douyin app: sign-in and share); not the real SDK. A request
// is started as an Intent to the installed Douyin package (or, for sign-in without it, the web
// authorization page); Douyin's answer comes back as an Intent whose extras handleIntent reads.
// The SDK's network adapter; the stand-in makes no network calls.
package com.bytedance.sdk.open.aweme.adapter.okhttp;

public final class OpenNetworkOkHttpServiceImpl {
}
