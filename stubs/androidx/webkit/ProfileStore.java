// Stand-in for androidx.webkit (features of the System WebView, a renderer that Robolectric lacks);
// not the real library. It reports the three features supported, keeps each WebView's profile
// and message listeners, and lets the page's side post a message.
package androidx.webkit;

import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

public final class ProfileStore {
    private static final ProfileStore INSTANCE = new ProfileStore();
    private final Map<String, Profile> profiles = new HashMap<>();

    private ProfileStore() {}

    public static ProfileStore getInstance() {
        return INSTANCE;
    }

    public synchronized Profile getOrCreateProfile(String name) {
        // Every profile here shares CookieManager.getInstance(), whereas androidx.webkit gives
        // each named profile its own cookies.
        return profiles.computeIfAbsent(name, key -> CookieManager::getInstance);
    }

    public synchronized boolean deleteProfile(String name) {
        return profiles.remove(name) != null;
    }
}
