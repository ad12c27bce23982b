/*
 * Tests moving money from a card into the piggy bank on PutMoneyActivity. main() waits for the
 * data to load, open() picks a card by number, and typeSum or the add and del buttons set the sum.
 * put() confirms through PutMoneyDialog and returns its answer, and close() hands the result back
 * to the main screen, which then shows the new balance. idle() moves the main looper's clock
 * forward by whole seconds, so delayed work on the screen runs. The second test opens the same
 * card twice, and the second time relies on the first sum having left the card.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pb.kopilka.activity.PutMoneyActivity;
import com.pb.kopilka.data.CardInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: put money from a card into the piggy bank. */
@RunWith(RobolectricTestRunner.class)
public class PutMoneyTest {

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** The main screen once its balance and cards have come. */
    static Activity main() throws Exception {
        Activity main = AppRun.main(LoginTest.PHONE, "secret1");
        assertTrue(AppRun.await(() -> main.findViewById(R.id.put_money).isEnabled()));
        return main;
    }

    static double balance(Activity main) {
        // Spaces are stripped before parsing, so "1 090.00" becomes 1090.0.
        return Double.parseDouble(((TextView) main.findViewById(R.id.money)).getText().toString().replace(" ", ""));
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps put_money on the main screen and picks the card in the list that drops down. */
    static PutMoneyActivity open(Activity main, String card) throws Exception {
        main.findViewById(R.id.put_money).performClick();
        PutMoneyActivity put = (PutMoneyActivity) AppRun.next();
        idle(2);
        ListView list = (ListView) put.findViewById(R.id.card_list);
        // The index in the "cards" extra is taken as the list row to click; getView(i, null, list)
        // builds the row view that performItemClick is given.
        List<CardInfo> cards = put.getIntent().getParcelableArrayListExtra("cards");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getCard().equals(card)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle(2);
        return put;
    }

    static void typeSum(Activity put, String sum) {
        put.findViewById(R.id.addSum).performClick();
        // The dialog tagged "ChangeSumDialog" is the one opened by the tap on addSum.
        View change = AppRun.dialog(put, "ChangeSumDialog");
        ((EditText) change.findViewById(R.id.edit_sum)).setText(sum);
        change.findViewById(R.id.yes).performClick();
    }

    /** The button -> PutMoneyDialog -> yes; returns the dialog's text once the answer came. */
    static String put(Activity put, int button) throws Exception {
        put.findViewById(button).performClick();
        View confirm = AppRun.dialog(put, "PutMoneyDialog");
        confirm.findViewById(R.id.yes).performClick();
        TextView desc = confirm.findViewById(R.id.desc);
        // The dialog shows wait_load until the server answers, so the test waits for any other
        // text.
        String wait = put.getString(R.string.wait_load);
        assertTrue(AppRun.await(() -> !wait.equals(desc.getText().toString())));
        return desc.getText().toString();
    }

    /** close in the dialog ends the screen, and the main screen gets its result. */
    static void close(Activity main, Activity put) {
        AppRun.dialog(put, "PutMoneyDialog").findViewById(R.id.close).performClick();
        assertTrue(put.isFinishing());
        // The main screen receives the put screen's result code for this request, as it would
        // after finish.
        shadowOf(main).receiveResult(put.getIntent(), shadowOf(put).getResultCode(), null);
    }

    /** The new total, drawn as digit images. */
    static String total(Activity put) {
        // The position in this list is the digit, so indexOf on a drawable's resource id gives 0
        // to 9, or -1 for any other drawable.
        List<Integer> digits = Arrays.asList(R.drawable.n0, R.drawable.n1, R.drawable.n2, R.drawable.n3,
                R.drawable.n4, R.drawable.n5, R.drawable.n6, R.drawable.n7, R.drawable.n8, R.drawable.n9);
        StringBuilder b = new StringBuilder();
        // bp_6 down to bp_1 hold the whole part from high to low, and ap_1 and ap_2 the fraction,
        // with "." put before ap_1; hidden digits add nothing.
        for (int id : new int[]{R.id.bp_6, R.id.bp_5, R.id.bp_4, R.id.bp_3, R.id.bp_2, R.id.bp_1, R.id.ap_1, R.id.ap_2}) {
            ImageView digit = put.findViewById(id);
            b.append(id == R.id.ap_1 ? "." : "");
            b.append(digit.isShown() ? String.valueOf(digits.indexOf(shadowOf(digit.getDrawable()).getCreatedFromResId())) : "");
        }
        return b.toString();
    }

    @Test
    public void putMoneyMovesTheSumAndTheMainScreenShowsIt() throws Exception {
        Activity main = main();
        double before = balance(main);
        PutMoneyActivity put = open(main, "5100000000003333");
        // 1000 + 100 - 10 = 1090, shown as "+ 1 090.00", while the digit images show the old
        // balance plus 1090 to two places.
        put.findViewById(R.id.add1000).performClick();
        put.findViewById(R.id.add100).performClick();
        put.findViewById(R.id.del10).performClick();
        assertEquals("+ 1 090.00", ((TextView) put.findViewById(R.id.addSum)).getText().toString());
        assertEquals(String.format(Locale.ROOT, "%.2f", before + 1090), total(put));
        // A typed sum replaces the button sum: "250.5" shows as "+ 250.50".
        typeSum(put, "250.5");
        assertEquals("+ 250.50", ((TextView) put.findViewById(R.id.addSum)).getText().toString());
        assertEquals(String.format(Locale.ROOT, "%.2f", before + 250.5), total(put));

        assertEquals(put.getString(R.string.put_money_complite), put(put, R.id.put_money));
        close(main, put);
        // The balance is parsed from two-decimal text, so it is compared within half a cent.
        assertTrue(AppRun.await(() -> Math.abs(balance(main) - before - 250.5) < 0.005));
    }

    @Test
    public void noSumIsNotSentAndAnOverdraftShowsError87() throws Exception {
        Activity main = main();
        PutMoneyActivity put = open(main, "4000000000002222");
        // With an empty sum, put_money opens no PutMoneyDialog and nothing is sent.
        typeSum(put, "");
        put.findViewById(R.id.put_money).performClick();
        assertNull(AppRun.dialog(put, "PutMoneyDialog"));

        typeSum(put, "10");
        assertEquals(put.getString(R.string.put_money_complite), put(put, R.id.put_money));
        close(main, put);

        // The cards were read before the 10 left the card, so its old balance is now too much.
        put = open(main, "4000000000002222");
        typeSum(put, "1000000");
        // The server refuses the overdraft, and the dialog shows put_money_error_87.
        assertEquals(put.getString(R.string.put_money_error_87), put(put, R.id.put_money));
    }
}
