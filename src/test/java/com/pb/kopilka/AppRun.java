/*
 * Robolectric helpers that drive the app the way a device would. launch registers the manifest's
 * providers and starts the launcher activity, next and nextController start whatever was requested
 * last, and login and main chain these with clicks, SMS delivery and waits. Two pieces of static
 * state exist: server is made once per JVM, while application remembers the last Robolectric
 * application, so freshProcess runs once per test. await drives the main looper between checks,
 * which is how asynchronous replies become visible to the conditions.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.text.InputType;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.analytics.Tracker;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.renlalix.ua.advertisingview.AdvertisingManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;
import ua.renlalix.nkkwidgets.activity.login.LoginRequestManager;
import ua.renlalix.nkkwidgets.activity.pin.PinRequestManager;
import ua.renlalix.nkkwidgets.application.GATracker;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the replacement server, shared by all tests of a JVM, and the host's part of a run. */
public final class AppRun {
    private static ReplacementServer server;
    /**
     * The application that providers and managers were last set up for. A different instance means
     * a new test.
     */
    private static Application application;

    /** Starts the replacement server once and points the app's addresses at it. */
    public static synchronized ReplacementServer server() {
        if (server == null) {
            server = ReplacementServer.start(0, "stubs/server/data.json");
            System.setProperty("kopilka.server", server.url());
        }
        return server;
    }

    /**
     * Launches the activity that the manifest marks MAIN/LAUNCHER, as Android does, after creating
     * the manifest's content providers, which Android creates when the app's process starts.
     */
    public static Activity launch() throws Exception {
        // Compared by identity, because every test gets a new application object.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            freshProcess();
        }
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // GET_PROVIDERS fills the providers array from the manifest. Each provider is created and
        // registered under its authority, so content resolver calls reach it.
        for (ProviderInfo provider : packages.getPackageInfo(name, PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        return start(packages.getLaunchIntentForPackage(name)).get();
    }

    /** Starts the activity that was last asked for, as Android would. */
    public static Activity next() throws Exception {
        return nextController().get();
    }

    /** Starts the activity that was last asked for; its controller, to stop or close it. */
    public static ActivityController<? extends Activity> nextController() throws Exception {
        // getNextStartedActivity removes the recorded intent, so each call takes the next one.
        // When none is recorded it returns null.
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Creates, starts and resumes the activity of this intent, as Android does. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // setup() runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Starts the activity of this intent and closes it again; how many more Volley threads run than before. */
    public static long threadsLeft(Intent intent) throws Exception {
        long before = volleyThreads();
        start(intent).pause().stop().destroy();
        // Waits up to ten seconds for the count to return to its earlier value. A non-zero result
        // means threads outlived the destroyed activity.
        await(() -> volleyThreads() == before);
        return volleyThreads() - before;
    }

    static long volleyThreads() {
        // Volley's dispatcher threads are Thread subclasses in the com.android.volley package, so
        // the match is on the thread's class name rather than its name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** Delivers an incoming SMS with this text, as the phone's radio would. */
    public static void sms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMS-DELIVER: no SMSC, sender +12345, GSM 7-bit, any time stamp, then the packed text.
        for (int b : new int[]{0x00, 0x04, 0x05, 0x91, 0x21, 0x43, 0xF5, 0x00, 0x00, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11}) {
            pdu.write(b);
        }
        // For 7-bit text the user data length counts characters, not bytes.
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        // Packs the 7-bit characters back to back, low bits first. After the first character 7
        // bits wait in acc. The second adds 7 more, one byte is written and 6 bits remain. Eight
        // characters fill exactly seven bytes.
        for (char c : text.toCharArray()) {
            // & 0x7F keeps the low seven bits. For digits, Latin letters and space the GSM default
            // alphabet uses the ASCII codes, which covers texts like "Your code 1234".
            acc |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
            }
        }
        // The remaining bits, fewer than eight, go into one last partial byte.
        if (bits > 0) {
            pdu.write(acc);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        // "3gpp" makes SMSMonitor choose the GSM decoder on API 23 and later.
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcast receivers run when the main looper is idled, so any listener has already been
        // called when sms returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Logs in through LoginActivity as a user does: phone, the SMS code from the server's inbox
     * delivered as an SMS, password. Returns the screen that opens next (PinActivity).
     */
    public static Activity login(String phone, String password) throws Exception {
        Activity login = launch();
        EditText phoneInput = login.findViewById(R.id.editViewPhone);
        EditText passInput = login.findViewById(R.id.editOtp);
        phoneInput.setText(phone);
        login.findViewById(R.id.buttonEnter).performClick();
        // Waits for both the code field to appear and the server to record a code for this phone,
        // so the SMS below carries a real code.
        assertTrue("SMS step", await(() -> passInput.getVisibility() == View.VISIBLE && server().smsCode(phone) != null));
        sms("Your code " + server().smsCode(phone));
        // Checks that the app's SMS receiver copied the code into the field.
        assertEquals(server().smsCode(phone), passInput.getText().toString());
        login.findViewById(R.id.buttonEnter).performClick();
        // The password step is recognised by the field's input type gaining the password
        // variation.
        assertTrue("password step", await(() -> (passInput.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0));
        passInput.setText(password);
        login.findViewById(R.id.buttonEnter).performClick();
        // Login counts as finished once LoginActivity is finishing; next then starts the activity
        // it requested.
        assertTrue("logged in", await(login::isFinishing));
        return next();
    }

    /** Logs in, declines a PIN on the first run and returns the main screen (PigActivity). */
    public static Activity main(String phone, String password) throws Exception {
        Activity pin = login(phone, password);
        pin.findViewById(R.id.no_pin).performClick();
        return next();
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds, and the time spent idling the looper comes on
        // top.
        for (int i = 0; i < 500; i++) {
            // Idling first runs posted work, such as callbacks from network threads, before the
            // condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Adds the texts of the visible text views below view, and the hints, in brackets, of empty ones. */
    public static List<String> texts(View view, List<String> out) {
        // A hidden view skips its whole subtree, including visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Text is preferred over hint. A TextView with neither adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            out.add("[" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * A fresh app process, as each test is on a device: Robolectric makes a new application for
     * each test but keeps static state, so the process-wide managers, which keep the application
     * they were first made with, are dropped and the application's onCreate makes them again.
     */
    private static void freshProcess() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{KopilkaRequestManager.class, AdvertisingManager.class,
                LoginRequestManager.class, PinRequestManager.class, PrivatBankMsg.class, GATracker.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields holding the class's own instance, or an analytics Tracker,
                // are set to null. Other static state stays.
                if (Modifier.isStatic(field.getModifiers()) && (field.getType() == type || field.getType() == Tracker.class)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Runs after the nulling so the managers are created anew with the current application
        // instead of being reused.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Runs the pending fragment transactions; the view of the support dialog with this tag once it is added, else null. */
    public static View dialog(Activity activity, String tag) {
        FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
        // show() only commits a transaction, so a dialog shown just before cannot be found by tag
        // until the pending transactions run.
        fragments.executePendingTransactions();
        Fragment dialog = fragments.findFragmentByTag(tag);
        // A fragment that is found but not yet added, or already removed, gives null just like a
        // missing one.
        return dialog == null || !dialog.isAdded() ? null : dialog.getView();
    }
}
