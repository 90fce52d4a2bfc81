/*
 * Checks the two pdtn payment lists, which are kept apart by how the customer paid. Before each
 * test, a new customer pays the shared merchant 3200 through the wallet request route and 1700
 * through its _qr route, each with its own note. The tap2pay list must then show only the first
 * payment and the scan2pay list only the second. Both list activities must format a server time
 * with microseconds to its own minute. A scan2pay search while offline must not throw.
 */
package com.veldevik.veldevik.userpaymentspdtn;

import static com.veldevik.veldevik.ListScreens.MERCHANT;
import static com.veldevik.veldevik.ListScreens.MERCHANT_ID;
import static com.veldevik.veldevik.ListScreens.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import android.widget.ListView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPaymentsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Separate notes let each list test tell the tap row from the scan row by reason text, not
     * only by amount. JUnit builds a new instance per test, so each test gets fresh notes.
     */
    private final String tapNote = ListScreens.note(), scanNote = ListScreens.note();
    private String customer;

    /** A new customer pays the merchant once from its list (tap2pay) and once by its QR code (scan2pay). */
    @Before
    public void payByTapAndByScan() throws Exception {
        customer = TestBackend.newCustomer(context, "12345");
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet/" + MERCHANT_ID, "3200", tapNote, "");
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet_qr/" + MERCHANT_ID, "1700", scanNote, "");
        ListScreens.signIn(customer, "12345");
    }

    private ListView open(Class<? extends android.app.Activity> screen) {
        return ListScreens.open(screen, new Intent(context, screen), R.id.listViewUserPayments, 1).findViewById(R.id.listViewUserPayments);
    }

    @Test
    public void theTap2PayListShowsTheTapPaymentOnly() {
        ListView list = open(userpaymentstap2paypdtnListActivity.class);
        assertEquals(1, list.getAdapter().getCount());
        // This list writes amounts with a thousands separator: 3200 shows as "UGX 3,200".
        assertEquals("UGX 3,200", text(list, 0, R.id.textViewAmount));
        assertEquals(MERCHANT, text(list, 0, R.id.textViewHost));
        assertEquals(tapNote, text(list, 0, R.id.textViewReason));
        assertEquals(customer, text(list, 0, R.id.textViewDescription));
    }

    @Test
    public void theScan2PayListShowsTheScanPaymentOnly() {
        ListView list = open(userpaymentsscan2paypdtnListActivity.class);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("UGX 1,700", text(list, 0, R.id.textViewAmount));
        assertEquals(MERCHANT, text(list, 0, R.id.textViewHost));
        assertEquals(scanNote, text(list, 0, R.id.textViewReason));
    }

    /** A row as the server may send it, with microseconds in its time. */
    static final String MICROS = "[" + "{\"amount\":\"1000\",\"partyId\":\"256772000001\",\"payeeNote\":\"Fees\",\"model\":\"Wallet\",\"business_name\":\"B\",\"publication_date\":\"2024-03-01T10:15:00.999999\"" + "}]";

    @Test
    public void aTimeWithMicrosecondsShowsItsOwnMinute() {
        // The list first loads the real tap payment. The check on item 0 therefore holds only if
        // populateList replaces the loaded row rather than appending to it.
        userpaymentstap2paypdtnListActivity tap = ListScreens.open(userpaymentstap2paypdtnListActivity.class,
                new Intent(context, userpaymentstap2paypdtnListActivity.class), R.id.listViewUserPayments, 1);
        tap.populateList(MICROS);
        // Trace: "10:15:00.999999" must stay at 10:15 AM. Reading the fraction as 999999
        // milliseconds would push the time to 10:31 AM.
        assertEquals("Friday, Mar 01 2024 - 10:15 AM", ((Map<?, ?>) tap.adapter.getItem(0)).get("pub_date"));
        userpaymentsscan2paypdtnListActivity scan = ListScreens.open(userpaymentsscan2paypdtnListActivity.class,
                new Intent(context, userpaymentsscan2paypdtnListActivity.class), R.id.listViewUserPayments, 1);
        scan.populateList(MICROS);
        assertEquals("Friday, Mar 01 2024 - 10:15 AM", ((Map<?, ?>) scan.adapter.getItem(0)).get("pub_date"));
    }

    @Test
    public void searchBeforeTheScan2PayPaymentsLoadDoesNotCrash() {
        // Offline, the scan2pay list cannot load, so the search runs on a screen with no data. The
        // finally block switches back so later tests reach the backend.
        TestBackend.offline(true);
        try {
            ListScreens.search(Robolectric.buildActivity(userpaymentsscan2paypdtnListActivity.class).setup().get(), "UGX");
        } finally {
            TestBackend.offline(false);
        }
    }
}
