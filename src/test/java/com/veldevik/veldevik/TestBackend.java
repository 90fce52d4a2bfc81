/*
 * Runs the app against a local backend in the same JVM and drives its screens as a user would.
 * newCustomer and logIn call the REST API directly through ApiClient, while signIn and
 * signInThroughLogin go through LoginActivity's fields and button. idleUntil is the one waiting
 * loop: it runs the main looper until a condition holds, so results from background work can reach
 * the UI. offline swaps the process-wide ProxySelector, so it must always be paired with
 * offline(false).
 */
package com.veldevik.veldevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.veldevik.veldevik.activities.LoginActivity;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in on the port of the app's base URL setting, registers the tests' own users and
 * waits for the app's background work.
 */
public final class TestBackend {

    /**
     * Added to the time-based number so that two customers made in the same microsecond still get
     * different phone numbers.
     */
    private static final AtomicInteger users = new AtomicInteger();
    /**
     * Captured once, when the class loads and before offline can replace the default, so
     * offline(false) always restores this selector.
     */
    private static final ProxySelector NETWORK = ProxySelector.getDefault();

    private TestBackend() {
    }

    public static void start(Context context) {
        // The port comes from the app's own base URL resource, so the app's requests reach this
        // backend without any other setup.
        backend.Backend.start(Uri.parse(context.getString(R.string.api_base_url)).getPort());
    }

    /** A new customer's phone number in local form (07...), registered with the given 5-digit PIN. */
    public static String newCustomer(Context context, String pin) throws JSONException {
        // Registration needs the server running, so it is started here even when the caller has
        // not started it.
        start(context);
        // Modulo 10,000,000 keeps seven digits, zero padded: for example a value of 42 gives
        // "0770000042", a ten-digit local number.
        String phone = String.format("077%07d", (System.nanoTime() / 1000 + users.incrementAndGet()) % 10000000);
        // The leading 0 is swapped for the country code, so "0770000042" is registered as
        // "256770000042", with the PIN as both passwords.
        JSONObject body = new JSONObject().put("username", "256" + phone.substring(1)).put("password1", pin).put("password2", pin);
        String reply = new ApiClient(context).post(body, "rest-auth/registration", "");
        // A reply with no "key" means registration failed; the whole reply becomes the exception
        // message.
        if (!reply.contains("key")) throw new IllegalStateException(reply);
        return phone;
    }

    /** The login key of a registered user, as LoginActivity gets it. */
    public static String logIn(Context context, String phone, String pin) throws JSONException {
        JSONObject body = new JSONObject().put("username", "256" + phone.substring(1)).put("password", pin);
        // getString throws JSONException if the login reply carries no key, for example after a
        // wrong PIN.
        return new JSONObject(new ApiClient(context).post(body, "rest-auth/login", "")).getString("key");
    }

    /** Types phone and PIN into the login screen and signs in, as a user would. */
    public static void signIn(Activity login, String phone, String pin) {
        ((TextView) login.findViewById(R.id.email)).setText(phone);
        ((TextView) login.findViewById(R.id.password)).setText(pin);
        // The PIN field holds the focus when the button is clicked, as it would after a user typed
        // the PIN.
        focus(login, login.findViewById(R.id.password));
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** Signs a registered user in through the login screen, as the app does, and passes over the screens it opened. */
    public static void signInThroughLogin(String phone, String pin) {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // signIn.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, phone, pin);
        // Waits up to 15 seconds for the login screen to finish after a successful sign-in, then
        // drains every screen it started so later checks do not see them.
        idleUntil(login::isFinishing);
        while (shadowOf(login).getNextStartedActivity() != null) ;
    }

    /** Waits for the next screen the app starts. */
    public static Intent awaitNextScreen(Activity screen) {
        // A one-element array, because the lambda cannot assign to a local variable; it carries
        // the intent out of the lambda.
        Intent[] started = new Intent[1];
        // Each poll removes one started intent from the shadow's queue, so the first non-null one
        // is returned and is no longer queued.
        idleUntil(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The next of this app's screens that the activity started (library screens such as Dexter's are passed over). */
    public static Intent nextScreen(Activity activity) {
        // Intents are consumed as they are read, so screens skipped before a match cannot be
        // fetched again.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents with no component, such as implicit ones, are skipped along with screens
            // from other packages.
            if (next.getComponent() != null && next.getComponent().getClassName().startsWith("com.veldevik.veldevik.")) return next;
        }
        // Null once the queue is empty and none of this app's screens was found.
        return null;
    }

    /** Gives a field the focus, as a tap on it does (Robolectric keeps the activity's focus in its shadow). */
    public static void focus(Activity activity, android.view.View field) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
    }

    /** Runs the main looper, so that background tasks' results are delivered, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The 15-second deadline turns a hang into a failing test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is run before each check, so results already posted from background
            // threads are delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try {
                // The short sleep lets background threads make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Cuts the app off from its server, as with no network (every request fails to connect), or joins it again. */
    public static void offline(boolean off) {
        // When off, every lookup returns the proxy below; when on, the selector saved in NETWORK
        // is put back.
        ProxySelector.setDefault(!off ? NETWORK : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Sends every request through an HTTP proxy on localhost port 9, which the request
                // is expected to fail to reach.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 9)));
            }

            // Left empty, so a failed connection is neither recorded nor retried through another
            // proxy.
            @Override
            public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
            }
        });
    }
}
