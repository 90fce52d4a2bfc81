/*
 * Checks the home screen against the local backend for new customers made per test. home()
 * registers a user, sets a first name and optionally spends part of the starting 100000 UGX
 * through the API. It then signs the user in through the login screen and waits in loaded() until
 * the balance is shown. serviceStatus changes the backend's live catalogue by reflection, and
 * tests that change backend or network state put it back in finally blocks.
 */
package com.veldevik.veldevik.activities;

import static com.veldevik.veldevik.activities.LoginActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.Seed;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;
import com.veldevik.veldevik.businesscollectionspdtn.businessscan2paycollectionspdtnListActivity;
import com.veldevik.veldevik.businesscollectionspdtn.businesstap2paycollectionspdtnListActivity;
import com.veldevik.veldevik.businessdashboardpdtn.businessdashboardpdtnListActivity;
import com.veldevik.veldevik.businesswallet.businesswalletListActivity;
import com.veldevik.veldevik.pinmgt.CustomPinActivity;
import com.veldevik.veldevik.schoolpaymentspdtn.schoolpaymentstap2paypdtnListActivity;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnBillPaymentsListActivity;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnDataAirtimeListActivity;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnListActivityUtilityPayments;
import com.veldevik.veldevik.userdashboardpdtn.userdashboardpdtnListActivity;
import com.veldevik.veldevik.userdonationspdtn.userdonationstap2paypdtnListActivity;
import com.veldevik.veldevik.userpaymentspdtn.userpaymentsscan2paypdtnListActivity;
import com.veldevik.veldevik.userpaymentspdtn.userpaymentstap2paypdtnListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by home() so tests can check the phone number shown in the drawer header.
     */
    private String phone;

    /** A new customer named firstName who has paid a merchant `spent` UGX, signed in on the login screen; home, loaded. */
    private MainActivity home(String firstName, long spent) throws Exception {
        // The key from the direct login is only used for the API calls below; the app gets its own
        // by signing in through the UI.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        phone = TestBackend.newCustomer(login, "13579");
        String key = TestBackend.logIn(login, phone, "13579");
        ApiClient api = new ApiClient(login);
        // The lower-case first name lets the test check the greeting's capitalisation, for example
        // "amina" becomes "Hello Amina,".
        api.post(new JSONObject().put("first_name", firstName), "userprofile-original", key);
        // Pays merchant 602 from the wallet; for spent 99000 the ref_id is "t99000" and the
        // balance drops to 100000 - 99000 = 1000.
        if (spent > 0) api.post(new JSONObject().put("amount", spent).put("ref_id", "t" + spent), "collections_wallet/merchant_requests_wallet/602", key);
        TestBackend.signIn(login, phone, "13579");
        TestBackend.idleUntil(login::isFinishing);
        return loaded(started(login, MainActivity.class), 100000 - spent);
    }

    /**
     * Waits for both the expected balance text and the progress view to be gone, so later clicks
     * act on a fully loaded screen.
     */
    private static MainActivity loaded(Intent intent, long balance) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView wallet = home.findViewById(R.id.textViewWallet);
        TestBackend.idleUntil(() -> wallet.getText().toString().equals("UGX " + balance)
                && home.findViewById(R.id.progresshome).getVisibility() == View.GONE);
        return home;
    }

    /** Sets the backend's service status, on the class loader whose backend serves (its dispatcher thread's). */
    private static void serviceStatus(boolean up) throws Exception {
        // The backend's Store is loaded through the dispatcher thread's context class loader,
        // which may differ from the test's, so this reaches the catalogue the running server
        // actually reads.
        boolean found = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("HTTP-Dispatcher")) {
                found = true;
                Class<?> store = Class.forName("backend.Store", true, thread.getContextClassLoader());
                java.lang.reflect.Field catalogue = store.getDeclaredField("catalogue");
                catalogue.setAccessible(true);
                // The write is made while holding the Store class's monitor.
                synchronized (store) {
                    ((JSONObject) catalogue.get(null)).put("service_status", up);
                }
            }
        }
        // Fails when no dispatcher thread exists, because there would be no in-JVM store to
        // change.
        assertTrue("the backend runs in this JVM", found);
    }

    @Test
    public void showsGreetingBalanceCopyrightAndOpensYakaAndChat() throws Exception {
        MainActivity home = home("amina", 0);
        assertEquals("Hello Amina,", ((TextView) home.findViewById(R.id.tv_loginname)).getText().toString());
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The header shows the phone in the same local form it was registered with.
        assertEquals("User Id: " + phone, ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_text)).getText().toString());

        home.findViewById(R.id.yaka_pay_pdtn).performClick();
        Intent yaka = started(home, tap2paypdtnBillPaymentsListActivity.class);
        // The balance is passed to the bill screen as a string extra, along with the flags that
        // select Yaka.
        assertEquals("100000", yaka.getStringExtra("wallet_balance"));
        assertEquals(Boolean.TRUE, yaka.getSerializableExtra("interswitch_yaaka"));
        assertEquals("UMEME Prepaid (Yaka)", yaka.getStringExtra("business_name"));

        JSONObject variables = Seed.section("firestore").getJSONObject("variables/variables");
        assertEquals(variables.getString("copyright"), ((TextView) home.findViewById(R.id.textViewppCopyright)).getText().toString());
        // Moves the looper clock ahead by 500 ms, so posted delayed work such as showing the chat
        // button runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, home.findViewById(R.id.support_chat_button).getVisibility());
        home.findViewById(R.id.support_chat_button).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("whatsapp://send/?phone=" + variables.getString("whatsapp_contact"), chat.getDataString());
    }

    @Test
    public void tilesAreGatedByBalanceAndServiceStatus() throws Exception {
        MainActivity home = home("bosco", 99000);
        home.findViewById(R.id.yaka_pay_pdtn).performClick();
        // With 1000 UGX left, Yaka is refused because it needs at least 2,000, while airtime still
        // opens with "1000".
        assertEquals("Press + button to topup your wallet with atleast UGX 2,000 to buy yaka or pay TV", ShadowToast.getTextOfLatestToast());
        assertNull(started(home, tap2paypdtnBillPaymentsListActivity.class));
        home.findViewById(R.id.airtime_pay_pdtn).performClick();
        Intent airtime = started(home, tap2paypdtnDataAirtimeListActivity.class);
        assertEquals("1000", airtime.getStringExtra("wallet_balance"));
        assertEquals(Boolean.TRUE, airtime.getSerializableExtra("interswitch_airtime"));

        // The status is put back in finally, since the backend and its catalogue are shared with
        // later tests.
        serviceStatus(false);
        try {
            // A new home screen reads the service status while loading, so the change only shows
            // there.
            MainActivity again = loaded(new Intent(home, MainActivity.class), 1000);
            again.findViewById(R.id.airtime_pay_pdtn).performClick();
            assertEquals("Service temporary unavailable, please try again later.", ShadowToast.getTextOfLatestToast());
            assertNull(started(again, tap2paypdtnDataAirtimeListActivity.class));
        } finally {
            serviceStatus(true);
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        MainActivity home = home("chris", 0);
        // Each pair is a drawer menu id and the screen that entry is expected to open.
        Object[][] entries = {
                {R.id.nav_userdashboard_pdtn, userdashboardpdtnListActivity.class},
                {R.id.nav_payments_tap2pay_pdtn, userpaymentstap2paypdtnListActivity.class},
                {R.id.nav_payments_scan2pay_pdtn, userpaymentsscan2paypdtnListActivity.class},
                {R.id.nav_payments_tap2donate_pdtn, userdonationstap2paypdtnListActivity.class},
                {R.id.nav_schoolpayments_pdtn, schoolpaymentstap2paypdtnListActivity.class},
                {R.id.nav_utilitypayments_pdtn, tap2paypdtnListActivityUtilityPayments.class},
                {R.id.nav_business_wallet_pdtn, businesswalletListActivity.class},
                {R.id.nav_businessdashboard_pdtn, businessdashboardpdtnListActivity.class},
                {R.id.nav_collections_tap2pay_pdtn, businesstap2paycollectionspdtnListActivity.class},
                {R.id.nav_collections_scan2pay_pdtn, businessscan2paycollectionspdtnListActivity.class},
                {R.id.nav_profile, language_translator.class},
                {R.id.nav_lock, CustomPinActivity.class}};
        NavigationView nav = home.findViewById(R.id.nav_view);
        for (Object[] entry : entries) {
            // performIdentifierAction runs the same handler a tap on the drawer entry would.
            nav.getMenu().performIdentifierAction((Integer) entry[0], 0);
            Intent opened = started(home, (Class<?>) entry[1]);
            assertNotNull(((Class<?>) entry[1]).getSimpleName(), opened);
            // The intent must resolve to an activity declared in the manifest, not just name a
            // class.
            assertNotNull(home.getPackageManager().resolveActivity(opened, 0));
        }
        // Opened again on its own to check the id extra that this screen is given.
        nav.getMenu().performIdentifierAction(R.id.nav_collections_tap2pay_pdtn, 0);
        Intent collections = started(home, businesstap2paycollectionspdtnListActivity.class);
        assertNotNull(collections.getStringExtra("id"));
    }

    @Test
    public void aWalletRequestWithoutNetworkKeepsTheSession() throws Exception {
        MainActivity home = home("eric", 0);
        TestBackend.offline(true);
        try {
            MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(home, MainActivity.class)).setup().get();
            // The request fails to connect, so the test waits for the loading dialog to close; the
            // session must still be kept after that.
            TestBackend.idleUntil(() -> !again.loadingDialog.isShowing());
            assertTrue(UserPrefs.isLoggedIn(again));
            assertFalse(again.isFinishing());
            assertNull(started(again, LoginActivity.class));
        } finally {
            TestBackend.offline(false);
        }
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        MainActivity home = home("dora", 0);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // The latest dialog is the logout confirmation that the drawer entry opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(started(home, LoginActivity.class));
        assertTrue(home.isFinishing());
        assertFalse(UserPrefs.isLoggedIn(home));
        // A new home screen with no session should finish at once and send the user to login.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(reopened.isFinishing());
        assertNotNull(started(reopened, LoginActivity.class));
    }
}
