/*
 * Drives a data bundle purchase through Robolectric, from the airtime tile's option list to the
 * purchase result, against the TestBackend server. Each test signs in through Flow and opens the
 * data screen with opened(). It then types a number, taps verify, picks a bundle row by its
 * data_volume value and confirms the latest alert dialog. TestBackend.offline is switched on only
 * around the one step under test and is always switched back in a finally block, so a failed
 * assertion cannot leave later steps or tests cut off. Balances are read through Flow.balance once
 * the screen has finished.
 */
package com.veldevik.veldevik.tap2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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

/** Buying a data bundle: the data option of the airtime tile, the number check, a bundle picked from the list. */
@RunWith(RobolectricTestRunner.class)
public class tap2paypdtnDataActivityTest {

    @Test
    public void buyABundlePickedFromTheList() throws Exception {
        Flow.signedIn();
        tap2paypdtnDataActivity data = opened(false);

        ((EditText) data.findViewById(R.id.editCustomerID)).setText("0772123456");
        data.findViewById(R.id.btnVerifyId).performClick();
        ListView bundles = data.findViewById(R.id.listViewMerchants);
        Flow.tapRow(bundles, "data_volume", "5GB");
        // Only two bundles are listed for the verified number; the count is read after the row has
        // been tapped.
        assertEquals("the MTN bundles only", 2, bundles.getAdapter().getCount());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The number typed as 0772123456 appears as +256772123456, with the leading 0 replaced by
        // the 256 prefix; the bundle's name and its price of 10000 make up the rest of the text.
        assertEquals("Are you sure you want to buy Weekly 5GB of UGX 10000 for +256772123456", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(data::isFinishing);

        // From 100000 the price of 10000 is taken and 200 comes back, which is 2% of the price,
        // leaving 90200.
        assertEquals(100000 - 10000 + 200, Flow.balance());
        // Once the purchase has ended, the screen opens the utility payments list.
        assertEquals(tap2paypdtnListActivityUtilityPayments.class.getName(),
                shadowOf(data).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buysEvenWhenTheCashbackSettingsFailToLoad() throws Exception {
        Flow.signedIn();
        // Passing true cuts the server off while the merchant details load, so the cashback
        // settings fail.
        tap2paypdtnDataActivity data = opened(true);
        ((EditText) data.findViewById(R.id.editCustomerID)).setText("0772123456");
        data.findViewById(R.id.btnVerifyId).performClick();
        Flow.tapRow(data.findViewById(R.id.listViewMerchants), "data_volume", "5GB");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(data::isFinishing);

        assertEquals("Data/Combo Purchase Successful", ShadowToast.getTextOfLatestToast());
        // This is the same 90200 as in the first test, so the failed settings load changes neither
        // the charge nor the amount credited.
        assertEquals(100000 - 10000 + 200, Flow.balance());
    }

    @Test
    public void givesTheNumberAndTheBundlesBackWhenTheCheckOrThePurchaseFails() throws Exception {
        Flow.signedIn();
        tap2paypdtnDataActivity data = opened(false);
        ((EditText) data.findViewById(R.id.editCustomerID)).setText("0772123456");
        TestBackend.offline(true);
        try {
            data.findViewById(R.id.btnVerifyId).performClick();
            // phoneValidationTask is null again once the failed check has ended, so waiting on it
            // makes sure the failure handling ran before the assertions.
            TestBackend.idleUntil(() -> data.phoneValidationTask == null);
        } finally {
            TestBackend.offline(false);
        }
        // The verify button and the number entry both come back, so the user can try again.
        assertEquals(View.VISIBLE, data.findViewById(R.id.btnVerifyId).getVisibility());
        assertEquals(View.VISIBLE, data.findViewById(R.id.viewCustomerID).getVisibility());

        // Back online, the same number is checked again without being typed a second time.
        data.findViewById(R.id.btnVerifyId).performClick();
        ListView bundles = data.findViewById(R.id.listViewMerchants);
        Flow.tapRow(bundles, "data_volume", "5GB");
        TestBackend.offline(true);
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The purchase has ended, failed in this case, once dataPurchaseTask is cleared.
            TestBackend.idleUntil(() -> data.dataPurchaseTask == null);
        } finally {
            TestBackend.offline(false);
        }
        assertEquals(View.VISIBLE, bundles.getVisibility());
        assertEquals(View.GONE, data.findViewById(R.id.progressBid).getVisibility());
        // A failed purchase charges nothing, so the balance stays at 100000.
        assertEquals(100000, Flow.balance());
    }

    /**
     * Opens the data option of the airtime tile and waits for its merchant details; with
     * detailsOffline the app is cut off from its server while they load.
     */
    private static tap2paypdtnDataActivity opened(boolean detailsOffline) throws Exception {
        // The extras are set as the tile sets them: the wallet balance and is_semi_production as
        // strings, and both option flags as Boolean objects.
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), tap2paypdtnDataAirtimeListActivity.class)
                .putExtra("wallet_balance", "100000").putExtra("interswitch_airtime", Boolean.TRUE)
                .putExtra("interswitch_data", Boolean.TRUE).putExtra("business_name", "Airtime").putExtra("is_semi_production", "true");
        tap2paypdtnDataAirtimeListActivity options = Robolectric.buildActivity(tap2paypdtnDataAirtimeListActivity.class, tile).setup().get();
        Flow.tapRow(options.findViewById(R.id.listViewMerchants), "package_name", "Data");
        // The switch happens after the tap and before the data screen is built, so only the
        // details load that screen starts meets the offline backend.
        TestBackend.offline(detailsOffline);
        try {
            tap2paypdtnDataActivity data = Flow.next(options, tap2paypdtnDataActivity.class);
            // The details load shows a dialog; once the latest dialog is no longer showing, the
            // load has ended either way, and the finally block reconnects the backend before the
            // caller goes on.
            TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            return data;
        } finally {
            TestBackend.offline(false);
        }
    }
}
