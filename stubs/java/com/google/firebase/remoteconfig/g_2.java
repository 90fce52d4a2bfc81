// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (not served here), under the
// names its caller (activities.MainActivity) uses: built by g_2.a_2, a(boolean) developer mode,
// a() build.
package com.google.firebase.remoteconfig;

public class g_2 {

    final boolean developerModeEnabled;

    g_2(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static class a_2 {
        private boolean developerModeEnabled;

        public a_2 a(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public g_2 a() {
            return new g_2(developerModeEnabled);
        }
    }
}
