/*
 * Runs the widget library's login, server-checked PIN and feedback through small subclasses that
 * give only what an app must supply. P24Login sets up the login layout with a password step;
 * ServerPin points the library at the server's PIN endpoints and records which on or off hook ran.
 * The tests walk login from phone to SMS code to password, create, check, change, turn off and
 * turn on a PIN while reading the hash the server stored, and close the PIN screen by the app's
 * own finish call only. A feedback test checks that one message is stored and that a second with
 * empty text answers false. The enter and sha256 helpers type a PIN and compute the hash the
 * server is expected to keep.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ua.renlalix.nkkwidgets.activity.BaseActivity;
import ua.renlalix.nkkwidgets.activity.login.BaseLoginP24Activity;
import ua.renlalix.nkkwidgets.activity.pin.HttpPinActivity;
import ua.renlalix.nkkwidgets.feedback.FeedBack;
import ua.renlalix.nkkwidgets.util.MinimizeListener;
import ua.renlalix.nkkwidgets.util.PinView;
import ua.renlalix.nkkwidgets.util.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J14: the library's P24 login, PIN checked by the server and feedback, each with the caller's part only. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    static final String PHONE = "+380501234567";

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** An app's P24 login screen: the login layout, phone, code and password. */
    public static class P24Login extends BaseLoginP24Activity {
        /**
         * The content view is set before the fields and buttons are looked up, and the saved state
         * goes to the library both with the fields and after them.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);
            usePassword();
            setFields((EditText) findViewById(R.id.editViewPhone), (EditText) findViewById(R.id.editOtp), savedInstanceState);
            setButtons((Button) findViewById(R.id.buttonEnter), (ImageButton) findViewById(R.id.buttonEditPhone));
            setInstanceState(savedInstanceState);
        }

        @Override
        protected String getAppKey() {
            return "test";
        }

        @Override
        protected String getUrlInit() {
            // The server address comes from the kopilka.server system property, so the library
            // calls the same server as the app.
            return System.getProperty("kopilka.server") + "/dms/commonSMART/init";
        }
    }

    /** An app's PIN screen whose PIN the server checks; it notes which of the on/off hooks ran. */
    public static class ServerPin extends HttpPinActivity {
        /**
         * Records, in order, which of onPinON and onPinOFF the library called on this screen.
         */
        final List<String> hooks = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pin);
            setStartViews((ViewSwitcher) findViewById(R.id.switcher_pin), (Button) findViewById(R.id.has_pin), (Button) findViewById(R.id.no_pin));
            setPinView((PinView) findViewById(R.id.pin_view));
            setInfoView((TextView) findViewById(R.id.pin_info_text));
        }

        @Override
        public String getChangePinUrl() {
            return System.getProperty("kopilka.server") + "/dms/pin/change";
        }

        @Override
        public String getNewPinUrl() {
            return System.getProperty("kopilka.server") + "/dms/pin/new";
        }

        @Override
        public String getVerifyPinUrl() {
            return System.getProperty("kopilka.server") + "/dms/pin/verify";
        }

        /**
         * The loading hooks show nothing here, so no UI state is involved in the tests.
         */
        @Override
        public void onStartLoading() {
        }

        @Override
        public void onStopLoading() {
        }

        @Override
        protected void onPinON() {
            hooks.add("on");
        }

        @Override
        protected void onPinOFF() {
            hooks.add("off");
        }

        /**
         * Both intents lead back to ServerPin, so every PIN path can finish without an app's real
         * screens.
         */
        @Override
        protected Intent getIntentForActivityAfterPin() {
            return new Intent(this, ServerPin.class);
        }

        @Override
        protected Intent getIntentForActivityBeforePin() {
            return new Intent(this, ServerPin.class);
        }
    }

    @Test
    public void p24LoginSavesSessionAndShowsServerErrorText() throws Exception {
        Activity a = Robolectric.buildActivity(P24Login.class).setup().get();
        EditText phone = a.findViewById(R.id.editViewPhone);
        EditText pass = a.findViewById(R.id.editOtp);
        phone.setText(PHONE);
        a.findViewById(R.id.buttonEnter).performClick();
        // Waits until the code field is shown and the server has issued an SMS code for this
        // phone.
        assertTrue("code step", AppRun.await(() -> pass.isShown() && AppRun.server().smsCode(PHONE) != null));
        pass.setText(AppRun.server().smsCode(PHONE));
        a.findViewById(R.id.buttonEnter).performClick();
        // After the code the field is emptied and its hint switches to the P24 password.
        assertTrue("password step", AppRun.await(() -> pass.getText().length() == 0 && pass.getHint().equals(a.getString(R.string.hint_pass_p24))));

        pass.setText("wrong");
        a.findViewById(R.id.buttonEnter).performClick();
        // A wrong password shows a toast ending with the server's message and saves no session.
        assertTrue(AppRun.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(": The password is wrong")));
        assertNull(PrefManager.getSID());

        pass.setText("secret1");
        a.findViewById(R.id.buttonEnter).performClick();
        assertTrue("session saved", AppRun.await(() -> PrefManager.getSID() != null));
    }

    @Test
    public void serverPinNewVerifyChangeOffAndOn() throws Exception {
        // A session is needed, since the server checks the PIN for the logged-in phone.
        AppRun.login(PHONE, "secret1");
        ServerPin create = Robolectric.buildActivity(ServerPin.class).setup().get();
        // has_pin starts creating a PIN; it is typed twice to confirm it.
        create.findViewById(R.id.has_pin).performClick();
        enter(create, "1234");
        enter(create, "1234");
        assertTrue("new", AppRun.await(create::isFinishing));
        // The server keeps the SHA-256 of the PIN as hex, not the PIN itself.
        assertEquals(sha256("1234"), AppRun.server().pinHash(PHONE));

        ServerPin pin = Robolectric.buildActivity(ServerPin.class).setup().get();
        enter(pin, "9999");
        // A wrong PIN shows err_invalid_pin and keeps the screen open until the right one is
        // typed.
        assertTrue("wrong", AppRun.await(() -> pin.getString(R.string.err_invalid_pin).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(pin.isFinishing());
        enter(pin, "1234");
        assertTrue("right", AppRun.await(pin::isFinishing));

        Intent change = new Intent().putExtra("PIN_STATE", 3); // PinState.Change
        ServerPin ch = Robolectric.buildActivity(ServerPin.class, change).setup().get();
        // Old PIN, then the new one and its confirmation.
        enter(ch, "1234");
        enter(ch, "5678");
        enter(ch, "5678");
        assertTrue("change", AppRun.await(ch::isFinishing));
        assertEquals(sha256("5678"), AppRun.server().pinHash(PHONE));

        // This state must run only the off hook.
        ServerPin off = Robolectric.buildActivity(ServerPin.class, new Intent().putExtra("PIN_STATE", 2)).setup().get();
        enter(off, "5678");
        assertTrue("off", AppRun.await(off::isFinishing));
        assertEquals(List.of("off"), off.hooks);
        // This state runs only the on hook and stores the new PIN typed twice.
        ServerPin on = Robolectric.buildActivity(ServerPin.class, new Intent().putExtra("PIN_STATE", 1)).setup().get();
        enter(on, "4321");
        enter(on, "4321");
        assertTrue("on", AppRun.await(on::isFinishing));
        assertEquals(List.of("on"), on.hooks);
        assertEquals(sha256("4321"), AppRun.server().pinHash(PHONE));
    }

    @Test
    public void serverPinClosesOnTheAppsOwnFinishOnly() throws Exception {
        AppRun.login(PHONE, "secret1");
        ServerPin pin = Robolectric.buildActivity(ServerPin.class).setup().get();
        // A generic ACTION_FINISH broadcast for the package must leave the screen open.
        pin.sendBroadcast(new Intent(pin.getPackageName() + ".ACTION_FINISH"));
        ShadowLooper.idleMainLooper();
        assertFalse(pin.isFinishing());
        // Only the library's own finishRegisterActivity call closes it.
        MinimizeListener.finishRegisterActivity(pin);
        assertTrue(AppRun.await(pin::isFinishing));
    }

    @Test
    public void feedbackIsStoredAndAnErrorGivesFalse() throws Exception {
        BaseActivity a = (BaseActivity) AppRun.launch();
        List<Boolean> answers = new ArrayList<>();
        int before = AppRun.server().feedbacks().size();
        // The callback adds the library's boolean answer, so the list holds one answer per send.
        FeedBack.sendFeedBack(a, "kopilka", "key", "Nice pig", "5", answers::add);
        assertTrue(AppRun.await(() -> answers.size() == 1));
        List<Map<String, String>> stored = AppRun.server().feedbacks();
        assertEquals(before + 1, stored.size());
        assertEquals("Nice pig", stored.get(before).get("text"));
        assertEquals("5", stored.get(before).get("rate"));
        // Empty text gives false, so the answers read true then false.
        FeedBack.sendFeedBack(a, "kopilka", "key", "", "1", answers::add);
        assertTrue(AppRun.await(() -> answers.size() == 2));
        assertEquals(List.of(true, false), answers);
    }

    /** Types a PIN and waits until the screen takes the next one (the field is cleared). */
    private static void enter(ServerPin pin, String value) throws InterruptedException {
        // The PinView's own input field, watched to see when the screen takes the next PIN.
        EditText edit = ((PinView) pin.findViewById(R.id.pin_view)).getEditPin();
        PinTest.type(pin, value);
        // The result is ignored: the last PIN of a flow closes the screen instead of clearing the
        // field, and callers check finishing themselves.
        AppRun.await(() -> edit.length() == 0 || pin.isFinishing());
    }

    private static String sha256(String s) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %064x pads it back to 64 hex
        // digits, so a digest starting with byte 0x0a prints "0a" at the front.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))));
    }
}
