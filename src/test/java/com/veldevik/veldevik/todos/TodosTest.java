/*
 * Checks adding to-dos in Robolectric against the TestBackend server. The list screen's add button
 * leads to the add screen, which loads objectives into a spinner, takes a name and a due date from
 * a date picker, and on save returns to a new list screen. Each test starts with a new customer
 * signed in through the login screen and an open list screen. Screens are built by hand from the
 * intents the previous screen started, and TestBackend.idleUntil polls until an adapter is set or
 * a view shows.
 */
package com.veldevik.veldevik.todos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TodosTest {

    /**
     * This is the list screen opened in signIn; openAdd and saveWithoutLoadedObjectivesAsksForOne
     * start the add screen from its fab.
     */
    private Activity listScreen;

    @Before
    public void signIn() throws Exception {
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "12345");
        TestBackend.signInThroughLogin(phone, "12345");
        listScreen = Robolectric.buildActivity(todosListActivity.class).setup().get();
    }

    /** Opens the add screen from the list and waits for the objectives. */
    private Activity openAdd() {
        listScreen.findViewById(R.id.fab).performClick();
        // Robolectric launches no activity by itself, so the intent the fab started is captured
        // and used to build the add screen.
        Intent next = shadowOf(listScreen).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(AddTodoActivity.class, next).setup().get();
        Spinner objectives = add.findViewById(R.id.spinnerobjective);
        // The spinner gets its adapter once the objectives have loaded.
        TestBackend.idleUntil(() -> objectives.getAdapter() != null);
        return add;
    }

    @Test
    public void addedTodoIsListed() {
        Activity add = openAdd();
        Spinner objectives = add.findViewById(R.id.spinnerobjective);
        // Position 0 is not an objective: saving while it is selected gives the "Please Select
        // Objective" toast, as missingObjectiveOrNameIsRefused shows.
        assertEquals("Grow monthly sales", objectives.getAdapter().getItem(1));
        objectives.setSelection(1);
        ((EditText) add.findViewById(R.id.editName)).setText("Call suppliers");
        add.findViewById(R.id.editEndDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months in updateDate are zero-based, so 0 is January and the field shows month 01.
        picker.updateDate(2027, 0, 29);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date callback before the field is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2027-01-29", ((EditText) add.findViewById(R.id.editEndDate)).getText().toString());
        add.findViewById(R.id.btnSave).performClick();
        TestBackend.idleUntil(add::isFinishing);

        // Saving starts the list screen again; building it from that intent makes it load the
        // to-dos afresh.
        Intent next = shadowOf(add).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(todosListActivity.class, next).setup().get()
                .findViewById(R.id.listViewExpense);
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        // A new customer has no other to-dos, so exactly one row is expected.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Call suppliers", ((TextView) row.findViewById(R.id.textViewtitle)).getText().toString());
        // The status text is trimmed, so whitespace around it in the view does not affect the
        // match.
        assertEquals("Pending", ((TextView) row.findViewById(R.id.textViewstat)).getText().toString().trim());
        // The list shows the due date with the weekday and a short month name, not in the field's
        // numeric form.
        assertEquals("Friday, Jan 29 2027", ((TextView) row.findViewById(R.id.textViewtargetdate)).getText().toString());
    }

    @Test
    public void missingObjectiveOrNameIsRefused() {
        Activity add = openAdd();
        ((EditText) add.findViewById(R.id.editName)).setText("Call suppliers");
        // The spinner is still at position 0, so the objective check refuses before the name is
        // looked at.
        add.findViewById(R.id.btnSave).performClick();
        assertEquals("Please Select Objective", ShadowToast.getTextOfLatestToast());

        ((Spinner) add.findViewById(R.id.spinnerobjective)).setSelection(2);
        ((EditText) add.findViewById(R.id.editName)).setText("");
        // An objective is now picked, so the empty name is what gets refused, with an error on the
        // field.
        add.findViewById(R.id.btnSave).performClick();
        assertEquals(add.getString(R.string.error_field_required),
                ((EditText) add.findViewById(R.id.editName)).getError().toString());
        // Neither refusal starts another screen.
        assertNull(shadowOf(add).getNextStartedActivity());

        // Without a due date the backend refuses the to-do (the list could not show it), and the form stays.
        ((EditText) add.findViewById(R.id.editName)).setText("Call suppliers");
        add.findViewById(R.id.btnSave).performClick();
        // After the backend refuses, the form is shown again and the wait ends.
        TestBackend.idleUntil(() -> add.findViewById(R.id.scrollViewbid).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("due_date"));
        assertFalse(add.isFinishing());
    }

    @Test
    public void saveWithoutLoadedObjectivesAsksForOne() {
        listScreen.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(listScreen).getNextStartedActivity();
        // The backend goes offline before the add screen is built, so the objectives never load.
        TestBackend.offline(true);
        try {
            Activity add = Robolectric.buildActivity(AddTodoActivity.class, next).setup().get();
            // The spinner's adapter may never be set here, so the wait is for the form instead.
            TestBackend.idleUntil(() -> add.findViewById(R.id.scrollViewbid).getVisibility() == View.VISIBLE);
            ((EditText) add.findViewById(R.id.editName)).setText("Call suppliers");
            add.findViewById(R.id.btnSave).performClick();
            // With no objectives loaded, saving gives the same toast as when none is picked.
            assertEquals("Please Select Objective", ShadowToast.getTextOfLatestToast());
        } finally {
            TestBackend.offline(false);
        }
    }
}
