// Stand-in for the Umeng SDK (analytics, crash reports and links: Umeng's servers); not the real SDK.
// It sends nothing: each call is logged under its class name, so a test or a run can read it.
// handleUMLinkURI hands the link's path and query parameters to the listener.
package com.umeng.umlink;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

public final class MobclickLink {
    private MobclickLink() {}

    public static void handleUMLinkURI(Context context, Uri uri, UMLinkListener listener) {
        if (uri == null || !uri.isHierarchical() || uri.getScheme() == null) {
            listener.onError("invalid link");
            return;
        }
        HashMap<String, String> parameters = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            parameters.put(name, uri.getQueryParameter(name));
        }
        listener.onLink(uri.getPath(), parameters);
    }
}
