/*
 * Sends blocking HTTP requests to paths under the api_base_url string resource and returns the
 * reply body as text. get and post both go through request, which sets the headers, writes an
 * optional JSON body, then reads either the success stream or the error stream. A network failure
 * is not thrown but returned as an "Error: " string, so callers have to tell it apart from a JSON
 * body, for example with status.
 */
package com.veldevik.veldevik.api;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.veldevik.veldevik.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the backend: paths are relative to the base URL setting, the login key goes in
 * "Authorization: Token <key>" when there is one. Calls block, so callers run them off the UI
 * thread. The body comes back as text for every status, and an error text when there is no answer.
 */
public class ApiClient {

    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    public String get(String path, String token) {
        // A null or empty token sends no Authorization header at all.
        return request("GET", path, null, token);
    }

    public String post(JSONObject body, String path, String token) {
        return request("POST", path, body, token);
    }

    /** The "status" of a JSON reply, or null when the reply is not a JSON object. */
    public static String status(String reply) {
        // The "Error: ..." text and an empty reply both throw JSONException and yield null; a JSON
        // object without a "status" key yields the empty string from optString.
        try {
            return new JSONObject(reply).optString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private String request(String method, String path, JSONObject body, String token) {
        HttpURLConnection connection = null;
        try {
            // The path is joined by plain concatenation, with no slash added between the base URL
            // and the path.
            connection = (HttpURLConnection) new URL(context.getString(R.string.api_base_url) + path).openConnection();
            connection.setRequestMethod(method);
            // The limits are 15 s to connect and 30 s to read; a timeout is an IOException and
            // comes back as the error string.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Token " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            // For codes 400 and up getInputStream throws, so the body is taken from
            // getErrorStream; that stream can be null when the server sent no body, and then the
            // empty string is returned.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : read(in);
        } catch (IOException e) {
            // getMessage can be null, which gives the text "Error: null".
            return "Error: " + e.getMessage();
        } finally {
            if (connection != null) {
                // This runs only after the body has been fully read into a string, so the stream
                // is never cut off early.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the passed-in stream even when a read fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole buffer is decoded at once, so multi-byte UTF-8 characters split across
            // 8192-byte chunks stay intact.
            return out.toString("UTF-8");
        }
    }
}
