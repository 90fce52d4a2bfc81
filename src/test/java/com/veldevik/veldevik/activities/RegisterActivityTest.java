package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;
import com.veldevik.veldevik.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static RegisterActivity fill(String username) {
        TestBackend.start(RuntimeEnvironment.getApplication());
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestBackend.idleUntil(() -> true);
        int[] ids = {R.id.rname, R.id.rtelephonenumber, R.id.farm_location, R.id.farm_name, R.id.sub_farms,
                R.id.farm_acerage, R.id.number_of_trees, R.id.username, R.id.password, R.id.confirm_password};
        String[] values = {"Okello John", "0781234567", "Kawempe", "Green Farm", "2", "5", "300", username, "secret1", "secret1"};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
        return form;
    }

    @Test
    public void theFarmerFormRegisters() {
        String username = "farmer" + System.nanoTime();
        RegisterActivity form = fill(username);
        form.findViewById(R.id.regme).performClick();
        TestBackend.idleUntil(form::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Farmer Registration Successful"));
        assertTrue(new ApiClient(form).get("user/registerlist/", "").contains(username));
    }

    @Test
    public void anEmptyFieldIsRefused() {
        RegisterActivity form = fill("");
        form.findViewById(R.id.regme).performClick();
        assertEquals("Please Enter USER name", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
