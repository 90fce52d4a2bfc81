/*
 * Tests tap2paypdtnAirtimeActivity as opened from tap2paypdtnDataAirtimeListActivity with the
 * extras the home tile passes. opened builds that list, taps Airtime and waits out the
 * merchant-details dialog, optionally offline; verified then types a number and runs the number
 * check. A passed number reveals Save, and the purchase goes through a YES confirmation and ends
 * on the utility payments list. validateTask and submitTask are read to tell when the check and
 * the purchase have ended.
 */
package com.veldevik.veldevik.tap2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

/** Buying airtime: the airtime option of the home screen's airtime tile, the number check, the purchase. */
@RunWith(RobolectricTestRunner.class)
public class tap2paypdtnAirtimeActivityTest {

    @Test
    public void buyAirtimeForAValidNumber() throws Exception {
        Flow.signedIn();
        tap2paypdtnAirtimeActivity air = verified("0772123456");
        ((EditText) air.findViewById(R.id.editAmount)).setText("5000");
        air.findViewById(R.id.btnSave).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation shows the number with its leading 0 replaced by +256.
        assertEquals("Are you sure you want to buy airtime of UGX 5000 for +256772123456", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(air::isFinishing);

        // The cashback sentence follows the success message here; compare the test below, whose
        // details load offline.
        assertEquals("Airtime Purchase Successful; You have earned UGX 150 Cashback on your Wallet.", ShadowToast.getTextOfLatestToast());
        // The wallet pays the amount and gets the cashback: 100000 - 5000 + 150 = 95150.
        assertEquals(100000 - 5000 + 150, Flow.balance());
        assertEquals(tap2paypdtnListActivityUtilityPayments.class.getName(),
                shadowOf(air).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesAnUnsupportedNetworkAndAnAmountUnder500() throws Exception {
        Flow.signedIn();
        // A number with an unsupported prefix is refused by toast, and Save stays hidden.
        tap2paypdtnAirtimeActivity air = verified("0731234567");
        assertEquals("Please Enter a Valid Phone Number. We only support MTN, Airtel, Africell and UTL initially",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, air.findViewById(R.id.btnSave).getVisibility());

        // A second screen is opened from a fresh list, this time for a supported number.
        tap2paypdtnAirtimeActivity again = verified("0701234567");
        ((EditText) again.findViewById(R.id.editAmount)).setText("400");
        again.findViewById(R.id.btnSave).performClick();
        // 400 falls under the 500 minimum, so the screen toasts and shows no confirmation.
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast());
        assertFalse("no confirmation", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Neither attempt debited anything.
        assertEquals(100000, Flow.balance());
    }

    @Test
    public void buysEvenWhenTheCashbackSettingsFailToLoad() throws Exception {
        Flow.signedIn();
        // Opens with the merchant details loaded offline.
        tap2paypdtnAirtimeActivity air = verified("0772123456", true);
        ((EditText) air.findViewById(R.id.editAmount)).setText("5000");
        air.findViewById(R.id.btnSave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(air::isFinishing);

        // Without those details the toast has no cashback sentence, yet the balance shows the same
        // 150 credit as online.
        assertEquals("Airtime Purchase Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(100000 - 5000 + 150, Flow.balance());
    }

    @Test
    public void givesTheFormBackWhenTheNumberCheckOrThePurchaseFails() throws Exception {
        Flow.signedIn();
        tap2paypdtnAirtimeActivity air = opened(false);
        ((EditText) air.findViewById(R.id.editCustomerID)).setText("0772123456");
        TestBackend.offline(true);
        try {
            air.findViewById(R.id.btnVerifyId).performClick();
            // validateTask returns to null once the check has ended, whether it failed or not.
            TestBackend.idleUntil(() -> air.validateTask == null);
        } finally {
            TestBackend.offline(false);
        }
        // After the failed check the entry view and the verify button are back, so the user can
        // retry.
        assertEquals(View.VISIBLE, air.findViewById(R.id.scrollViewbid).getVisibility());
        assertEquals(View.VISIBLE, air.findViewById(R.id.btnVerifyId).getVisibility());

        // Online again, the same number passes.
        air.findViewById(R.id.btnVerifyId).performClick();
        TestBackend.idleUntil(() -> air.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        ((EditText) air.findViewById(R.id.editAmount)).setText("5000");
        air.findViewById(R.id.btnSave).performClick();
        TestBackend.offline(true);
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // submitTask returns to null once the purchase attempt has ended.
            TestBackend.idleUntil(() -> air.submitTask == null);
        } finally {
            TestBackend.offline(false);
        }
        // The lost purchase gives back the form with Save, and the wallet is untouched.
        assertEquals(View.VISIBLE, air.findViewById(R.id.scrollViewbid).getVisibility());
        assertEquals(View.VISIBLE, air.findViewById(R.id.btnSave).getVisibility());
        assertEquals(100000, Flow.balance());
    }

    @Test
    public void refusesAnAmountTooLargeToRead() throws Exception {
        Flow.signedIn();
        tap2paypdtnAirtimeActivity air = verified("0772123456");
        ((EditText) air.findViewById(R.id.editAmount)).setText("10000000000");
        // 10000000000 is past the int range and far above the wallet; this screen answers with its
        // wallet-balance message rather than the minimum one.
        air.findViewById(R.id.btnSave).performClick();
        assertEquals("Please make sure the amount to buy is less or equal to your wallet balance", ShadowToast.getTextOfLatestToast());
        // Written to pass whether or not any dialog was ever shown.
        assertFalse("no confirmation", ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static tap2paypdtnAirtimeActivity verified(String number) throws Exception {
        // Loads the merchant details online.
        return verified(number, false);
    }

    /**
     * Opens the airtime option as MainActivity's tile does, types the number and
     * verifies it; waits for the amount form when the number passes.
     */
    private static tap2paypdtnAirtimeActivity verified(String number, boolean detailsOffline) throws Exception {
        tap2paypdtnAirtimeActivity air = opened(detailsOffline);
        ((EditText) air.findViewById(R.id.editCustomerID)).setText(number);
        air.findViewById(R.id.btnVerifyId).performClick();
        // Ends on either outcome of the check: Save for a passed number, or the entry view back
        // for a refused one.
        TestBackend.idleUntil(() -> air.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE
                || air.findViewById(R.id.scrollViewbid).getVisibility() == View.VISIBLE);
        return air;
    }

    /**
     * Opens the airtime option as MainActivity's tile does and waits for its merchant details; with
     * detailsOffline the app is cut off from its server while they load.
     */
    private static tap2paypdtnAirtimeActivity opened(boolean detailsOffline) throws Exception {
        // These are the extras the home tile sends; wallet_balance is read from the backend, so it
        // matches this customer.
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), tap2paypdtnDataAirtimeListActivity.class)
                .putExtra("wallet_balance", String.valueOf(Flow.balance())).putExtra("interswitch_airtime", Boolean.TRUE)
                .putExtra("interswitch_data", Boolean.TRUE).putExtra("business_name", "Airtime").putExtra("is_semi_production", "true");
        tap2paypdtnDataAirtimeListActivity options = Robolectric.buildActivity(tap2paypdtnDataAirtimeListActivity.class, tile).setup().get();
        Flow.tapRow(options.findViewById(R.id.listViewMerchants), "package_name", "Airtime");
        // Set before next builds the screen, so the details it requests during setup meet the
        // offline state.
        TestBackend.offline(detailsOffline);
        try {
            tap2paypdtnAirtimeActivity air = Flow.next(options, tap2paypdtnAirtimeActivity.class);
            // Waits until the dialog shown while the details load is dismissed.
            TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            return air;
        } finally {
            TestBackend.offline(false);
        }
    }
}
