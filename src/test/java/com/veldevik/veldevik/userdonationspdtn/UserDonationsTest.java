/*
 * Checks the pdtn donations list. A customer's donation of 2500 to target 802 must appear as the
 * single row, showing "UGX 2,500" and the customer's phone number. A second test feeds
 * populateDonations a raw JSON row whose publication_date has six fractional digits, then checks
 * the formatted pub_date.
 */
package com.veldevik.veldevik.userdonationspdtn;

import static com.veldevik.veldevik.ListScreens.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDonationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theDonationsListShowsTheCustomersDonation() throws Exception {
        String customer = TestBackend.newCustomer(context, "12345");
        // The donation goes through the _donate wallet route, the same one the pdtn dashboard
        // counts in its donation columns.
        ListScreens.pay(context, customer, "12345", "collections_wallet/merchant_requests_wallet_donate/802", "2500", ListScreens.note(), "");
        ListScreens.signIn(customer, "12345");

        // The 1 given to open matches the one row expected. The second test passes 0 because its
        // new customer has no donations.
        ListView list = ListScreens.open(userdonationstap2paypdtnListActivity.class, new Intent(context, userdonationstap2paypdtnListActivity.class),
                R.id.listViewUserPayments, 1).findViewById(R.id.listViewUserPayments);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("UGX 2,500", text(list, 0, R.id.textViewAmount));
        // The phone column shows the paying customer's number, the same string newCustomer
        // returned.
        assertEquals(customer, text(list, 0, R.id.textViewPhoneNumber));
    }

    @Test
    public void aTimeWithMicrosecondsShowsItsOwnMinute() throws Exception {
        ListScreens.signIn(TestBackend.newCustomer(context, "12345"), "12345");
        userdonationstap2paypdtnListActivity mine = ListScreens.open(userdonationstap2paypdtnListActivity.class,
                new Intent(context, userdonationstap2paypdtnListActivity.class), R.id.listViewUserPayments, 0);
        // The JSON row goes straight into populateDonations, bypassing the backend. Adapter items
        // are maps read by key.
        mine.populateDonations("[" + "{\"amount\":\"1000\",\"partyId\":\"256772000001\",\"payeeNote\":\"Fees\",\"model\":\"Wallet\",\"business_name\":\"B\",\"publication_date\":\"2024-03-01T10:15:00.999999\"" + "}]");
        // Trace: "2024-03-01T10:15:00.999999" must give 10:15. If the six digits were read as
        // 999999 milliseconds, about 16 minutes 40 seconds would be added and the time would show
        // 10:31.
        assertEquals("Friday, Mar 01 2024 - 10:15 AM", ((java.util.Map<?, ?>) mine.adapter.getItem(0)).get("pub_date"));
    }
}
