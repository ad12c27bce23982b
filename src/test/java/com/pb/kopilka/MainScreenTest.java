/*
 * Checks the main screen after login: the balance and its plural label, the cards in the sliding
 * left menu, the reload buttons, the info dialog, the sound toggle and the pig video clips. A
 * second test logs in as a client who has no piggy bank. leftMenu opens the menu, then measures
 * and lays out the whole window at a fixed 480 by 1600 size, so the menu's rows exist before their
 * texts are collected.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pb.kopilka.activity.GuideActivity;
import com.pb.kopilka.activity.PigActivity;
import com.pb.kopilka.util.KopilkaPref;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the main screen (PigActivity) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Prefix of the clip URIs checked on the video view; a resource number is appended to it.
     */
    static final String CLIP = "android.resource://com.pb.kopilka/";

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** Opens the left menu, lays the screen out and returns the menu's texts. */
    static List<String> leftMenu(Activity main) {
        // The SlidingMenu is taken as the first child of the content frame, so it is reached
        // through the view tree rather than by an id.
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The false argument opens the menu without animation, so it is open at once.
        menu.toggle(false);
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return AppRun.texts(menu.getMenu(), new ArrayList<>());
    }

    @Test
    public void mainScreen() throws Exception {
        Activity main = AppRun.main(LoginTest.PHONE, "secret1");
        // The first login also starts the guide screen; the second PigActivity below checks that
        // it is not started again.
        assertTrue(AppRun.next() instanceof GuideActivity);
        TextView money = main.findViewById(R.id.money);
        View cards = main.findViewById(R.id.listView);
        assertTrue("balance and cards", AppRun.await(() -> money.isShown() && cards.getVisibility() == View.VISIBLE));
        // Spaces act as group separators in the balance text, so "1 234.56" parses to 1234.56 and
        // is cast to 1234; that whole number picks the plural form compared next.
        int whole = (int) Double.parseDouble(money.getText().toString().replace(" ", ""));
        assertEquals(main.getResources().getQuantityString(R.plurals.countOfMoney, whole),
                ((TextView) main.findViewById(R.id.money_text)).getText().toString());

        // Masked numbers and type labels of cards from more than one contract must all appear in
        // the menu.
        assertTrue(leftMenu(main).containsAll(Arrays.asList("**11", "Debit, Visa", "**22", "**33", "Salary, Mastercard")));

        // Each reload button hides its view while it asks the server again, and both views come
        // back once the answers arrive.
        main.findViewById(R.id.load_balance).performClick();
        assertFalse(money.isShown());
        main.findViewById(R.id.update_cards).performClick();
        assertEquals(View.GONE, cards.getVisibility());
        assertTrue("asked again", AppRun.await(() -> money.isShown() && cards.getVisibility() == View.VISIBLE));

        // A reminder dialog may already be open after login; it is closed first, so the dialog
        // checked next is the one bt_info opens.
        if (((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("InfoDialog") != null) {
            assertTrue("InfoDialog", AppRun.await(() -> AppRun.dialog(main, "InfoDialog") != null));
            AppRun.dialog(main, "InfoDialog").findViewById(R.id.close).performClick(); // the no-rules reminder
        }
        main.findViewById(R.id.bt_info).performClick();
        assertTrue("InfoDialog", AppRun.await(() -> AppRun.dialog(main, "InfoDialog") != null));
        // The expected text is built from the same stored percent and currency and passed through
        // Html.fromHtml, so markup does not affect the comparison.
        assertEquals(Html.fromHtml(main.getString(R.string.info, KopilkaPref.getKopilkaPercent(), KopilkaPref.getCurrency())).toString(),
                ((TextView) AppRun.dialog(main, "InfoDialog").findViewById(R.id.desc)).getText().toString());

        // The current value is read first, so the check holds whichever way sound starts.
        boolean sound = KopilkaPref.hasSound();
        main.findViewById(R.id.bt_sound_on_off).performClick();
        assertEquals(!sound, KopilkaPref.hasSound());

        VideoView video = main.findViewById(R.id.pig_animate_view);
        ShadowVideoView player = shadowOf(video);
        assertEquals(CLIP + 2131099650, player.getVideoURIString()); // start
        // Stopping playback and calling the completion listener by hand plays out the end of the
        // clip; a tap on pig_frame then switches to the touch clip.
        video.stopPlayback(); // the clip ends
        player.getOnCompletionListener().onCompletion(null);
        video.stopPlayback();
        main.findViewById(R.id.pig_frame).performClick();
        assertEquals(CLIP + 2131099653, player.getVideoURIString()); // touch

        // A PigActivity built from scratch starts no other screen, and threadsLeft on its intent
        // must be 0.
        Activity again = Robolectric.buildActivity(PigActivity.class).setup().get();
        assertNull("the guide only once", shadowOf(again).getNextStartedActivity());
        assertEquals(0, AppRun.threadsLeft(again.getIntent()));
    }

    /** A client with no piggy bank yet, and a card whose balance the bank does not give. */
    @Test
    public void noPiggyBankShowsError71() throws Exception {
        // This client has no piggy bank, so the dialog shows dialog_no_kopilka; the cards still
        // load and appear in the menu.
        Activity main = AppRun.main("+380671112233", "secret2");
        assertTrue("InfoDialog", AppRun.await(() -> AppRun.dialog(main, "InfoDialog") != null));
        assertEquals(Html.fromHtml(main.getString(R.string.dialog_no_kopilka)).toString(),
                ((TextView) AppRun.dialog(main, "InfoDialog").findViewById(R.id.desc)).getText().toString());
        assertTrue("cards", AppRun.await(() -> main.findViewById(R.id.listView).getVisibility() == View.VISIBLE));
        assertTrue(leftMenu(main).containsAll(Arrays.asList("**44", "**55", "Credit, Visa")));
    }
}
