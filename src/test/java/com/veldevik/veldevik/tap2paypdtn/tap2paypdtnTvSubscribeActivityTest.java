/*
 * Drives a pay TV purchase in Robolectric from a provider's package list, through the account
 * check, to the payment, against the TestBackend server. opened() picks one package. Each test
 * then enters an account number, taps verify, waits for the save button to appear, saves and
 * confirms the latest alert dialog. The backend goes offline only around the step whose failure is
 * tested and is always restored in a finally block, so later steps and tests reach it again.
 */
package com.veldevik.veldevik.tap2paypdtn;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying a pay TV package: a GOtv package picked from the provider's list, the account check, the purchase. */
@RunWith(RobolectricTestRunner.class)
public class tap2paypdtnTvSubscribeActivityTest {

    @Test
    public void paysEvenWhenTheCashbackSettingsFailToLoad() throws Exception {
        Flow.signedIn();
        tap2paypdtnTvSubscribeActivity tv = opened(true);
        ((EditText) tv.findViewById(R.id.editCustomerID)).setText("2024681357");
        tv.findViewById(R.id.btnVerifyId).performClick();
        // The save button showing is taken as the sign that the account check has passed.
        TestBackend.idleUntil(() -> tv.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        tv.findViewById(R.id.btnSave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(tv::isFinishing);

        assertEquals("TV Subscription Purchase Successful", ShadowToast.getTextOfLatestToast());
        // 100000, less the package price of 11000, plus 220 back (2% of the price) gives 89220,
        // even though the cashback settings did not load.
        assertEquals(100000 - 11000 + 220, Flow.balance());
    }

    @Test
    public void givesTheFormBackWhenTheAccountCheckOrThePurchaseFails() throws Exception {
        Flow.signedIn();
        tap2paypdtnTvSubscribeActivity tv = opened(false);
        ((EditText) tv.findViewById(R.id.editCustomerID)).setText("2024681357");
        TestBackend.offline(true);
        try {
            tv.findViewById(R.id.btnVerifyId).performClick();
            // mValidateTask is cleared once the failed check has ended; the assertions below run
            // only after that.
            TestBackend.idleUntil(() -> tv.mValidateTask == null);
        } finally {
            TestBackend.offline(false);
        }
        // The form comes back and the spinner is hidden, so the check can be retried.
        assertEquals(View.VISIBLE, tv.findViewById(R.id.scrollViewbid).getVisibility());
        assertEquals(View.GONE, tv.findViewById(R.id.progressBid1).getVisibility());

        tv.findViewById(R.id.btnVerifyId).performClick();
        TestBackend.idleUntil(() -> tv.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        tv.findViewById(R.id.btnSave).performClick();
        TestBackend.offline(true);
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // No task field is checked for the purchase; the spinner returning to GONE marks its
            // end.
            TestBackend.idleUntil(() -> tv.findViewById(R.id.progressBid1).getVisibility() == View.GONE);
        } finally {
            TestBackend.offline(false);
        }
        assertEquals(View.VISIBLE, tv.findViewById(R.id.scrollViewbid).getVisibility());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.btnSave).getVisibility());
        // The failed payment charges nothing.
        assertEquals(100000, Flow.balance());
    }

    /**
     * Opens GOtv's package list as the pay TV providers' list does, picks GOtv Lite and waits for
     * the merchant details; with detailsOffline the app is cut off from its server while they load.
     */
    private static tap2paypdtnTvSubscribeActivity opened(boolean detailsOffline) throws Exception {
        // pay_tv names the provider whose packages the list shows.
        Intent provider = new Intent(RuntimeEnvironment.getApplication(), tap2paypdtnTVBundlesSpecificListActivity.class)
                .putExtra("wallet_balance", "100000").putExtra("business_name", "TV Bundles").putExtra("pay_tv", "GOTV")
                .putExtra("is_semi_production", "true");
        tap2paypdtnTVBundlesSpecificListActivity packages = Robolectric.buildActivity(tap2paypdtnTVBundlesSpecificListActivity.class, provider).setup().get();
        Flow.tapRow(packages.findViewById(R.id.listViewMerchants), "interswitch_code", "GOTVLTE");
        // The backend goes offline after the package tap and before the subscribe screen is built,
        // so only its details load is affected.
        TestBackend.offline(detailsOffline);
        try {
            tap2paypdtnTvSubscribeActivity tv = Flow.next(packages, tap2paypdtnTvSubscribeActivity.class);
            // The loading dialog closing marks the end of the details load, whether it succeeded
            // or not.
            TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            return tv;
        } finally {
            TestBackend.offline(false);
        }
    }
}
