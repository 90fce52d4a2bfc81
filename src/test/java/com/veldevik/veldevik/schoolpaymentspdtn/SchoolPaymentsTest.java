/*
 * Tests the school payment lists with a customer signed in through ListScreens before each test. A
 * payment made through the backend shows with its school, student code, amount and payer, and the
 * up button returns to a fresh home task. An empty history is announced by a toast, a time with
 * microseconds keeps its minute, and a search before the list loads is tolerated.
 */
package com.veldevik.veldevik.schoolpaymentspdtn;

import static com.veldevik.veldevik.ListScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SchoolPaymentsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String customer;

    @Before
    public void signIn() throws Exception {
        customer = TestBackend.newCustomer(context, "12345");
        ListScreens.signIn(customer, "12345");
    }

    @Test
    public void aSchoolPaymentShowsWithItsStudentAndUpReturnsHome() throws Exception {
        // The payment goes straight to the school wallet endpoint for school 702 with student code
        // LC2001, so the list has one row to show.
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet_school/702", "5000", ListScreens.note(), "LC2001");

        // as the school payment screens open it after a payment
        Intent paid = new Intent(context, schoolpaymentstap2paypdtnListActivity.class).putExtra("sent_in", "sent_in");
        // ListScreens.open is given the list id and the row count of 1 that the list should show.
        Activity screen = ListScreens.open(schoolpaymentstap2paypdtnListActivity.class, paid, R.id.listViewUserPayments, 1);
        ListView list = screen.findViewById(R.id.listViewUserPayments);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Lakeside College", text(list, 0, R.id.textViewSchoolNameSch));
        assertEquals("Code : LC2001", text(list, 0, R.id.textViewStudentCodeSch));
        assertEquals("UGX 5,000", text(list, 0, R.id.textViewAmountPaidSch));
        // The phone column shows the payer's number as registered.
        assertEquals(customer, text(list, 0, R.id.textViewPhoneNumberSch));

        // Tapping up starts MainActivity. The mask checks that both NEW_TASK and CLEAR_TASK are
        // set, ignoring other flags, so home replaces the task instead of stacking on it.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * A new customer has no school payments, so the list says so with a toast; the wait polls
     * until that toast appears.
     */
    @Test
    public void noSchoolPaymentsIsSaid() {
        Robolectric.buildActivity(schoolpaymentstap2paypdtnListActivity.class).setup();
        TestBackend.idleUntil(() -> "No School Fees Payment Record".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTimeWithMicrosecondsShowsItsOwnMinute() {
        // The screen opens expecting 0 rows, then loadPayments is fed a raw reply directly.
        schoolpaymentstap2paypdtnListActivity screen = ListScreens.open(schoolpaymentstap2paypdtnListActivity.class,
                new Intent(context, schoolpaymentstap2paypdtnListActivity.class), R.id.listViewUserPayments, 0);
        screen.loadPayments("[{\"student_amount_paid\":\"5000\",\"phone_number\":\"256772000001\",\"student_name\":\"A\","
                + "\"student_class\":\"P4\",\"student_id\":\"LC2001\",\"model\":\"Wallet\",\"school_name\":\"Lakeside College\","
                + "\"school_term\":\"Term 1\",\"school_year\":\"2024\",\"student_outstanding_balance\":\"0\","
                + "\"publication_date\":\"2024-03-01T10:15:00.999999\"}]");
        // Each adapter item is a map whose "pub_date" holds the formatted time: the six fractional
        // digits parse and the minute shown stays 10:15.
        assertEquals("Friday, Mar 01 2024 - 10:15 AM", ((java.util.Map<?, ?>) screen.adapter.getItem(0)).get("pub_date"));
    }

    @Test
    public void searchBeforeThePaymentsLoadDoesNotCrash() {
        // With the backend offline neither list gets data, so each search runs on a list that
        // never loaded, and the test passes only if no exception is thrown.
        TestBackend.offline(true);
        try {
            ListScreens.search(Robolectric.buildActivity(schoolpaymentstap2paypdtnListActivity.class).setup().get(), "LC");
            ListScreens.search(Robolectric.buildActivity(schoolpaymentsscan2paypdtnListActivity.class).setup().get(), "LC");
        } finally {
            TestBackend.offline(false);
        }
    }
}
