// Stand-in for the Douyin OpenSDK (the Douyin app: sign-in and share); not the real SDK. A request
// is started as an Intent to the installed Douyin package (or, for sign-in without it, the web
// authorization page); Douyin's answer comes back as an Intent whose extras handleIntent reads.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public final class ImageObject {
    public ArrayList<String> mImagePaths;
}
