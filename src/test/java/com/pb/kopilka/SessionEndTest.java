/*
 * Robolectric tests that a session ends both ways the app knows and leads back to login. In one,
 * the user confirms logout in LogOutDialog. In the other, the replacement server forgets every
 * session, so the next card update is refused. Either way the saved session id must be cleared,
 * the main screen must finish, and LoginActivity must be the activity started. Each test logs in
 * through AppRun.main and then clears the recorded started activities, so that assertBackAtLogin
 * sees only what the session end starts. The server is started once for the class, before any test
 * runs.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pb.kopilka.activity.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.renlalix.nkkwidgets.util.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the session ends by logout or by the server's "NS", and the login screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** The session is gone, the main screen closes and LoginActivity is asked for. */
    static void assertBackAtLogin(Activity main) throws InterruptedException {
        // The session end follows a server answer, so the test waits for both conditions to hold
        // together instead of checking them once.
        assertTrue("session cleared", AppRun.await(() -> PrefManager.getSID() == null && main.isFinishing()));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // If nothing was started since the clear, next is null and the test fails here with a
        // NullPointerException.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutAsksAndEndsTheSession() throws Exception {
        FragmentActivity main = (FragmentActivity) AppRun.main(LoginTest.PHONE, "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.bt_logout).performClick();
        assertTrue("LogOutDialog", AppRun.await(() -> AppRun.dialog(main, "LogOutDialog") != null));
        // Answering no must leave everything as it was: the dialog goes away, the screen stays
        // open and the session id is kept.
        AppRun.dialog(main, "LogOutDialog").findViewById(R.id.no).performClick();
        assertTrue(AppRun.await(() -> main.getSupportFragmentManager().findFragmentByTag("LogOutDialog") == null));
        assertFalse(main.isFinishing());
        assertNotNull(PrefManager.getSID());

        main.findViewById(R.id.bt_logout).performClick();
        assertTrue("LogOutDialog", AppRun.await(() -> AppRun.dialog(main, "LogOutDialog") != null));
        AppRun.dialog(main, "LogOutDialog").findViewById(R.id.yes).performClick();
        assertBackAtLogin(main);
    }

    @Test
    public void serverEndedSessionOpensLogin() throws Exception {
        Activity main = AppRun.main(LoginTest.PHONE, "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // After this, the old sid is unknown to the server, and any session call is answered with
        // the error code NS.
        AppRun.server().dropSessions();
        main.findViewById(R.id.update_cards).performClick();
        assertBackAtLogin(main);
    }
}
