// Stand-in for the Umeng SDK (analytics, crash reports and links: Umeng's servers); not the real SDK.
// It sends nothing: each call is logged under its class name, so a test or a run can read it.
package com.umeng.umlink;

import android.net.Uri;

import java.util.HashMap;

public interface UMLinkListener {
    void onLink(String path, HashMap<String, String> parameters);

    void onInstall(HashMap<String, String> parameters, Uri uri);

    void onError(String error);
}
