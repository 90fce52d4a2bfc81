// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served here; the values live on
// Google's servers), under the names its caller (activities.MainActivity) uses: a() the instance,
// a(g_2) the settings, a(Map) the defaults, a(long) fetch (a play-services Task), c() activate the
// fetched values, a(String) a value as text. The server values are the "remoteconfig" section of the
// seed file (com.google.firebase.Seed); every fetch takes them. Until values are fetched and
// activated, each key serves the default the app set ("" for a key without one); then the server's
// value wins where it has one.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Seed;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

    private static final a_2 instance = new a_2();

    private final Map<String, Object> defaults = new HashMap<>();
    private g_2 settings;
    private JSONObject fetched;
    private JSONObject active = new JSONObject();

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

    /** Fetches the server values (here the seed's, on every fetch; cacheExpirationSeconds is not kept). */
    public Task<Void> a(long cacheExpirationSeconds) {
        fetched = Seed.section("remoteconfig");
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values current; returns whether there were fetched values to make current. */
    public boolean c() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public String a(String key) {
        Object value = active.has(key) ? active.opt(key) : defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
