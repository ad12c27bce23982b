/*
 * Drives the PIN screen: creating a PIN after login, unlocking with it, and logging out after the
 * fourth wrong PIN in a row. It also covers turning the PIN on and off and changing it from the
 * main screen's buttons. Screens opened from the main screen are run by hand: over pauses and
 * stops the main screen and builds the next started activity, and back checks that the top screen
 * finished and then restarts and resumes the main screen, so each over must be followed by a back.
 * type lets 100 ms of main-looper time pass after each entry, so the PIN view's delayed handling
 * runs before anything is asserted.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.pb.kopilka.activity.LoginActivity;
import com.pb.kopilka.activity.PigActivity;
import com.pb.kopilka.activity.PinActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ua.renlalix.nkkwidgets.util.PinView;
import ua.renlalix.nkkwidgets.util.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: PIN create, unlock, wrong PINs and logout; change and on/off from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * The same number as LoginTest.PHONE, the account that logs in with "secret1".
     */
    static final String PHONE = "+380501234567";

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** Types a PIN into the PIN view and lets its 100 ms delay pass. */
    static void type(Activity pin, String value) {
        ((PinView) pin.findViewById(R.id.pin_view)).getEditPin().setText(value);
        // Moves the main looper's clock 100 ms forward, so the check the PIN view posted runs now.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static Intent started() {
        // peekNextStartedActivity leaves the intent queued, so a later read of the queue still
        // finds it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void createUnlockAndLogOutOnTheFourthWrongPin() throws Exception {
        Activity pin = AppRun.login(PHONE, "secret1");
        // has_pin chooses to set a PIN; the same PIN typed twice confirms it, and the screen
        // finishes into PigActivity.
        pin.findViewById(R.id.has_pin).performClick();
        type(pin, "1234");
        type(pin, "1234");
        assertTrue(pin.isFinishing());
        assertTrue(AppRun.next() instanceof PigActivity);

        // A new launch with a stored session and a PIN shows the PIN screen first.
        AppRun.launch();
        pin = AppRun.next();
        assertTrue(pin instanceof PinActivity);
        // One wrong PIN gives err_invalid_pin and keeps the screen open.
        type(pin, "0000");
        assertEquals(pin.getString(R.string.err_invalid_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        type(pin, "1234");
        assertTrue(AppRun.next() instanceof PigActivity);

        AppRun.launch();
        pin = AppRun.next();
        // Three wrong PINs give the alarm toast and the screen stays; the fourth finishes it,
        // clears the session id and starts LoginActivity.
        for (int i = 0; i < 3; i++) {
            type(pin, "9999");
        }
        assertEquals(pin.getString(R.string.err_invalid_pin_alarm), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        type(pin, "9999");
        assertTrue(pin.isFinishing());
        assertNull(PrefManager.getSID());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void menuTurnsThePinOnAndOffAndChangesItAndTheBackgroundAsksForIt() throws Exception {
        // no_pin skips creating a PIN, so the main screen starts with the PIN off and the button
        // offers to turn it on.
        AppRun.login(PHONE, "secret1").findViewById(R.id.no_pin).performClick();
        // The main screen is built from the intent the PIN screen started, through a controller,
        // so the test can drive its lifecycle.
        ActivityController<PigActivity> main = Robolectric.buildActivity(PigActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Button onOff = (Button) main.get().findViewById(R.id.bt_pin_on_off);
        assertEquals(main.get().getString(R.string.btn_pin_on), onOff.getText().toString());

        onOff.performClick();
        Activity pin = over(main);
        type(pin, "1111");
        type(pin, "1111");
        back(main, pin);
        assertEquals(main.get().getString(R.string.btn_pin_off), onOff.getText().toString());

        // A change asks for the old PIN 1111, then the new 2222 twice.
        main.get().findViewById(R.id.bt_pin_change).performClick();
        pin = over(main);
        type(pin, "1111");
        type(pin, "2222");
        type(pin, "2222");
        assertEquals(pin.getString(R.string.pin_password_change_complite), ShadowToast.getTextOfLatestToast());
        back(main, pin);

        // Stopping and restarting the main screen plays out a return from the background; it then
        // opens the PIN screen, and a correct PIN only closes it, so started() is null.
        main.pause().stop().restart().resume(); // back from the background: the PIN screen opens
        pin = over(main);
        assertTrue(pin instanceof PinActivity);
        type(pin, "2222");
        assertTrue(pin.isFinishing());
        assertNull(started());
        back(main, pin);

        // Turning the PIN off asks for the current one: the old 1111 is refused and 2222 is
        // accepted. The button then reads btn_pin_on again, and a fresh launch goes straight to
        // PigActivity.
        onOff.performClick();
        pin = over(main);
        type(pin, "1111");
        assertEquals(pin.getString(R.string.err_invalid_pin), ShadowToast.getTextOfLatestToast());
        type(pin, "2222");
        back(main, pin);
        assertEquals(main.get().getString(R.string.btn_pin_on), onOff.getText().toString());
        AppRun.launch();
        assertTrue(AppRun.next() instanceof PigActivity);
    }

    /** Opens the screen the main screen asked for, over the main screen, as Android does. */
    static Activity over(ActivityController<PigActivity> main) throws Exception {
        // The main screen is paused and stopped before the new screen is built, as when another
        // activity covers it.
        main.pause().stop();
        Activity top = AppRun.next();
        // Clearing the queue keeps later started() checks from seeing intents left over from this
        // step.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return top;
    }

    /** The screen on top has closed: the main screen comes to the front again. */
    static void back(ActivityController<PigActivity> main, Activity top) {
        assertTrue(top.isFinishing());
        // The main screen returns to the front, so the button text checked next reflects what the
        // closed screen did.
        main.restart().resume();
    }
}
