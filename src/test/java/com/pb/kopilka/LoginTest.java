/*
 * Exercises the login screen under Robolectric: one test logs in and checks the stored session,
 * the other drives the form through every failure in turn. Both tests use the server that
 * AppRun.server() starts once per class. The steps of the second test must stay in order, because
 * each one moves the form on from phone, to SMS code, to password.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.widget.EditText;

import com.pb.kopilka.activity.PinActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ua.renlalix.nkkwidgets.util.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J2: login with phone, SMS code and password against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static final String PHONE = "+380501234567";

    @BeforeClass
    public static void startServer() {
        // Runs before any test, so the login requests made by both tests have a server to answer
        // them.
        AppRun.server();
    }

    @Test
    public void loginSavesSessionAndOpensPin() throws Exception {
        // A PinActivity coming next shows the login was accepted; the session id and the phone
        // must then be in PrefManager.
        Activity next = AppRun.login(PHONE, "secret1");
        assertTrue(next instanceof PinActivity);
        assertNotNull(PrefManager.getSID());
        assertEquals(PHONE, PrefManager.getPhone());
    }

    @Test
    public void errorsKeepTheUserOnTheForm() throws Exception {
        Activity login = AppRun.launch();
        EditText phone = login.findViewById(R.id.editViewPhone);
        EditText pass = login.findViewById(R.id.editOtp);
        // "+38050" is too short, so the form rejects it locally with a field error and no request
        // is made.
        phone.setText("+38050");
        login.findViewById(R.id.buttonEnter).performClick();
        assertEquals(login.getString(R.string.err_short_phone), phone.getError().toString());

        // A well-formed number the server does not know: the refusal arrives as a toast, and the
        // SMS field stays hidden.
        phone.setText("+380999999999");
        login.findViewById(R.id.buttonEnter).performClick();
        assertTrue(AppRun.await(() -> login.getString(R.string.err_login).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(pass.isShown());

        phone.setText(PHONE);
        login.findViewById(R.id.buttonEnter).performClick();
        assertTrue(AppRun.await(pass::isShown));
        // "0" is not the code the server issued, so the SMS step is refused and the form stays on
        // it.
        pass.setText("0");
        login.findViewById(R.id.buttonEnter).performClick();
        assertTrue(AppRun.await(() -> login.getString(R.string.err_login_sms).equals(ShadowToast.getTextOfLatestToast())));

        // The code read back from the server passes the SMS step, which clears the field and
        // changes its hint to the password prompt.
        pass.setText(AppRun.server().smsCode(PHONE));
        login.findViewById(R.id.buttonEnter).performClick();
        assertTrue(AppRun.await(() -> pass.getText().length() == 0 && pass.getHint().equals(login.getString(R.string.hint_pass_p24))));
        pass.setText("wrong");
        login.findViewById(R.id.buttonEnter).performClick();
        assertTrue(AppRun.await(() -> login.getString(R.string.err_invalid_login_pass).equals(ShadowToast.getTextOfLatestToast())));
        // A wrong password keeps the screen open and stores no session id.
        assertFalse(login.isFinishing());
        assertEquals(null, PrefManager.getSID());
    }
}
