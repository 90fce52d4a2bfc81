/*
 * Tests scan-to-pay with camera permission granted, the camera feature on and a back camera
 * registered, and a new customer signed in. scan builds the decoder, feeds it a non-payment code
 * and then a JSON code with id and host, and builds the payment form from the screen that opens.
 * pay fills and saves that form. Together they cover these cases: a payment reaching the QR
 * payments list, repeated frames opening one form until the decoder resumes, saving with nothing
 * focused, a failure reply whose text contains the word success, and a code naming no merchant.
 */
package com.veldevik.veldevik.scan2pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.graphics.PointF;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DecoderActivityTest {

    @Before
    public void signIn() throws Exception {
        // Permission, feature and a back-facing camera at index 0 are all set before any decoder
        // is built, so it can set up under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680");
        TestBackend.signInThroughLogin(phone, "24680");
    }


    /** Reads the QR text with the decoder and returns the payment form it opens. */
    static Activity scan(String qr) {
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class).setup().get();
        // A read of text that isn't a payment code must start nothing. The real code that follows
        // must still open the form.
        decoder.onQRCodeRead("not a payment code", new PointF[]{new PointF(1, 1)});
        assertNull(shadowOf(decoder).getNextStartedActivity());
        decoder.onQRCodeRead(qr, new PointF[]{new PointF(1, 1)});
        // The form is built from the screen the decoder starts, collected through
        // TestBackend.awaitNextScreen.
        return Robolectric.buildActivity(scan2payActivity.class, TestBackend.awaitNextScreen(decoder)).setup().get();
    }

    static void pay(Activity form, String amount) {
        ((EditText) form.findViewById(R.id.editAmount)).setText(amount);
        ((EditText) form.findViewById(R.id.editNumber)).setText("0772555125");
        ((EditText) form.findViewById(R.id.editReason)).setText("Medicine");
        TestBackend.focus(form, form.findViewById(R.id.editReason));
        form.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void aScannedCodeIsPaidAndShowsInTheQrPayments() {
        scan2payListActivity start = Robolectric.buildActivity(scan2payListActivity.class).setup().get();
        start.findViewById(R.id.fab).performClick();
        assertEquals(DecoderActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        Activity form = scan("{\"id\":\"603\",\"host\":\"City Pharmacy\"}");
        // The title is a fixed prefix and a newline followed by the code's host.
        assertEquals("QR Payment to: \nCity Pharmacy", ((TextView) form.findViewById(R.id.action_bar_title)).getText().toString());
        pay(form, "8500");

        // Saving must lead to the QR payments list, which is built from the intent the form
        // starts.
        Activity list = Robolectric.buildActivity(scan2payListActivity.class, TestBackend.awaitNextScreen(form)).setup().get();
        ListView rows = list.findViewById(R.id.listViewExpense);
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        // One row is expected because the customer is new and this is its only QR payment.
        assertEquals(1, rows.getAdapter().getCount());
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("8500", ((TextView) row.findViewById(R.id.textViewAmount)).getText().toString());
        assertEquals("City Pharmacy", ((TextView) row.findViewById(R.id.textViewHost)).getText().toString());
    }

    @Test
    public void aCodeSeenOverSeveralFramesOpensOneFormUntilTheScannerIsBack() {
        ActivityController<DecoderActivity> controller = Robolectric.buildActivity(DecoderActivity.class).setup();
        String code = "{\"id\":\"603\",\"host\":\"City Pharmacy\"}";
        // Two reads of the same code must start exactly one form, so the second
        // getNextStartedActivity is null.
        controller.get().onQRCodeRead(code, new PointF[]{new PointF(1, 1)});
        controller.get().onQRCodeRead(code, new PointF[]{new PointF(1, 1)});
        assertEquals(scan2payActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Pausing and resuming the decoder lets the same code open a form again.
        controller.pause().resume();
        controller.get().onQRCodeRead(code, new PointF[]{new PointF(1, 1)});
        assertEquals(scan2payActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWithNoFieldFocusedPays() {
        Activity form = scan("{\"id\":\"603\",\"host\":\"City Pharmacy\"}");
        ((EditText) form.findViewById(R.id.editAmount)).setText("8500");
        ((EditText) form.findViewById(R.id.editNumber)).setText("0772555125");
        // No field is focused before save, yet this form still pays and reaches the list screen.
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(scan2payListActivity.class.getName(), TestBackend.awaitNextScreen(form).getComponent().getClassName());
    }

    @Test
    public void aFailureReplyThatContainsTheWordSuccessIsNoPayment() {
        scan2payActivity form = (scan2payActivity) scan("{\"id\":\"603\",\"host\":\"City Pharmacy\"}");
        String reply = "{\"status\": \"failed\", \"detail\": \"Payment unsuccessful\"}";
        // onPostExecute is called directly with a failure body, so no network is involved. The
        // body contains "successful" inside "unsuccessful". It must be shown verbatim as a toast
        // and start no screen.
        form.new SubmitPaymentTask(new org.json.JSONObject()).onPostExecute(reply);
        assertEquals(reply, ShadowToast.getTextOfLatestToast().toString());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void aCodeNamingNoMerchantIsRefusedAndTheFormStays() {
        Activity form = scan("{\"id\":\"99999\",\"host\":\"Nobody\"}");
        pay(form, "8500");
        // The server refuses the unknown merchant id. The test waits for the form's scroll view to
        // be visible again, then expects a Not found toast and no next screen.
        TestBackend.idleUntil(() -> form.findViewById(R.id.scrollViewbid).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Not found"));
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
