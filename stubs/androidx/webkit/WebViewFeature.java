// Stand-in for androidx.webkit (features of the System WebView, a renderer that Robolectric lacks);
// not the real library. It reports the three features supported, keeps each WebView's profile
// and message listeners, and lets the page's side post a message.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String MULTI_PROFILE = "MULTI_PROFILE";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        // Every other feature reports false here; androidx.webkit asks the installed WebView.
        return WEB_MESSAGE_LISTENER.equals(feature) || DOCUMENT_START_SCRIPT.equals(feature)
            || MULTI_PROFILE.equals(feature);
    }
}
