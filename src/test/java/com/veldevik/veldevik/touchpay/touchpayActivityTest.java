/*
 * Drives the touchpay request form through Robolectric for a customer created and signed in before
 * each test. A save with an empty amount must flag the amount field and start no screen. A filled
 * save must open touchpayListActivity. That list, built from the returned intent, must then show
 * the one request with its amount and note.
 */
package com.veldevik.veldevik.touchpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class touchpayActivityTest {

    @Before
    public void signIn() throws Exception {
        // The same PIN is used to create the customer and to sign in. The returned phone number is
        // the login name, so each test starts as a fresh customer with no requests.
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "24680");
        TestBackend.signInThroughLogin(phone, "24680");
    }


    @Test
    public void requestToPayShowsInTheListAndAnEmptyAmountIsRefused() {
        touchpayActivity form = Robolectric.buildActivity(touchpayActivity.class).setup().get();
        EditText amount = form.findViewById(R.id.editAmount);
        ((EditText) form.findViewById(R.id.editNumber)).setText("0772555123");
        ((EditText) form.findViewById(R.id.editReason)).setText("Shop bill");
        form.findViewById(R.id.btnSave).performClick();
        // Number and reason are filled but the amount is blank, so the error must land on the
        // amount field. A null next activity proves the form stopped before leaving.
        assertNotNull(amount.getError());
        assertNull(shadowOf(form).getNextStartedActivity());

        amount.setText("7000");
        form.findViewById(R.id.btnSave).performClick();
        // The list screen is built from this same intent, so it gets whatever extras the form put
        // on it.
        Intent list = TestBackend.awaitNextScreen(form);
        assertEquals(touchpayListActivity.class.getName(), list.getComponent().getClassName());

        touchpayListActivity requests = Robolectric.buildActivity(touchpayListActivity.class, list).setup().get();
        ListView rows = requests.findViewById(R.id.listViewExpense);
        // The adapter is not there right after setup. Counting before it is set would hit null.
        // One row is expected because this customer is new.
        TestBackend.idleUntil(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row whose text views can be read.
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("7000", ((TextView) row.findViewById(R.id.textViewAmount)).getText().toString());
        assertEquals("Shop bill", ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString());
    }
}
