// Stand-in for the Umeng SDK (analytics, crash reports and links: Umeng's servers); not the real SDK.
// The listener that MobclickLink.handleUMLinkURI hands a link's path and parameters, or an error.
package com.umeng.umlink;

import android.net.Uri;

import java.util.HashMap;

public interface UMLinkListener {
    void onLink(String path, HashMap<String, String> parameters);

    void onInstall(HashMap<String, String> parameters, Uri uri);

    void onError(String error);
}
