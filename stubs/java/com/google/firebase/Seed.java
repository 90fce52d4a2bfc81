// Not a Firebase class: the server side of the Firebase stand-ins (remoteconfig, firestore) on this
// machine, read from one seed file, stubs/firebase.json (or the file the system property
// firebase.seed names), at first use and again whenever the property names another file.
package com.google.firebase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Seed {

    private static String path;
    private static JSONObject seed;

    private Seed() {
    }

    /** A section of the seed: "remoteconfig" (the server values) or "firestore" (documents by "collection/document"). */
    public static synchronized JSONObject section(String name) {
        String current = System.getProperty("firebase.seed", "stubs/firebase.json");
        try {
            if (!current.equals(path)) {
                seed = new JSONObject(new String(Files.readAllBytes(Paths.get(current)), StandardCharsets.UTF_8));
                path = current;
            }
            return seed.getJSONObject(name);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Firebase seed " + current, e);
        }
    }
}
