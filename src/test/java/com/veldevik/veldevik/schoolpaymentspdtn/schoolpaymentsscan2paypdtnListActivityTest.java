/*
 * Checks that the school list of scan payments keeps only payments made to a school for a student.
 * The test posts two wallet payments the way the scan form does: one to school code 701 with a
 * student, and one to merchant 602 with an empty student. It then expects a single row, filled in
 * from the school's record for that student.
 */
package com.veldevik.veldevik.schoolpaymentspdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class schoolpaymentsscan2paypdtnListActivityTest {

    /** The wallet payment scan2paypdtnActivity sends for a scanned merchant code. */
    static void scanPay(Context context, String key, String merchant, String amount, String student) throws Exception {
        // ref_id is built from the merchant id, so the two payments in the test carry different
        // refs.
        JSONObject body = new JSONObject().put("amount", amount).put("partyId", "256772555126").put("student_id", student)
                .put("payeeNote", "Fees").put("payerMessage", "").put("wallet_charge", "1").put("ref_id", "ref-" + merchant);
        new ApiClient(context).post(body, "collections_wallet/merchant_requests_wallet_qr/" + merchant, key);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theSchoolListShowsOnlyTheSchoolQrPaymentsWithTheStudent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String phone = TestBackend.newCustomer(context, "24680");
        TestBackend.signInThroughLogin(phone, "24680");
        String key = TestBackend.logIn(context, phone, "24680");
        scanPay(context, key, "701", "20000", "GH1001");
        // This payment to a non-school merchant, with no student, must not appear in the list.
        scanPay(context, key, "602", "3000", "");

        ListView rows = Robolectric.buildActivity(schoolpaymentsscan2paypdtnListActivity.class).setup().get()
                .findViewById(R.id.listViewUserPayments);
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Greenhill Primary School", text(row, R.id.textViewSchoolNameSch));
        // The student's name comes from the backend's record for GH1001; the request body never
        // sent one.
        assertEquals("Name : Amina Nakato", text(row, R.id.textViewStudentNameSch));
        assertEquals("Code : GH1001", text(row, R.id.textViewStudentCodeSch));
        assertEquals("UGX 20,000", text(row, R.id.textViewAmountPaidSch));
        assertTrue(text(row, R.id.textViewBalanceSch).startsWith("UGX "));
        // The partyId was sent with a leading 256, and the list shows it with that 256 replaced by
        // 0.
        assertEquals("0772555126", text(row, R.id.textViewPhoneNumberSch));
    }
}
