/*
 * Tests tap2paypdtnActivitySchool end to end against TestBackend. schoolScreen signs in a new
 * customer and walks from the school list through the duties screen to the payment form; verify
 * submits a student code once the verify button shows. The form reveals btnSave only after a
 * student passes the check. The charge in the confirmation depends on premiumRate being set and on
 * chargeCheckTask and merchantProTask having finished. Cases cover a paid fee, an unknown student,
 * replies lost offline and an amount beyond int range.
 */
package com.veldevik.veldevik.tap2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.schoolpaymentspdtn.schoolpaymentstap2paypdtnListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Paying school fees: the school list, its duties screen, the student check, then the payment. */
@RunWith(RobolectricTestRunner.class)
public class tap2paypdtnActivitySchoolTest {

    @Test
    public void payFeesForAKnownStudent() throws Exception {
        tap2paypdtnActivitySchool pay = schoolScreen("Greenhill Primary School");
        verify(pay, "GH1001");
        View save = pay.findViewById(R.id.btnSave);
        // Save appears only once the student check has passed.
        TestBackend.idleUntil(() -> save.getVisibility() == View.VISIBLE);
        // The check fills in the student as name, class and code joined by slashes.
        assertEquals("Amina Nakato/P5/GH1001", ((TextView) pay.findViewById(R.id.textViewStudentName)).getText().toString());

        // Whether a charge applies is settled by the merchant replies: wait until both are in.
        TestBackend.idleUntil(() -> pay.premiumRate != null && pay.chargeCheckTask == null && pay.merchantProTask == null);
        ((EditText) pay.findViewById(R.id.editAmount)).setText("50000");
        save.performClick();
        // ProgressDialog is itself an AlertDialog, so the wait skips the progress spinner and
        // stops at the confirmation.
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // For an amount of 50000 the confirmation's last sentence states a 500 charge.
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("You will be Charged UGX 500 for this transaction"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(pay::isFinishing);

        // Amount and charge both leave the wallet: 100000 - 50000 - 500 = 49500.
        assertEquals(100000 - 50000 - 500, Flow.balance());
        // After paying, the school payments list is started.
        assertEquals(schoolpaymentstap2paypdtnListActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownStudentIsRefused() throws Exception {
        tap2paypdtnActivitySchool pay = schoolScreen("Lakeside College");
        // The same code that passes at the first school is refused here.
        verify(pay, "GH1001");
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("We have found no student with Code: GH1001 in Lakeside College",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Save stays hidden and nothing is debited.
        assertEquals(View.GONE, pay.findViewById(R.id.btnSave).getVisibility());
        assertEquals(100000, Flow.balance());
    }

    /** Without the server the student check, the charge and the payment each leave the form usable, to try again. */
    @Test
    public void repliesThatNeverComeLeaveTheFormUsable() throws Exception {
        tap2paypdtnActivitySchool pay = schoolScreen("Greenhill Primary School");
        View save = pay.findViewById(R.id.btnSave);
        // The screen's own merchant replies come in first.
        TestBackend.idleUntil(() -> pay.findViewById(R.id.btnVerifyId).getVisibility() == View.VISIBLE
                && pay.premiumRate != null && pay.chargeCheckTask == null && pay.merchantProTask == null);
        TestBackend.offline(true);
        try {
            verify(pay, "GH1001");
            // The check failing offline brings the verify button back.
            TestBackend.idleUntil(() -> pay.findViewById(R.id.btnVerifyId).isShown());
        } finally {
            TestBackend.offline(false);
        }
        verify(pay, "GH1001");
        // After a successful check, waits again for the merchant replies before the amount is
        // typed.
        TestBackend.idleUntil(() -> save.getVisibility() == View.VISIBLE && pay.premiumRate != null && pay.chargeCheckTask == null && pay.merchantProTask == null);
        ((EditText) pay.findViewById(R.id.editAmount)).setText("50000");
        TestBackend.offline(true);
        try {
            // Offline, the first save's request never answers; the wait ends once its dialog is
            // dismissed.
            save.performClick();
            TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            TestBackend.offline(false);
        }
        // Back online, the same save now reaches the confirmation.
        save.performClick();
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        TestBackend.offline(true);
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The payment failing offline brings Save back.
            TestBackend.idleUntil(save::isShown);
        } finally {
            TestBackend.offline(false);
        }
        // None of the failed steps debited the wallet.
        assertEquals(100000, Flow.balance());
    }

    @Test
    public void refusesAnAmountTooLargeToRead() throws Exception {
        tap2paypdtnActivitySchool pay = schoolScreen("Greenhill Primary School");
        verify(pay, "GH1001");
        View save = pay.findViewById(R.id.btnSave);
        TestBackend.idleUntil(() -> save.getVisibility() == View.VISIBLE);
        ((EditText) pay.findViewById(R.id.editAmount)).setText("3000000000");
        // 3000000000 exceeds the int range, and the screen answers with its minimum-amount message
        // instead of a confirmation.
        save.performClick();
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast());
    }

    /** Signs a new customer in and goes from the school list to the school's payment screen. */
    @SuppressWarnings("unchecked")
    private static tap2paypdtnActivitySchool schoolScreen(String school) throws Exception {
        Flow.signedIn();
        tap2paypdtnListActivityschools schools = Robolectric.buildActivity(tap2paypdtnListActivityschools.class).setup().get();
        ListView list = schools.findViewById(R.id.listViewExpense);
        Flow.tapRow(list, "business_name", school);
        // Checked after the tap has loaded the list: the school list holds exactly two rows and no
        // ordinary merchants.
        assertEquals("only schools", 2, list.getAdapter().getCount());
        tap2paypdtnBusinessDutiesSchool duties = Flow.next(schools, tap2paypdtnBusinessDutiesSchool.class);
        // The duties screen's make-payment entry opens the payment form.
        duties.findViewById(R.id.make_payment_pdtn).performClick();
        return Flow.next(duties, tap2paypdtnActivitySchool.class);
    }

    private static void verify(tap2paypdtnActivitySchool pay, String code) {
        View verify = pay.findViewById(R.id.btnVerifyId);
        // Callers run this again after a failed check, so it waits each time until the button is
        // back.
        TestBackend.idleUntil(() -> verify.getVisibility() == View.VISIBLE);
        EditText student = pay.findViewById(R.id.editStudentID);
        student.setText(code);
        // Focuses the code field before the tap, as it would be right after typing.
        TestBackend.focus(pay, student);
        verify.performClick();
    }
}
