// Stand-in for androidx.webkit (features of the System WebView, a renderer that Robolectric lacks);
// not the real library. It reports the three features supported, keeps each WebView's profile
// and message listeners, and lets the page's side post a message.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    private static final Map<WebView, String> PROFILES = new WeakHashMap<>();
    private static final Map<WebView, Map<String, WebMessageListener>> LISTENERS = new WeakHashMap<>();

    private WebViewCompat() {}

    public static void setProfile(WebView webView, String profileName) {
        ProfileStore.getInstance().getOrCreateProfile(profileName);
        PROFILES.put(webView, profileName);
    }

    public static Profile getProfile(WebView webView) {
        String name = PROFILES.get(webView);
        return ProfileStore.getInstance().getOrCreateProfile(name == null ? "Default" : name);
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListener listener) {
        // allowedOriginRules is ignored, so any origin reaches the listener, while androidx.webkit
        // delivers only from matching origins.
        LISTENERS.computeIfAbsent(webView, key -> new HashMap<>()).put(jsObjectName, listener);
    }

    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        // No JavaScript runs here: the page's side is played through postMessageFromPage.
    }

    /**
     * The page's side: what a page script posts through window.&lt;jsObjectName&gt;.postMessage.
     * Returns false when no listener is registered under that name.
     */
    public static boolean postMessageFromPage(WebView webView, String jsObjectName, String data, Uri sourceOrigin,
            boolean isMainFrame) {
        Map<String, WebMessageListener> listeners = LISTENERS.get(webView);
        WebMessageListener listener = listeners == null ? null : listeners.get(jsObjectName);
        if (listener == null) {
            return false;
        }
        // The reply proxy passed here is null, where androidx.webkit always passes one.
        listener.onPostMessage(webView, new WebMessageCompat(data), sourceOrigin, isMainFrame, null);
        return true;
    }
}
