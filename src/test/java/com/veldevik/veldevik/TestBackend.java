package com.veldevik.veldevik;

import android.content.Context;
import android.net.Uri;

import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/** Starts the backend stand-in on the port of the app's base URL setting, and registers the tests' own users. */
public final class TestBackend {

    private static final AtomicInteger users = new AtomicInteger();

    private TestBackend() {
    }

    public static void start(Context context) {
        backend.Backend.start(Uri.parse(context.getString(R.string.api_base_url)).getPort());
    }

    /** A new customer's phone number in local form (07...), registered with the given 5-digit PIN. */
    public static String newCustomer(Context context, String pin) throws JSONException {
        start(context);
        String phone = String.format("077%07d", (System.nanoTime() / 1000 + users.incrementAndGet()) % 10000000);
        JSONObject body = new JSONObject().put("username", "256" + phone.substring(1)).put("password1", pin).put("password2", pin);
        String reply = new ApiClient(context).post(body, "rest-auth/registration", "");
        if (!reply.contains("key")) throw new IllegalStateException(reply);
        return phone;
    }

    /** The login key of a registered user, as LoginActivity gets it. */
    public static String logIn(Context context, String phone, String pin) throws JSONException {
        JSONObject body = new JSONObject().put("username", "256" + phone.substring(1)).put("password", pin);
        return new JSONObject(new ApiClient(context).post(body, "rest-auth/login", "")).getString("key");
    }
}
