// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served here; the values live on
// Google's servers), under the names its caller (activities.MainActivity) uses: a() the instance,
// a(g_2) the settings, a(Map) the defaults, a(long) fetch (a play-services Task), c() activate the
// fetched values, a(String) a value as text. No server values exist here, so a fetch succeeds
// with nothing new and every key serves the default the app set ("" for a key without one).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    private static final a_2 instance = new a_2();

    private final Map<String, Object> defaults = new HashMap<>();
    private g_2 settings;

    public static a_2 a() {
        return instance;
    }

    public void a(g_2 settings) {
        this.settings = settings;
    }

    public void a(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /** Fetches the server values, kept for cacheExpirationSeconds; there are none here. */
    public Task<Void> a(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values current; returns whether anything changed (never, here). */
    public boolean c() {
        return false;
    }

    public String a(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
