/*
 * Tests the get-money screen opened from the main screen against the server. The helpers open the
 * screen once the main screen's info has arrived, pick the second card, confirm in
 * PayOutQuestionDialog and read dialog texts by fragment tag. One test pays 100.5 to a card and
 * hands the screen's result back to the main screen to check the new balance. Another checks that
 * sums refused on the screen are never sent, and that a limit error or an inheritance flag from
 * the server shows its InfoDialog. The last two cover a screen opened with no cards and a PayOut
 * written to and read back from a Parcel.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.kopilka.activity.GetMoneyActivity;
import com.pb.kopilka.data.PayOut;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ua.renlalix.nkkwidgets.util.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: get money from the main screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GetMoneyTest {
    static final String PHONE = "+380501234567";

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** Opens GetMoneyActivity from the main screen's right menu once its info has come. */
    static GetMoneyActivity open(Activity main) throws Exception {
        // The button is enabled only once the main screen's info has arrived, so the test waits
        // before clicking.
        assertTrue(AppRun.await(main.findViewById(R.id.bt_get_money)::isEnabled));
        main.findViewById(R.id.bt_get_money).performClick();
        // AppRun.next gives the activity the click started.
        GetMoneyActivity screen = (GetMoneyActivity) AppRun.next();
        assertTrue(AppRun.await(screen.findViewById(R.id.scroll)::isShown));
        return screen;
    }

    static String dialogText(GetMoneyActivity screen, String tag) {
        View view = AppRun.dialog(screen, tag);
        // Returns null while no dialog with this tag is showing, so awaits can poll it.
        return view == null ? null : ((TextView) view.findViewById(R.id.desc)).getText().toString();
    }

    /** get_money, then yes in PayOutDialog. */
    static void getMoney(GetMoneyActivity screen) throws Exception {
        screen.findViewById(R.id.get_money).performClick();
        assertTrue(AppRun.await(() -> AppRun.dialog(screen, "PayOutQuestionDialog") != null));
        AppRun.dialog(screen, "PayOutQuestionDialog").findViewById(R.id.yes).performClick();
    }

    /** Picks the second card in CardSelectDialog (row 0 is the header). */
    static void pickSecondCard(GetMoneyActivity screen) throws Exception {
        screen.findViewById(R.id.select_card).performClick();
        assertTrue(AppRun.await(() -> AppRun.dialog(screen, "CardSelectDialog") != null));
        ListView list = AppRun.dialog(screen, "CardSelectDialog").findViewById(R.id.card_list);
        // Position 2 is the second card because row 0 is the header; the same index is used for
        // the child view.
        list.performItemClick(list.getChildAt(2), 2, 2);
    }

    static double number(View view) {
        // Drops the spaces that group digits, so "1 234.50" parses as 1234.5.
        return Double.parseDouble(((TextView) view).getText().toString().replace(" ", ""));
    }

    @Test
    public void paysASumToTheChosenCardAndTheMainScreenShowsTheNewBalance() throws Exception {
        Activity main = AppRun.main(PHONE, "secret1");
        GetMoneyActivity screen = open(main);
        // The day count is shown one digit per view; the three texts concatenate to "245".
        assertEquals("245", "" + ((TextView) screen.findViewById(R.id.left_card_txt)).getText()
                + ((TextView) screen.findViewById(R.id.center_card_txt)).getText() + ((TextView) screen.findViewById(R.id.right_card_txt)).getText());
        assertEquals(screen.getResources().getQuantityString(R.plurals.numberOfDays, 245), ((TextView) screen.findViewById(R.id.days_txt)).getText().toString());
        double allowed = number(screen.findViewById(R.id.money_text));
        // The sum allowed out is the main screen's balance minus the lost percent, checked to
        // within 1.
        assertEquals(number(main.findViewById(R.id.money)) - number(screen.findViewById(R.id.lost_persent_txt)), allowed, 1);

        pickSecondCard(screen);
        assertEquals("4000 **** **** **22", ((TextView) screen.findViewById(R.id.select_card)).getText().toString());
        ((EditText) screen.findViewById(R.id.amount_edit)).setText("100.5");
        getMoney(screen);
        // On success the same dialog switches to the completion text.
        assertTrue(AppRun.await(() -> screen.getString(R.string.pay_out_complite).equals(dialogText(screen, "PayOutQuestionDialog"))));
        AppRun.dialog(screen, "PayOutQuestionDialog").findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());

        // Robolectric does not pass the result back itself, so the screen's result code and intent
        // are fed to the main screen here.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(AppRun.await(main.findViewById(R.id.money)::isShown));
        // The balance drops by exactly 100.5; a tolerance of 0.005 is half of the smallest unit.
        assertEquals(allowed - 100.5, number(main.findViewById(R.id.money)), 0.005);
    }

    @Test
    public void refusedSumsAreNotSentAndServerErrorsShowTheirDialogs() throws Exception {
        GetMoneyActivity screen = open(AppRun.main(PHONE, "secret1"));
        String allowed = ((TextView) screen.findViewById(R.id.money_text)).getText().toString();
        EditText amount = (EditText) screen.findViewById(R.id.amount_edit);
        pickSecondCard(screen);
        // An empty amount only shows the sum_empty toast.
        screen.findViewById(R.id.get_money).performClick();
        assertEquals(screen.getString(R.string.sum_empty), ShadowToast.getTextOfLatestToast());
        // One hundredth over the allowed sum, so the screen refuses it with toast_err_big_summ.
        amount.setText(new BigDecimal(allowed).add(new BigDecimal("0.01")).toPlainString());
        screen.findViewById(R.id.get_money).performClick();
        assertEquals(screen.getString(R.string.toast_err_big_summ), ShadowToast.getTextOfLatestToast());
        // No question dialog means neither refused sum was sent.
        assertNull(AppRun.dialog(screen, "PayOutQuestionDialog"));

        // 1.00 is taken elsewhere meanwhile, so a sum the screen still allows is over the limit.
        HttpURLConnection other = (HttpURLConnection) new URL(AppRun.server().url() + "/dms/kopilka/payout").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("{\"sid\":\"" + PrefManager.getSID() + "\",\"amnt\":\"1\",\"action\":\"N\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, other.getResponseCode());
        // Half a unit under what the screen shows, yet over the server's new limit: if the screen
        // allows 500.00, the server now takes 499.00 and this asks for 499.50.
        amount.setText(new BigDecimal(allowed).subtract(new BigDecimal("0.5")).toPlainString());
        getMoney(screen);
        assertTrue(AppRun.await(() -> dialogText(screen, "InfoDialog") != null));
        // Formatting the string with an empty argument yields the fixed text that every limit
        // message starts with.
        assertTrue(dialogText(screen, "InfoDialog").startsWith(screen.getString(R.string.error_get_money_limit, "")));
        assertNull(AppRun.dialog(screen, "PayOutQuestionDialog"));
        AppRun.dialog(screen, "InfoDialog").findViewById(R.id.close).performClick();

        // The flag is cleared in finally, so other tests using the same server are not left with
        // it set.
        AppRun.server().inheritance(PHONE, true);
        try {
            ((CheckBox) screen.findViewById(R.id.money_check_all)).setChecked(true);
            assertEquals(allowed, amount.getText().toString());
            assertFalse(amount.isEnabled());
            getMoney(screen);
            assertTrue(AppRun.await(() -> screen.getString(R.string.error_inheritance).equals(dialogText(screen, "InfoDialog"))));
            AppRun.dialog(screen, "InfoDialog").findViewById(R.id.close).performClick();
            // Closing the inheritance dialog also closes the screen.
            assertTrue(screen.isFinishing());
        } finally {
            AppRun.server().inheritance(PHONE, false);
        }
        // No threads started for this screen are left running.
        assertEquals(0, AppRun.threadsLeft(screen.getIntent()));
    }

    @Test
    public void screenWithoutCardsClosesWithAMessage() throws Exception {
        // Built without login or extras, so it has no cards and must close at once with
        // toast_err_fin_info.
        GetMoneyActivity screen = Robolectric.buildActivity(GetMoneyActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.toast_err_fin_info), ShadowToast.getTextOfLatestToast());
    }

    /** A payout passed on as a Parcelable keeps every field the request sends. */
    @Test
    public void payOutSurvivesAParcel() throws Exception {
        PayOut payOut = new PayOut();
        payOut.setSid("SID-1");
        payOut.setBank("TG");
        payOut.setPanToPayout("4000000000002222");
        payOut.setAmnt("100.5");
        Parcel parcel = Parcel.obtain();
        payOut.writeToParcel(parcel, 0);
        // Rewinds to the start before reading, since writing left the position at the end.
        parcel.setDataPosition(0);
        PayOut copy = PayOut.CREATOR.createFromParcel(parcel);
        ObjectMapper json = new ObjectMapper();
        // Comparing the JSON of both objects compares every field Jackson serializes, without
        // relying on an equals method.
        assertEquals(json.writeValueAsString(payOut), json.writeValueAsString(copy));
    }
}
