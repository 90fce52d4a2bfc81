/*
 * Exercises the remittance list and form for a new signed-in customer. The list's button opens the
 * form, a filled transfer is saved, and the form starts the list again, where the transfer is the
 * only row. Two more tests check that saving with nothing focused still validates, and that the
 * list's search survives a failed load with the server off.
 */
package com.veldevik.veldevik.businessremittances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevik.veldevik.ListScreens;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessRemittancesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void transferredRemittanceIsListed() throws Exception {
        String phone = TestBackend.newCustomer(app, "12345");
        TestBackend.signInThroughLogin(phone, "12345");

        // Built with no intent, so the list works from the signed-in session alone.
        Activity listScreen = Robolectric.buildActivity(businessremittancesListActivity.class).setup().get();
        listScreen.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(listScreen).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(businessremittancesActivity.class, next).setup().get();
        ((EditText) form.findViewById(R.id.editNumber)).setText("0772000333");
        ((EditText) form.findViewById(R.id.editAmount)).setText("7000");
        ((EditText) form.findViewById(R.id.editReason)).setText("School fees");
        // The reason field is focused before saving, which is the opposite of the no-focus test
        // below.
        TestBackend.focus(form, form.findViewById(R.id.editReason));
        form.findViewById(R.id.btnSave).performClick();
        // The transfer completes off the click. The intent the form starts is read only once the
        // form is finishing.
        TestBackend.idleUntil(form::isFinishing);

        Intent back = shadowOf(form).getNextStartedActivity();
        // The form must return to the remittance list and not to another screen.
        assertEquals(businessremittancesListActivity.class.getName(), back.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(businessremittancesListActivity.class, back).setup().get()
                .findViewById(R.id.listViewExpense);
        // The adapter is null until the list has loaded.
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        // One row is expected because the customer is new and this is its only transfer.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("7000", ((TextView) row.findViewById(R.id.textViewAmount)).getText().toString());
        assertEquals("0772000333", ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());
        assertEquals("School fees", ((TextView) row.findViewById(R.id.textViewReason)).getText().toString());
    }

    @Test
    public void saveWithNoFieldFocusedShowsTheMissingFields() throws Exception {
        TestBackend.signInThroughLogin(TestBackend.newCustomer(app, "12345"), "12345");
        // Built with no intent and no focused field, the form must still put an error on the
        // amount.
        Activity form = Robolectric.buildActivity(businessremittancesActivity.class).setup().get();
        form.findViewById(R.id.btnSave).performClick();
        assertNotEquals(null, ((EditText) form.findViewById(R.id.editAmount)).getError());
    }

    @Test
    public void withoutTheServerSearchDoesNotCrash() throws Exception {
        TestBackend.signInThroughLogin(TestBackend.newCustomer(app, "12345"), "12345");
        TestBackend.offline(true);
        try {
            Activity listScreen = Robolectric.buildActivity(businessremittancesListActivity.class).setup().get();
            // Waiting for the hidden spinner means search runs after the failed load.
            TestBackend.idleUntil(() -> listScreen.findViewById(R.id.progressBid).getVisibility() == View.GONE);
            ListScreens.search(listScreen, "rent");
        } finally {
            // Restored in finally so later tests reach the server.
            TestBackend.offline(false);
        }
    }
}
