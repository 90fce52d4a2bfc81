/*
 * Tests the bill screens reached from tap2paypdtnBillPaymentsListActivity against TestBackend.
 * Each test starts with a customer signed in through the login screen, plus a separate API token
 * in key that balance uses to read the wallet directly. pickBill opens the bill list with the home
 * screen's extras and taps a package_code row. tap, open, type and click then move through
 * provider, area or package lists to the bill form, and verifyAndPay runs the check, the save and
 * the confirmation. history renders the utility payments list as text, and offline wraps a step
 * that must fail and give the form back.
 */
package com.veldevik.veldevik.tap2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.activities.LoginActivity;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying bills from the bill list: Yaka units, UMEME postpaid, NWSC, pay TV, and the utility history after. */
@RunWith(RobolectricTestRunner.class)
public class tap2paypdtnBillPaymentsListActivityTest {

    /**
     * Shared by the helpers that build Intents and call the API.
     */
    private Application app;
    /**
     * A token from TestBackend.logIn with the same phone and PIN, used only by balance.
     */
    private String key;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String phone = TestBackend.newCustomer(app, "12345");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.signIn(login, phone, "12345");
        // The login screen finishing marks the UI sign-in as done.
        TestBackend.idleUntil(login::isFinishing);
        shadowOf(login).getNextStartedActivity(); // the home screen, left unopened
        // A second login, made straight against the backend, supplies the token for balance.
        key = TestBackend.logIn(app, phone, "12345");
    }

    private Intent pickBill(String code) {
        // NWSC is enabled by default; only the disabled-service test passes false.
        return pickBill(code, Boolean.TRUE);
    }

    /** Opens the bill list as the home screen's bill button does, taps the row with this code, returns what it opened. */
    private Intent pickBill(String code, Boolean nwscEnabled) {
        // Each interswitch_ flag is passed as the home screen would pass it; with interswitch_nwsc
        // false, tapping the NWSC row starts nothing.
        Intent intent = new Intent(app, tap2paypdtnBillPaymentsListActivity.class)
                .putExtra("wallet_balance", "100000").putExtra("interswitch_yaaka", Boolean.TRUE)
                .putExtra("interswitch_postpaid", Boolean.TRUE).putExtra("interswitch_nwsc", nwscEnabled)
                .putExtra("interswitch_paytv", Boolean.TRUE).putExtra("business_name", "UMEME Prepaid (Yaka)")
                .putExtra("is_semi_production", "true");
        Activity list = Robolectric.buildActivity(tap2paypdtnBillPaymentsListActivity.class, intent).setup().get();
        return tap(list, "package_code", code);
    }

    /** Waits for the screen's list and taps the row whose map has this value under this key. */
    @SuppressWarnings("unchecked")
    private static Intent tap(Activity screen, String mapKey, String value) {
        ListView rows = screen.findViewById(R.id.listViewMerchants);
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        // Rows are matched by the HashMap value under mapKey; a missing key yields null, which
        // never equals the value.
        for (int i = 0; i < rows.getCount(); i++) {
            if (value.equals(((java.util.HashMap<String, String>) rows.getItemAtPosition(i)).get(mapKey))) {
                // Clicks by position, with no row view.
                rows.performItemClick(null, i, i);
                // Returns null when the tap starts no screen, as happens when a service is
                // disabled.
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + value);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * EditText is a TextView, so the cast covers the input fields.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // Focuses the view before tapping it, as the screen would have it after typing.
        TestBackend.focus(screen, screen.findViewById(id));
        screen.findViewById(id).performClick();
    }

    private long balance() throws Exception {
        // Reads the wallet through the API with key, independent of any screen; the first object
        // of the reply holds the balance.
        return new JSONArray(new ApiClient(app).get("user/wallet_details/", key)).getJSONObject(0).getLong("current_balance");
    }

    /** Waits for the screen's dialog with this title and returns its message. */
    private static String dialog(String title) {
        // String.valueOf turns a missing title into "null", which matches no real title, so the
        // wait goes on.
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Answers YES on the payment confirmation. */
    private static void confirm() {
        // Matches any title containing Confirmation, so it serves every bill screen's
        // confirmation.
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).contains("Confirmation"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Verifies the customer on a bill screen, pays after the confirmation and returns the next screen's intent. */
    private static Intent verifyAndPay(Activity screen) {
        click(screen, R.id.btnVerifyId);
        // Save appears only after the customer check passes.
        TestBackend.idleUntil(() -> screen.findViewById(R.id.btnSave).isShown());
        click(screen, R.id.btnSave);
        confirm();
        // Waits for the screen to finish; the Intent it started last is the next screen.
        TestBackend.idleUntil(screen::isFinishing);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The rows the utility history screen shows, as the text of each row's views. */
    private static String history(Intent intent) {
        // Fails at once if the payment led anywhere but the utility history.
        assertEquals(tap2paypdtnListActivityUtilityPayments.class.getName(), intent.getComponent().getClassName());
        Activity screen = open(tap2paypdtnListActivityUtilityPayments.class, intent);
        ListView rows = screen.findViewById(R.id.listViewMerchants);
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row view is built through the adapter, as the list would draw it.
            android.view.ViewGroup row = (android.view.ViewGroup) rows.getAdapter().getView(i, null, rows);
            for (int id : new int[]{R.id.textViewBillType, R.id.textViewCustomerID, R.id.textViewAmount, R.id.textViewStatus, R.id.tvToken}) {
                // Each row becomes its five fields separated by " | ", one row per line, so tests
                // can search the text with contains.
                text.append(((TextView) row.findViewById(id)).getText()).append(" | ");
            }
            text.append("\n");
        }
        return text.toString();
    }

    @Test
    public void buysYakaUnitsForAKnownMeterAndSeesTheTokenInTheHistory() throws Exception {
        // The package_code 1 row opens the Yaka screen.
        tap2paypdtnYakaActivity yaka = open(tap2paypdtnYakaActivity.class, pickBill("1"));
        type(yaka, R.id.editCustomerID, "04223456789");
        type(yaka, R.id.editAmount, "7500");
        Intent next = verifyAndPay(yaka);
        // The check filled in the customer's name from the meter number.
        assertEquals("Joseph Kato", ((TextView) yaka.findViewById(R.id.tvCustomerName)).getText().toString());
        // Amount and charge both leave the wallet: 100000 - 7500 - 1500 = 91000.
        assertEquals(100000 - 7500 - 1500, balance());
        String rows = history(next);
        // The token column shows the units bought.
        assertTrue(rows, rows.contains("UMEME Prepaid (Yaka)") && rows.contains("04223456789") && rows.contains("Success")
                && rows.contains("Units: 10.0 kWh"));
    }

    @Test
    public void refusesAnUnknownMeterAndTooSmallAnAmount() throws Exception {
        tap2paypdtnYakaActivity yaka = open(tap2paypdtnYakaActivity.class, pickBill("1"));
        type(yaka, R.id.editCustomerID, "04220000000");
        type(yaka, R.id.editAmount, "4000");
        // With 4000 the verify tap is refused against the 5000 minimum.
        click(yaka, R.id.btnVerifyId);
        assertEquals("Please Enter amount greater than or equal to 5000", ShadowToast.getTextOfLatestToast());
        type(yaka, R.id.editAmount, "6000");
        click(yaka, R.id.btnVerifyId);
        // With 6000 the check runs, and the unknown meter gets a Verification Error dialog while
        // Save stays hidden.
        assertEquals("Please Retry Verification of your Yaka number: 04220000000", dialog("Verification Error"));
        assertTrue(!yaka.findViewById(R.id.btnSave).isShown());
        assertEquals(100000, balance());
    }

    @Test
    public void paysAnUmemePostpaidBill() throws Exception {
        // The package_code 2 row opens the postpaid bill screen.
        tap2paypdtnUmemeBillActivity umeme = open(tap2paypdtnUmemeBillActivity.class, pickBill("2"));
        type(umeme, R.id.editCustomerID, "2001234567");
        type(umeme, R.id.editAmount, "20000");
        String rows = history(verifyAndPay(umeme));
        // 100000 - 20000 - 1500 = 78500, the same 1500 charge as for 7500 on Yaka.
        assertEquals(100000 - 20000 - 1500, balance());
        assertTrue(rows, rows.contains("UMEME Postpaid") && rows.contains("2001234567"));
    }

    @Test
    public void paysAnNwscBillForACustomerOfThePickedArea() throws Exception {
        // The package_code 4 row opens the area list, whose Kampala row opens the NWSC form.
        Activity areas = open(tap2paypdtnNWSCListActivity.class, pickBill("4"));
        tap2paypdtnNWSCActivity nwsc = open(tap2paypdtnNWSCActivity.class, tap(areas, "package_name", "Kampala"));
        // Waits for the form's loading dialog to close.
        TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(nwsc, R.id.editCustomerID, "1012345");
        click(nwsc, R.id.btnVerifyId);
        TestBackend.idleUntil(() -> nwsc.findViewById(R.id.btnSave).isShown());
        // Unlike Yaka and postpaid, the amount goes in after the check and is tested on Save.
        type(nwsc, R.id.editAmount, "15000");
        click(nwsc, R.id.btnSave);
        confirm();
        TestBackend.idleUntil(nwsc::isFinishing);
        // A cashback sentence follows the success message, and no charge is taken: 100000 - 15000
        // + 75 = 85075.
        assertEquals("NWSC Bill Paid Successfully; You have earned UGX 75 Cashback on your Wallet.", ShadowToast.getTextOfLatestToast());
        assertEquals(100000 - 15000 + 75, balance());
        // The NWSC screen starts the history screen.
        String rows = history(shadowOf(nwsc).getNextStartedActivity());
        assertTrue(rows, rows.contains("NWSC") && rows.contains("1012345"));
    }

    @Test
    public void paysAPayTvPackageAndSeesItInTheHistory() throws Exception {
        Activity providers = open(tap2paypdtnTVBundlesListActivity.class, pickBill("3"));
        // The provider list leads to the provider's packages, where the package is picked by
        // interswitch_code.
        Activity packages = open(tap2paypdtnTVBundlesSpecificListActivity.class, tap(providers, "package_name", "GOTV"));
        tap2paypdtnTvSubscribeActivity tv = open(tap2paypdtnTvSubscribeActivity.class, tap(packages, "interswitch_code", "GOTVLTE"));
        TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(tv, R.id.editCustomerID, "2024681357");
        // No amount is typed, because the package fixes it at 11000.
        Intent next = verifyAndPay(tv);
        // The TV screen returns to MainActivity, so the history is opened with an Intent built
        // here.
        assertEquals("com.veldevik.veldevik.activities.MainActivity", next.getComponent().getClassName());
        assertEquals("TV Subscription Purchase Successful; You have earned UGX 220 Cashback on your Wallet.", ShadowToast.getTextOfLatestToast());
        // 100000 - 11000 + 220 = 89220.
        assertEquals(100000 - 11000 + 220, balance());
        String rows = history(new Intent(app, tap2paypdtnListActivityUtilityPayments.class).putExtra("is_semi_production", "true"));
        // The history shows the amount with a thousands separator.
        assertTrue(rows, rows.contains("GOtv Lite") && rows.contains("2024681357") && rows.contains("11,000"));
    }

    @Test
    public void refusesAnNwscCustomerOfAnotherAreaAndADisabledService() throws Exception {
        Activity areas = open(tap2paypdtnNWSCListActivity.class, pickBill("4"));
        tap2paypdtnNWSCActivity nwsc = open(tap2paypdtnNWSCActivity.class, tap(areas, "package_name", "Entebbe"));
        TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(nwsc, R.id.editCustomerID, "1012345");
        click(nwsc, R.id.btnVerifyId);
        // The customer known under Kampala is refused under another area.
        assertTrue(dialog("Verification Error").startsWith("Please Choose another location"));
        assertTrue(!nwsc.findViewById(R.id.btnSave).isShown());
        // With NWSC disabled, tapping its row starts no screen and shows a toast instead.
        assertEquals(null, pickBill("4", Boolean.FALSE));
        assertEquals("Service temporary unavailable, please try again later.", ShadowToast.getTextOfLatestToast());
    }

    /** Without the server every reply is "Error: ...", not JSON: Yaka shows its form again after the check and the purchase. */
    @Test
    public void yakaShowsItsFormAgainWhenTheServerCannotBeReached() throws Exception {
        tap2paypdtnYakaActivity yaka = open(tap2paypdtnYakaActivity.class, pickBill("1"));
        type(yaka, R.id.editCustomerID, "04223456789");
        type(yaka, R.id.editAmount, "7500");
        // Offline, the check fails with an Error toast and the verify button comes back.
        offline(() -> click(yaka, R.id.btnVerifyId), yaka, R.id.btnVerifyId);
        click(yaka, R.id.btnVerifyId);
        TestBackend.idleUntil(() -> yaka.findViewById(R.id.btnSave).isShown());
        click(yaka, R.id.btnSave);
        // Offline, the confirmed purchase fails and Save comes back, and the wallet keeps 100000.
        offline(tap2paypdtnBillPaymentsListActivityTest::confirm, yaka, R.id.btnSave);
        assertEquals(100000, balance());
    }

    @Test
    public void umemeShowsItsFormAgainWhenTheServerCannotBeReached() throws Exception {
        tap2paypdtnUmemeBillActivity umeme = open(tap2paypdtnUmemeBillActivity.class, pickBill("2"));
        type(umeme, R.id.editCustomerID, "2001234567");
        type(umeme, R.id.editAmount, "20000");
        // Same sequence as the Yaka test, on the postpaid screen.
        offline(() -> click(umeme, R.id.btnVerifyId), umeme, R.id.btnVerifyId);
        click(umeme, R.id.btnVerifyId);
        TestBackend.idleUntil(() -> umeme.findViewById(R.id.btnSave).isShown());
        click(umeme, R.id.btnSave);
        offline(tap2paypdtnBillPaymentsListActivityTest::confirm, umeme, R.id.btnSave);
        assertEquals(100000, balance());
    }

    /** NWSC opened without the server: its dialog closes, the check and the payment show the form again, and a later payment succeeds. */
    @Test
    public void nwscShowsItsFormAgainWhenTheServerCannotBeReached() throws Exception {
        Activity areas = open(tap2paypdtnNWSCListActivity.class, pickBill("4"));
        Intent kampala = tap(areas, "package_name", "Kampala");
        TestBackend.offline(true);
        try {
            // The form is opened offline, so its start-up requests fail; the dialog still closes.
            tap2paypdtnNWSCActivity nwsc = open(tap2paypdtnNWSCActivity.class, kampala);
            TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            type(nwsc, R.id.editCustomerID, "1012345");
            click(nwsc, R.id.btnVerifyId);
            TestBackend.idleUntil(() -> nwsc.findViewById(R.id.btnVerifyId).isShown());
            // Back online inside the try; the finally covers a failure before this point.
            TestBackend.offline(false);
            click(nwsc, R.id.btnVerifyId);
            TestBackend.idleUntil(() -> nwsc.findViewById(R.id.btnSave).isShown());
            type(nwsc, R.id.editAmount, "15000");
            click(nwsc, R.id.btnSave);
            // Only the payment fails offline; the retry online succeeds.
            offline(tap2paypdtnBillPaymentsListActivityTest::confirm, nwsc, R.id.btnSave);
            click(nwsc, R.id.btnSave);
            confirm();
            TestBackend.idleUntil(nwsc::isFinishing);
            // Unlike the screen opened online, the success toast carries no cashback sentence.
            assertEquals("NWSC Bill Paid Successfully.", ShadowToast.getTextOfLatestToast());
        } finally {
            TestBackend.offline(false);
        }
    }

    @Test
    public void yakaRefusesAnAmountTooLargeToRead() throws Exception {
        tap2paypdtnYakaActivity yaka = open(tap2paypdtnYakaActivity.class, pickBill("1"));
        type(yaka, R.id.editCustomerID, "04223456789");
        type(yaka, R.id.editAmount, "3000000000");
        click(yaka, R.id.btnVerifyId);
        // Yaka checks the amount on verify, so 3000000000, past the int range, draws the
        // 5000-minimum message there.
        assertEquals("Please Enter amount greater than or equal to 5000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void umemeRefusesAnAmountTooLargeToRead() throws Exception {
        tap2paypdtnUmemeBillActivity umeme = open(tap2paypdtnUmemeBillActivity.class, pickBill("2"));
        type(umeme, R.id.editCustomerID, "2001234567");
        type(umeme, R.id.editAmount, "3000000000");
        click(umeme, R.id.btnVerifyId);
        // The postpaid screen does the same with its 10000 minimum.
        assertEquals("Please Enter amount greater than or equal to 10000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nwscRefusesAnAmountTooLargeToRead() throws Exception {
        Activity areas = open(tap2paypdtnNWSCListActivity.class, pickBill("4"));
        tap2paypdtnNWSCActivity nwsc = open(tap2paypdtnNWSCActivity.class, tap(areas, "package_name", "Kampala"));
        TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(nwsc, R.id.editCustomerID, "1012345");
        click(nwsc, R.id.btnVerifyId);
        TestBackend.idleUntil(() -> nwsc.findViewById(R.id.btnSave).isShown());
        type(nwsc, R.id.editAmount, "3000000000");
        // NWSC checks the amount on Save, against a 10000 minimum.
        click(nwsc, R.id.btnSave);
        assertEquals("Please Enter amount greater than or equal to 10000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchBeforeTheBillListLoadsFiltersNothing() throws Exception {
        TestBackend.offline(true);
        try {
            tap2paypdtnBillPaymentsListActivity list = open(tap2paypdtnBillPaymentsListActivity.class,
                    new Intent(app, tap2paypdtnBillPaymentsListActivity.class).putExtra("is_semi_production", "true"));
            // Searching an unloaded list must not throw, and it reports the query as handled.
            assertTrue(list.onQueryTextChange("Yaka"));
        } finally {
            TestBackend.offline(false);
        }
    }

    /** Runs the step with the app cut off from its server, then waits until the view is on screen again. */
    private static void offline(Runnable step, Activity screen, int id) {
        TestBackend.offline(true);
        try {
            step.run();
            TestBackend.idleUntil(() -> screen.findViewById(id).isShown());
            // Every step run here must fail with a toast starting with Error.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        } finally {
            // Back online whether or not the step or the checks fail.
            TestBackend.offline(false);
        }
    }
}
