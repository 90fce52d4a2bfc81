// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served here; the values live on
// Google's servers), with the members its caller (activities.MainActivity) uses: getInstance() the
// instance, setConfigSettings the settings, setDefaults the defaults, fetch(long) (a play-services
// Task), activateFetched() activate the fetched values, getString(String) a value as text. The server values are the "remoteconfig" section of the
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

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, Object> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;
    private JSONObject fetched;
    private JSONObject active = new JSONObject();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * The settings are kept but never read here, unlike Firebase, which applies them to its
     * fetching.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /** Fetches the server values (here the seed's, on every fetch; cacheExpirationSeconds is not kept). */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // Gives a finished Task at once, unlike Firebase, which fetches over the network later and
        // can fail or be throttled.
        fetched = Seed.section("remoteconfig");
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values current; returns whether there were fetched values to make current. */
    public boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        Object value = active.has(key) ? active.opt(key) : defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
