package com.veldevik.veldevik.userpaymentspdtn;

import static com.veldevik.veldevik.ListScreens.MERCHANT;
import static com.veldevik.veldevik.ListScreens.MERCHANT_ID;
import static com.veldevik.veldevik.ListScreens.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPaymentsTest {

    private final Context context = RuntimeEnvironment.getApplication();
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
}
