// Stand-in for androidx.webkit (features of the System WebView, a renderer that Robolectric lacks);
// not the real library. It reports the three features supported, keeps each WebView's profile
// and message listeners, and lets the page's side post a message.
package androidx.webkit;

/**
 * Only string data; androidx.webkit also carries ports.
 */
public final class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
