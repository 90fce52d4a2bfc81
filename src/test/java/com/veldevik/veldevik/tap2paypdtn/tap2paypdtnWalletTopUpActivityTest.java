/*
 * Checks a wallet top-up from mobile money in Robolectric against the TestBackend server.
 * openTopUp signs a new customer in through the login screen, logs in a second time to get an API
 * key, and opens the top-up screen with a balance of 100000 in its extras. submit types an amount
 * and taps save; confirm accepts the confirmation dialog and waits for the screen to finish.
 * balance() reads the wallet from the server with the key, so the assertions check the server's
 * figure.
 */
package com.veldevik.veldevik.tap2paypdtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.activities.LoginActivity;
import com.veldevik.veldevik.api.ApiClient;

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

/** Topping the wallet up from mobile money, as the home screen's "+ add money" opens it. */
@RunWith(RobolectricTestRunner.class)
public class tap2paypdtnWalletTopUpActivityTest {

    private Application app;
    /**
     * This is the key from TestBackend.logIn, sent by balance() with its request.
     */
    private String key;
    private tap2paypdtnWalletTopUpActivity topUp;

    @Before
    public void openTopUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String phone = TestBackend.newCustomer(app, "12345");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.signIn(login, phone, "12345");
        TestBackend.idleUntil(login::isFinishing);
        key = TestBackend.logIn(app, phone, "12345");
        Intent intent = new Intent(app, tap2paypdtnWalletTopUpActivity.class).putExtra("wallet_balance", "UGX 100000")
                .putExtra("business_name", "Wallet topup").putExtra("is_semi_production", "true");
        topUp = Robolectric.buildActivity(tap2paypdtnWalletTopUpActivity.class, intent).setup().get();
        // The screen shows a dialog while it loads; the tests start only once that dialog has
        // closed.
        TestBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void submit(String amount) {
        ((TextView) topUp.findViewById(R.id.editAmount)).setText(amount);
        TestBackend.focus(topUp, topUp.findViewById(R.id.btnSave));
        topUp.findViewById(R.id.btnSave).performClick();
    }

    private void confirm() {
        // Right after the click the latest alert dialog may be null or a different dialog, so the
        // wait checks both that one exists and that its title is the confirmation's title.
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Wallet TopUp Confirmation".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(topUp::isFinishing);
    }

    private long balance() throws Exception {
        // The endpoint answers with a JSON array, and current_balance is read from its first
        // element.
        return new JSONArray(new ApiClient(app).get("user/wallet_details/", key)).getJSONObject(0).getLong("current_balance");
    }

    @Test
    public void topsTheWalletUpFromMobileMoney() throws Exception {
        submit("20000");
        confirm();
        assertEquals("Wallet Top Success", ShadowToast.getTextOfLatestToast());
        // 100000 plus the top-up of 20000.
        assertEquals(120000, balance());
    }

    @Test
    public void refusesAnAmountTooLargeToRead() {
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647); the screen answers it with the same
        // minimum-amount toast as for 400, and no dialog follows.
        submit("3000000000");
        assertEquals("Please Enter amount greater than 500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesTooSmallAnAmountAndReportsAFailedMobileMoneyPayment() throws Exception {
        submit("400");
        assertEquals("Please Enter amount greater than 500", ShadowToast.getTextOfLatestToast());
        // 6000000 passes the amount check and reaches the mobile money payment, which the backend
        // refuses.
        submit("6000000");
        confirm();
        // Only the start of the toast is compared, since the message may carry more text after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed TopUp: Insufficient Mobile Money Balance"));
        // The refused payment leaves the balance unchanged.
        assertEquals(100000, balance());
    }
}
