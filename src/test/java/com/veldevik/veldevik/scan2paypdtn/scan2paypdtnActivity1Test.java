/*
 * Tests the second QR payment form, built directly from an Intent that carries the code's id, host
 * and production flag as strings, with no scanner involved. Each test signs in a new customer
 * through the login screen first, and the form prefills the payer's number from that sign-in. The
 * main test walks through a refused small amount, a confirmed payment and the list of scan
 * payments the form starts. The last test feeds the payment list a raw JSON reply directly.
 */
package com.veldevik.veldevik.scan2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class scan2paypdtnActivity1Test {

    @Test
    public void theSecondQrPaymentScreenPaysTheMerchantAndShowsTheScanPayments() throws Exception {
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680");
        TestBackend.signInThroughLogin(phone, "24680");

        // Every extra, the production flag included, is put as a String.
        Intent qr = new Intent(RuntimeEnvironment.getApplication(), scan2paypdtnActivity1.class)
                .putExtra("id", "602").putExtra("host", "Mama Rose Kitchen").putExtra("is_semi_production", "false");
        scan2paypdtnActivity1 form = Robolectric.buildActivity(scan2paypdtnActivity1.class, qr).setup().get();
        // After setup no dialog covers the form, so the clicks below reach it directly.
        assertTrue("no dialog covers the form", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("QR Code Payment to: \nMama Rose Kitchen", ((TextView) form.findViewById(R.id.action_bar_title)).getText().toString());
        // The phone field is prefilled with the signed-in customer's number.
        assertEquals(phone, ((EditText) form.findViewById(R.id.editNumber)).getText().toString());

        EditText amount = form.findViewById(R.id.editAmount);
        amount.setText("300");
        ((EditText) form.findViewById(R.id.editReason)).setText("Supper");
        TestBackend.focus(form, amount);
        form.findViewById(R.id.btnSave).performClick();
        // 300 is under the 500 floor: the form refuses it with a toast and opens no confirmation
        // dialog, as the next line checks.
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        amount.setText("2500");
        form.findViewById(R.id.btnSave).performClick();
        // The latest dialog is now the confirmation, and its positive button sends the payment.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda keep the Intent, because getNextStartedActivity
        // removes it from the queue and a second call would return null.
        Intent[] started = new Intent[1];
        TestBackend.idleUntil(() -> (started[0] = shadowOf(form).getNextStartedActivity()) != null);
        assertEquals(scan2paypdtnListActivity.class.getName(), started[0].getComponent().getClassName());
        ListView rows = Robolectric.buildActivity(scan2paypdtnListActivity.class, started[0]).setup().get()
                .findViewById(R.id.listViewUserPayments);
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        // 2500 is shown as "UGX 2,500".
        assertEquals("UGX 2,500", ((TextView) row.findViewById(R.id.textViewAmount)).getText().toString());
        assertEquals("Mama Rose Kitchen", ((TextView) row.findViewById(R.id.textViewHost)).getText().toString());
    }
    @Test
    public void anAmountTooLargeForTheFormIsRefused() throws Exception {
        scan2paypdtnActivity1 form = signedInForm();
        EditText amount = form.findViewById(R.id.editAmount);
        amount.setText("3000000000");
        ((EditText) form.findViewById(R.id.editReason)).setText("Supper");
        TestBackend.focus(form, amount);
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast().toString());
    }

    /**
     * With no field focused, the save tap still opens the confirmation dialog.
     */
    @Test
    public void saveWithNoFieldFocusedAsksForConfirmation() throws Exception {
        scan2paypdtnActivity1 form = signedInForm();
        ((EditText) form.findViewById(R.id.editAmount)).setText("2500");
        ((EditText) form.findViewById(R.id.editReason)).setText("Supper");
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Registers and signs in a new customer, then builds the form for merchant 602 without
     * scanning.
     */
    private static scan2paypdtnActivity1 signedInForm() throws Exception {
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680");
        TestBackend.signInThroughLogin(phone, "24680");
        Intent qr = new Intent(RuntimeEnvironment.getApplication(), scan2paypdtnActivity1.class)
                .putExtra("id", "602").putExtra("host", "Mama Rose Kitchen").putExtra("is_semi_production", "false");
        return Robolectric.buildActivity(scan2paypdtnActivity1.class, qr).setup().get();
    }

    /**
     * The time has six fractional digits; the list must parse them and show the weekday, date and
     * 12-hour time of that same minute.
     */
    @Test
    public void aPaymentTimeWithMicrosecondsShowsItsOwnMinute() throws Exception {
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680");
        TestBackend.signInThroughLogin(phone, "24680");
        scan2paypdtnListActivity list = Robolectric.buildActivity(scan2paypdtnListActivity.class).setup().get();
        // showPayments fills the list at once, so the row is read with no wait.
        list.showPayments("[{\"amount\": \"2500\", \"partyId\": \"256772555125\", \"publication_date\": \"2026-03-02T10:15:00.999999\","
                + " \"payeeNote\": \"Supper\", \"business_name\": \"Mama Rose Kitchen\", \"student_id\": \"\"}]");
        ListView rows = list.findViewById(R.id.listViewUserPayments);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Monday, Mar 02 2026 - 10:15 AM", ((TextView) row.findViewById(R.id.textViewDate)).getText().toString());
    }
}
