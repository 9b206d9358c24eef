// Stand-in for the Umeng SDK (analytics, crash reports and links: Umeng's servers); not the real SDK.
// It sends and logs nothing: handleUMLinkURI hands the link's path and query parameters to the
// listener, or reports an error to it for a link that isn't one.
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
