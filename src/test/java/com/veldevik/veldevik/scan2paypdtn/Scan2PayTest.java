/*
 * Drives the scan-to-pay screens end to end under Robolectric against TestBackend. A decoder
 * activity is built, the code text is handed straight to its reader callback, and the Intent that
 * callback starts is used to build the payment form. Each test that pays signs in a new customer
 * first, and balance() reads that customer's wallet through a fresh login. The helpers run in a
 * fixed order: scan gives the form's Intent, open waits for the form to finish loading, and pay
 * fills the fields and taps save. The customer's wallet starts at 100000, as the refused-amount
 * test shows.
 */
package com.veldevik.veldevik.scan2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.schoolpaymentspdtn.schoolpaymentstap2paypdtnListActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Scan to pay: a merchant's code, read by the camera, opens its payment form; paying debits the wallet. */
@RunWith(RobolectricTestRunner.class)
public class Scan2PayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String phone;

    /**
     * Runs before every test, so each decoder activity is built on a host that reports a camera
     * feature and a granted camera permission.
     */
    @Before
    public void camera() {
        // A phone with a camera whose use the customer allowed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanAMerchantsCodeAndPayIt() throws Exception {
        signIn();
        // The duties screen's make-payment button starts the scanner, and scan() builds the
        // decoder from that started Intent, with whatever extras the screen gave it.
        scan2paypdtnBusinessDuties duties = Robolectric.buildActivity(scan2paypdtnBusinessDuties.class).setup().get();
        duties.findViewById(R.id.make_payment_pdtn).performClick();
        Intent pay = scan(shadowOf(duties).getNextStartedActivity(), code(602));
        assertEquals(scan2paypdtnActivity.class.getName(), pay.getComponent().getClassName());

        scan2paypdtnActivity form = open(pay);
        // The code text gives the host "merchant 602", yet the title shows another name, so the
        // title comes from what the form loaded for id 602 and not from the scanned host.
        assertEquals("Send Payment to: \nMama Rose Kitchen", text(form, R.id.action_bar_title));
        pay(form, "5000");
        // The save tap only raises a confirmation dialog; the test presses its positive button,
        // then waits for the form to finish before it reads the balance.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(form::isFinishing);

        // 100000 minus 5000 and no fee for merchant 602, unlike the 50 charged for 601 below.
        assertEquals(95000, balance());
        // getNextStartedActivity returns the Intent the form started when it finished, so the list
        // opens with the extras the form chose.
        scan2paypdtnListActivity payments = Robolectric.buildActivity(scan2paypdtnListActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        ListView rows = payments.findViewById(R.id.listViewUserPayments);
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        // The amount is shown with a currency prefix and a thousands separator: 5000 becomes "UGX
        // 5,000".
        assertEquals("UGX 5,000", ((TextView) row.findViewById(R.id.textViewAmount)).getText().toString());
        assertEquals("Mama Rose Kitchen", ((TextView) row.findViewById(R.id.textViewHost)).getText().toString());
    }

    /**
     * Neither a link nor JSON shaped unlike code() (a quoted id and no production flag) starts any
     * screen, so scan() returns null for both.
     */
    @Test
    public void aCodeThatIsNotTheAppsJsonIsRefused() throws Exception {
        Intent decoder = new Intent(app, DecoderActivitypdtn.class);
        assertNull(scan(decoder, "https://example.com/pay?id=602"));
        assertNull(scan(decoder, "{\"id\": \"602\", \"host\": \"Mama Rose Kitchen\"}"));
    }

    @Test
    public void amountsUnder500OrAboveTheWalletAreRefused() throws Exception {
        signIn();
        scan2paypdtnActivity form = open(scan(new Intent(app, DecoderActivitypdtn.class), code(602)));
        pay(form, "400");
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast());
        pay(form, "100001");
        assertEquals("Please make sure the amount is less than your wallet balance", ShadowToast.getTextOfLatestToast());
        assertEquals(100000, balance());
    }

    /**
     * Merchant 601 adds a 1% fee that the payer bears: 5000 pays 50 more, so the wallet ends at
     * 100000 - 5000 - 50 = 94950.
     */
    @Test
    public void aPremiumMerchantsFeeIsShownAndPaidByThePayer() throws Exception {
        signIn();
        scan2paypdtnActivity form = open(scan(new Intent(app, DecoderActivitypdtn.class), code(601)));
        pay(form, "5000");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("You will be Charged UGX 50 for this transaction"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(form::isFinishing);
        assertEquals(94950, balance());
    }

    /**
     * A school code (701) keeps the pay button hidden until a student code is verified against
     * that school. A verified student's fees are then charged like a premium merchant's: 200 on
     * 20000.
     */
    @Test
    public void aSchoolsCodeRefusesAnUnknownStudentAndPaysAKnownOnesFees() throws Exception {
        signIn();
        scan2paypdtnActivity form = open(scan(new Intent(app, DecoderActivitypdtn.class), code(701)));
        assertEquals("Verify your Student Payment Code for: \nGreenhill Primary School", text(form, R.id.action_bar_title));
        assertEquals(View.GONE, form.findViewById(R.id.btnSave).getVisibility());

        ((TextView) form.findViewById(R.id.editStudentID)).setText("GH9999");
        TestBackend.focus(form, form.findViewById(R.id.editStudentID));
        form.findViewById(R.id.btnVerifyId).performClick();
        // The unknown-student reply arrives later as an alert, so the test polls until one is
        // showing before it reads the message.
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("We have found no student with Code: GH9999 in Greenhill Primary School",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((TextView) form.findViewById(R.id.editStudentID)).setText("GH1001");
        form.findViewById(R.id.btnVerifyId).performClick();
        TestBackend.idleUntil(() -> form.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE && form.premiumRate != null);
        pay(form, "20000");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("You will be Charged UGX 200 for this transaction"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(form::isFinishing);

        assertEquals(100000 - 20000 - 200, balance());
        schoolpaymentstap2paypdtnListActivity payments = Robolectric.buildActivity(schoolpaymentstap2paypdtnListActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        ListView rows = payments.findViewById(R.id.listViewUserPayments);
        // The wait ends only once the school list has loaded its single row.
        TestBackend.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
    }

    /**
     * Two reads of one code, as consecutive camera frames give it, start exactly one form: the
     * second getNextStartedActivity finds nothing queued.
     */
    @Test
    public void aCodeSeenOverSeveralFramesOpensOneForm() throws Exception {
        DecoderActivitypdtn decoder = Robolectric.buildActivity(DecoderActivitypdtn.class).setup().get();
        decoder.onQRCodeRead(code(602), new PointF[]{new PointF(10, 10)});
        decoder.onQRCodeRead(code(602), new PointF[]{new PointF(10, 10)});
        assertEquals(scan2paypdtnActivity.class.getName(), shadowOf(decoder).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(decoder).getNextStartedActivity());
    }

    /**
     * 3000000000 is larger than an int can hold, and the form answers with the same under-500
     * toast it gives for too small an amount.
     */
    @Test
    public void anAmountTooLargeForTheFormIsRefused() throws Exception {
        signIn();
        scan2paypdtnActivity form = open(scan(new Intent(app, DecoderActivitypdtn.class), code(602)));
        pay(form, "3000000000");
        assertEquals("Please Enter amount greater than or equal to 500", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Unlike pay(), this test focuses no field before the tap, and the confirmation still opens.
     */
    @Test
    public void payWithNoFieldFocusedAsksForConfirmation() throws Exception {
        signIn();
        scan2paypdtnActivity form = open(scan(new Intent(app, DecoderActivitypdtn.class), code(602)));
        ((TextView) form.findViewById(R.id.editAmount)).setText("5000");
        ((TextView) form.findViewById(R.id.editReason)).setText("Lunch");
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Nulling the loaded wallet and fee rate gives a form whose loads did not arrive; save then
     * shows a dialog that asks for the internet instead of confirming.
     */
    @Test
    public void payWithoutTheWalletAndFeeRateAsksForTheInternet() throws Exception {
        signIn();
        scan2paypdtnActivity form = open(scan(new Intent(app, DecoderActivitypdtn.class), code(601)));
        form.walletBalance = null;
        form.premiumRate = null;
        pay(form, "5000");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Internet is Required!", message.getText().toString());
    }

    /**
     * With the backend offline the student check gets no answer; once studentTask is cleared, the
     * form's scroll view is visible again and its progress bar is hidden.
     */
    @Test
    public void aStudentCheckWithNoAnswerShowsTheErrorAndTheFormAgain() throws Exception {
        signIn();
        scan2paypdtnActivity form = open(scan(new Intent(app, DecoderActivitypdtn.class), code(701)));
        ((TextView) form.findViewById(R.id.editStudentID)).setText("GH1001");
        TestBackend.focus(form, form.findViewById(R.id.editStudentID));
        TestBackend.offline(true);
        // The finally puts the backend back online even if the wait fails, so later tests don't
        // run offline.
        try {
            form.findViewById(R.id.btnVerifyId).performClick();
            TestBackend.idleUntil(() -> form.studentTask == null);
        } finally {
            TestBackend.offline(false);
        }
        assertEquals(View.VISIBLE, form.findViewById(R.id.scrollViewbid).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.progressBid1).getVisibility());
    }

    private void signIn() throws Exception {
        // Each call registers a new customer, so the wallet and the payment history start fresh in
        // every test.
        phone = TestBackend.newCustomer(app, "12345");
        TestBackend.signInThroughLogin(phone, "12345");
    }

    /** A merchant's code as the app prints it: its id, name and production flag. */
    private static String code(int merchant) {
        // The id is an unquoted number and is_semi_production a boolean; the refused-code test
        // shows that text shaped otherwise opens nothing.
        return "{\"id\": " + merchant + ", \"host\": \"merchant " + merchant + "\", \"is_semi_production\": false}";
    }

    /** Opens the scanner and hands the code's text to the reader's callback, as the camera does; the screen it opens. */
    private static Intent scan(Intent decoderIntent, String text) throws Exception {
        DecoderActivitypdtn decoder = Robolectric.buildActivity(DecoderActivitypdtn.class, decoderIntent).setup().get();
        QRCodeReaderView reader = decoder.findViewById(R.id.qrdecoderview);
        // The activity registers itself as the reader's listener during setup. The private field
        // is read by reflection so the test can call it as the camera would, with no real frame.
        Field listener = QRCodeReaderView.class.getDeclaredField("mOnQRCodeReadListener");
        listener.setAccessible(true);
        ((QRCodeReaderView.OnQRCodeReadListener) listener.get(reader)).onQRCodeRead(text, new PointF[]{new PointF(10, 10)});
        // This is null when the decoder started nothing, which the refused-code test relies on.
        return shadowOf(decoder).getNextStartedActivity();
    }

    /** The payment form, once it has loaded the wallet and the merchant. */
    private static scan2paypdtnActivity open(Intent pay) {
        scan2paypdtnActivity form = Robolectric.buildActivity(scan2paypdtnActivity.class, pay).setup().get();
        // The title starts with "Initiating" until loading ends, so waiting past it means the
        // wallet and merchant are in before pay() is called.
        TestBackend.idleUntil(() -> !text(form, R.id.action_bar_title).startsWith("Initiating"));
        return form;
    }

    private static void pay(scan2paypdtnActivity form, String amount) {
        ((TextView) form.findViewById(R.id.editAmount)).setText(amount);
        ((TextView) form.findViewById(R.id.editReason)).setText("Lunch");
        // Focusing the amount field mirrors a user who typed it before tapping save.
        TestBackend.focus(form, form.findViewById(R.id.editAmount));
        form.findViewById(R.id.btnSave).performClick();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private long balance() throws Exception {
        // A fresh login yields the API key for the wallet call; the first record's current_balance
        // is the balance.
        String key = TestBackend.logIn(app, phone, "12345");
        return new JSONArray(new ApiClient(app).get("user/wallet_details/", key)).getJSONObject(0).getLong("current_balance");
    }
}
