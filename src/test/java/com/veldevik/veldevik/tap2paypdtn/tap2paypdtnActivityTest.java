/*
 * Tests tap2paypdtnActivity, the pay form reached from the national merchant list. payScreen signs
 * in a new customer, opens the chosen merchant's duties and its pay form, and waits for Save. pay
 * fills in amount and reason and taps Save; confirm answers YES and waits for the screen to
 * finish. Cases cover a paid merchant, a charge the wallet can't cover, a lost reply, no focused
 * field and an amount beyond int range.
 */
package com.veldevik.veldevik.tap2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Paying a merchant from the national pay list, from the wallet. */
@RunWith(RobolectricTestRunner.class)
public class tap2paypdtnActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void payMerchantDebitsAmountAndChargeAndListsThePayment() throws Exception {
        tap2paypdtnActivity pay = payScreen();
        pay(pay, "10000");
        // The confirmation names the amount and merchant, then gives the charge after a line
        // break; for 10000 the charge is 100.
        assertEquals("Are you sure you want to pay UGX 10000 to merchant account of Kikuubo Hardware \n"
                + " You will be Charged UGX 100 for this transaction", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(pay);
        // 100000 - 10000 - 100 = 89900, since both amount and charge are debited.
        assertEquals(100000 - 10000 - 100, Flow.balance());

        // A successful payment leads to the customer's payments list, which holds exactly this one
        // row.
        tap2paypdtnListActivityPayments mine = Flow.next(pay, tap2paypdtnListActivityPayments.class);
        ListView payments = mine.findViewById(R.id.listViewExpense);
        TestBackend.idleUntil(() -> payments.getAdapter() != null);
        assertEquals(1, payments.getAdapter().getCount());
        // Rows are maps, and amount and message hold what was typed.
        Map<String, String> row = (Map<String, String>) payments.getAdapter().getItem(0);
        assertEquals("10000", row.get("amount"));
        assertEquals("Roofing nails", row.get("message"));
    }

    /** The screen lets through an amount up to the balance; the charge on top is what the wallet lacks. */
    @Test
    public void paymentWhoseChargeExceedsTheWalletFailsAndDebitsNothing() throws Exception {
        tap2paypdtnActivity pay = payScreen();
        // 99950 is within the 100000 balance, so the screen lets it through, but any charge over
        // 50 takes the total past it.
        pay(pay, "99950");
        confirm(pay);
        assertEquals("Error: Insufficient Wallet Balance; Please make sure (wallet balance) is greater than (Charges + amount to be paid).",
                ShadowToast.getTextOfLatestToast());
        assertEquals(100000, Flow.balance());
        // The failure still finishes the screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    /** A payment whose reply never comes (no server) shows the form again, to correct or retry. */
    @Test
    public void paymentWithoutTheServerShowsTheFormAgain() throws Exception {
        tap2paypdtnActivity pay = payScreen();
        pay(pay, "10000");
        TestBackend.offline(true);
        try {
            // Offline, the confirmed payment fails, and the test waits for Save to reappear rather
            // than for the screen to finish.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestBackend.idleUntil(() -> pay.findViewById(R.id.btnSave).isShown());
        } finally {
            TestBackend.offline(false);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        assertEquals(100000, Flow.balance());
    }

    @Test
    public void payTappedWithNoFieldFocusedAsksForConfirmation() throws Exception {
        tap2paypdtnActivity pay = payScreen();
        ((EditText) pay.findViewById(R.id.editAmount)).setText("10000");
        ((EditText) pay.findViewById(R.id.editReason)).setText("Roofing nails");
        // Unlike pay, no field is focused here; the confirmation must appear all the same.
        pay.findViewById(R.id.btnSave).performClick();
        assertEquals("Pay Confirmation", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void refusesAnAmountTooLargeToRead() throws Exception {
        tap2paypdtnActivity pay = payScreen();
        // 3000000000 is past the int range, and the screen replies with its minimum-amount
        // message, not a confirmation.
        pay(pay, "3000000000");
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast());
    }

    /** Signs a new customer in and goes from the merchant list (which holds no schools) to Kikuubo Hardware's pay form. */
    @SuppressWarnings("unchecked")
    private static tap2paypdtnActivity payScreen() throws Exception {
        Flow.signedIn();
        tap2paypdtnListActivity merchants = Robolectric.buildActivity(tap2paypdtnListActivity.class).setup().get();
        ListView list = merchants.findViewById(R.id.listViewExpense);
        // Tapping first makes tapRow wait for the list, so the scan below sees it loaded.
        Flow.tapRow(list, "business_name", "Kikuubo Hardware");
        // Every row must have a business_name and none may contain School, because schools have
        // their own list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse("schools are listed apart", ((Map<String, String>) list.getAdapter().getItem(i)).get("business_name").contains("School"));
        }
        tap2paypdtnBusinessDuties duties = Flow.next(merchants, tap2paypdtnBusinessDuties.class);
        duties.findViewById(R.id.make_payment_pdtn).performClick();
        tap2paypdtnActivity pay = Flow.next(duties, tap2paypdtnActivity.class);
        // Save shows only once the form is ready for input.
        TestBackend.idleUntil(() -> pay.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        return pay;
    }

    private static void pay(tap2paypdtnActivity pay, String amount) {
        ((EditText) pay.findViewById(R.id.editAmount)).setText(amount);
        EditText reason = pay.findViewById(R.id.editReason);
        reason.setText("Roofing nails");
        // Focus goes to the reason field, the last one filled, before Save.
        TestBackend.focus(pay, reason);
        pay.findViewById(R.id.btnSave).performClick();
    }

    /**
     * Used only where a confirmed payment finishes the screen, as the wait requires.
     */
    private static void confirm(tap2paypdtnActivity pay) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(pay::isFinishing);
    }
}
