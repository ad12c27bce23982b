/*
 * Tests the saving rules of a contract, reached from its panel in the main screen's left menu:
 * credit percent, debit rounding, a regular amount and day, and rounding set then switched off.
 * Each test starts with open, which logs in and keeps the main screen in main; tap then keeps the
 * started-for-result request in asked and builds that screen. saved, back and reload use both
 * fields, so they must follow on the same screen. Every saved value is checked twice: once after
 * the result returns, and again after a relaunch loads the contracts from the server.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: saving rules from a contract's panel in the left menu, through their screens, against the server. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The main screen of the current test; reload replaces it with the relaunched one.
     */
    private Activity main;
    /**
     * The request of the last screen opened by tap; back hands it to receiveResult.
     */
    private ShadowActivity.IntentForResult asked;

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    @Test
    public void creditPercent() throws Exception {
        Activity credit = open("**33", R.id.credit_text);
        // summ and percent pick the kind of credit rule; an empty count is refused with a
        // different message for each kind, before 7 percent is saved.
        click(credit, R.id.summ);
        type(credit, R.id.count, "");
        refused(credit, R.string.sum_empty);
        click(credit, R.id.percent);
        type(credit, R.id.count, "");
        refused(credit, R.string.per_empty);
        type(credit, R.id.count, "7");
        saved(credit, "**33", R.id.credit_text, main.getString(R.string.credit_text_format_prc, 7));
    }

    @Test
    public void debitRoundKeepsScreenOnServerError() throws Exception {
        Activity debit = open("**33", R.id.debit_switch);
        click(debit, R.id.round);
        click(debit, R.id.one);
        // The next changeConditions request fails, so the first save shows err_http_request and
        // the screen stays; the second save succeeds.
        AppRun.server().failNext("changeConditions");
        click(debit, R.id.save);
        assertTrue(AppRun.await(() -> debit.getString(R.string.err_http_request).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(debit.isFinishing());
        saved(debit, "**33", R.id.debit_text, main.getString(R.string.debit_text_format_round, 1, " UAH"));
    }

    @Test
    public void regularAmountAndDay() throws Exception {
        Activity regular = open("**33", R.id.regular_switch);
        // An amount with no day is refused with day_empty; 250 on day 5 is then saved.
        type(regular, R.id.amt, "250");
        type(regular, R.id.count, "");
        refused(regular, R.string.day_empty);
        type(regular, R.id.count, "5");
        saved(regular, "**33", R.id.regular_text, main.getString(R.string.regular_text_format, 250, 5, " UAH"));
        // No threads of the rules screen may be left once its result is handed back.
        assertEquals(0, AppRun.threadsLeft(asked.intent));
    }

    @Test
    public void roundSetReopenedThenSwitchedOff() throws Exception {
        Activity round = open("**22", R.id.round_text);
        click(round, R.id.hundred);
        saved(round, "**22", R.id.round_text, main.getString(R.string.round_text_format, 100, " UAH"));
        // The reopened round screen has the saved choice, hundred, selected.
        round = tap("**22", R.id.round_text);
        assertTrue(round.findViewById(R.id.hundred).isSelected());
        assertFalse(round.findViewById(R.id.ten).isSelected());
        // Back without saving still finishes the screen, so its result is handed over as usual.
        round.onBackPressed();
        back(round);
        // Old toasts are cleared, so the wait sees only the switch's toast.
        ShadowToast.reset();
        // The row's switch turns rounding off without a screen; after the success toast and a
        // second of looper time, the label is plain round_text, and it stays so after a relaunch.
        row("**22").findViewById(R.id.round_switch).performClick();
        assertTrue(AppRun.await(() -> main.getString(R.string.toast_update_success).equals(ShadowToast.getTextOfLatestToast())));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(main.getString(R.string.round_text), label("**22", R.id.round_text));
        reload();
        assertEquals(main.getString(R.string.round_text), label("**22", R.id.round_text));
    }

    /** Logs in, opens the left menu and taps a group of the card's contract. */
    private Activity open(String card, int id) throws Exception {
        main = AppRun.main(LoginTest.PHONE, "secret1");
        return tap(card, id);
    }

    /** Opens the left menu and the rules panel of the contract whose last card is card, taps a group's label or switch and starts the screen asked for. */
    private Activity tap(String card, int id) throws Exception {
        menu();
        // Of the row's two card numbers, the one equal to card has its parent clicked before the
        // group is tapped.
        for (int n : new int[]{R.id.card_1_number, R.id.card_2_number}) {
            TextView number = row(card).findViewById(n);
            if (number.getText().toString().equals(card)) {
                ((View) number.getParent()).performClick();
            }
        }
        row(card).findViewById(id).performClick();
        // The rules screen is started for a result, so it is taken from the for-result queue and
        // built from that intent.
        asked = shadowOf(main).getNextStartedActivityForResult();
        return AppRun.start(asked.intent).get();
    }

    private static void refused(Activity screen, int message) {
        click(screen, R.id.save);
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        // load_prefs stays hidden, so no request was started.
        assertEquals(View.GONE, screen.findViewById(R.id.load_prefs).getVisibility());
    }

    /** Saves on the screen, hands its result back and checks the label, then again as getClientPANInfo returns it. */
    private void saved(Activity screen, String card, int label, String text) throws Exception {
        click(screen, R.id.save);
        // The screen finishes only after the server's answer, so the test waits for it.
        assertTrue(AppRun.await(screen::isFinishing));
        back(screen);
        assertTrue(AppRun.await(() -> text.equals(label(card, label))));
        reload();
        assertEquals(text, label(card, label));
    }

    /** Hands the finished screen's result back to the main screen, as Android does. */
    private void back(Activity screen) {
        assertTrue(screen.isFinishing());
        // Passes the request, the result code and the result intent, as Android does when the
        // screen returns.
        shadowOf(main).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Starts the app again with the stored session, so the menu shows what the server now holds. */
    private void reload() throws Exception {
        AppRun.launch();
        main = AppRun.next();
        menu();
    }

    /** Shows the left menu, as a swipe does, once the contracts are in. */
    private void menu() throws Exception {
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The menu is toggled only while hidden, since toggling an open menu would close it.
        if (!menu.isMenuShowing()) {
            menu.toggle(true);
        }
        // Waits until rows for both contracts are drawn; row returns null until then.
        assertTrue(AppRun.await(() -> row("**33") != null && row("**22") != null));
    }

    private String label(String card, int id) {
        return ((TextView) row(card).findViewById(id)).getText().toString();
    }

    /** The shown row of the contract with this card. */
    private View row(String card) {
        ListView list = main.findViewById(R.id.cardsList);
        // Only the rows currently shown are searched, so a contract scrolled out of view gives
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i), new ArrayList<>()).contains(card)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }
}
