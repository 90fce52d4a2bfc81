/*
 * Drives the app through Robolectric against TestBackend. signIn goes through the real login
 * screen, and pay posts a payment body straight through ApiClient with a freshly obtained token.
 * open, text, rowWith and search read a list screen the way a user sees it; open waits for rows,
 * so call it before reading any.
 */
package com.veldevik.veldevik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.veldevik.veldevik.activities.LoginActivity;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.UUID;

/** Helpers of the history, dashboard, collection and wallet tests: a catalogue merchant, payments made the way the payment screens send them, and the list screens' rows. */
public final class ListScreens {

    /** Kabalagala Fresh Juice in stubs/backend/catalogue.json: a merchant that is also a customer, so it can sign in. */
    public static final String MERCHANT_ID = "604", MERCHANT = "Kabalagala Fresh Juice", MERCHANT_PHONE = "0772100604", MERCHANT_PIN = "60404";

    private ListScreens() {
    }

    /** Signs in on the login screen, as the app's user does. */
    public static void signIn(String phone, String pin) {
        // setup takes the activity through create, start and resume, so its views exist.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.signIn(login, phone, pin);
        // Returns once the login screen finishes itself.
        TestBackend.idleUntil(login::isFinishing);
    }

    /** A note no other payment has, so a row can be told apart from what other tests paid. */
    public static String note() {
        // Takes the first eight characters of a random UUID, so two calls almost never collide.
        return "note " + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The customer pays to the payee path (e.g. "collections_wallet/merchant_requests_wallet/602") the body
     * tap2paypdtnActivity sends; wallet "1" pays from the wallet.
     */
    public static JSONObject pay(Context context, String customer, String pin, String path, String amount, String note, String studentId) throws Exception {
        // The phone's leading 0 is replaced by 256, so "0772100604" gives "256772100604", the form
        // the payments list rewrites back. A null studentId leaves student_id out, because
        // org.json's put removes a key set to null. ref_id is new on every call.
        JSONObject body = new JSONObject().put("amount", amount).put("partyId", "256" + customer.substring(1))
                .put("student_id", studentId).put("payeeNote", note).put("payerMessage", "")
                .put("wallet_charge", "1").put("ref_id", UUID.randomUUID().toString());
        // Signs the customer in through TestBackend to get a token, then parses the reply; a reply
        // that is not a JSON object throws.
        return new JSONObject(new ApiClient(context).post(body, path, TestBackend.logIn(context, customer, pin)));
    }

    /** Opens the screen and waits until its list (by id) has an adapter with at least the given rows. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent, int listId, int rows) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ListView list = activity.findViewById(listId);
        // On the list screens above, the adapter is set only after the background load has parsed
        // the response, so this waits for both the request and the rows.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
        return activity;
    }

    /** The text of a view in the list's row at a position, as the adapter draws it. */
    public static String text(ListView list, int position, int viewId) {
        // No convertView is passed, so the row is drawn fresh for this position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** The position of the first row whose view shows the text. */
    public static int rowWith(ListView list, int viewId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list, i, viewId).equals(text)) return i;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Opens the toolbar's search and types the text into it. */
    public static void search(Activity activity, String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The item is expanded first so that the SearchView is active. setQuery with false does
        // not submit, but it still fires onQueryTextChange, which filters the adapter.
        toolbar.getMenu().findItem(R.id.search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
    }
}
