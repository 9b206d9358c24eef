// Stand-in for androidx.webkit (features of the System WebView, a renderer that Robolectric lacks);
// not the real library. It reports the three features supported, keeps each WebView's profile
// and message listeners, and lets the page's side post a message.
package androidx.webkit;

import android.webkit.CookieManager;

/**
 * Only getCookieManager; androidx.webkit's Profile has more.
 */
public interface Profile {
    CookieManager getCookieManager();
}
