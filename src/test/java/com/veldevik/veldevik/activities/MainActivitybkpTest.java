/*
 * Checks MainActivitybkp after a real sign-in: what it shows, what its user detail request does
 * and where its drawer entries lead. The customer is registered with the application context and
 * signed in through LoginActivity. Home is then built with no intent, so it relies on what login
 * stored. Logging out goes straight to login and clears the default shared preferences.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivitybkpTest {

    @Test
    public void showsTheUsersDetailAndItsDrawerEntriesWork() throws Exception {
        // Registered with the application context, before any screen exists.
        String phone = TestBackend.newCustomer(RuntimeEnvironment.getApplication(), "12345");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.signIn(login, phone, "12345");
        TestBackend.idleUntil(login::isFinishing);

        // Built with no intent, so everything shown comes from what login stored.
        MainActivitybkp home = Robolectric.buildActivity(MainActivitybkp.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Unlike MainActivity, this header shows the bare phone number with no prefix.
        assertEquals(phone, ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_text)).getText().toString());
        assertEquals("My buying requests", ((TextView) home.findViewById(R.id.textViewmyBuyingRequests)).getText().toString());
        // The user's detail (user/detail, read with the stored token) ends in a toast of its image: none yet.
        TestBackend.idleUntil(() -> "ID:".equals(ShadowToast.getTextOfLatestToast()));

        nav.getMenu().performIdentifierAction(R.id.nav_change_lang, 0);
        assertEquals(language_translator.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The settings entry only shows a toast; it opens no screen.
        assertEquals("Settings", ShadowToast.getTextOfLatestToast());
        // Logout here shows no confirmation dialog; it starts login and finishes at once.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Logging out must leave the default shared preferences completely empty.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getAll().isEmpty());
    }
}
