/*
 * Robolectric tests of shake pay. The settings screen is reached from the right menu; there the
 * card is picked from a dialog, the limits are set to 100 and 200, shake pay is switched on or
 * off, and the settings are saved. A shake makes ShakePayActivity spin a sum within the limits,
 * which is then paid. The put-money button opens ShakePayActivity or PutMoneyActivity depending on
 * the setting. Other tests cover a save whose server call fails after the screen is gone, and a
 * wheel view laid out again at a new size. The settings and save helpers lean on PutMoneyTest for
 * login, balances, paying and closing, and on AppRun for started activities and dialogs.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pb.kopilka.activity.PutMoneyActivity;
import com.pb.kopilka.activity.ShakePayActivity;
import com.pb.kopilka.data.CardInfo;
import com.pb.kopilka.util.ShakeWheelView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: shake pay settings, a shake that spins the wheel, pay, and off again. */
@RunWith(RobolectricTestRunner.class)
public class ShakePayTest {
    static final String CARD = "5100000000003333";

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** bt_shake_pay in the right menu -> settings: card, limits, on or off, save. */
    static void settings(Activity main, boolean on) throws Exception {
        main.findViewById(R.id.bt_shake_pay).performClick();
        Activity settings = AppRun.next();
        save(settings, on);
        assertTrue(AppRun.await(settings::isFinishing));
        // Robolectric does not hand the finished screen's result back by itself, so it is passed
        // to main here, as onActivityResult would receive it.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
    }

    /** The card, limits 100 to 200, on or off, then save. */
    static void save(Activity settings, boolean on) {
        settings.findViewById(R.id.card).performClick();
        ListView list = AppRun.dialog(settings, "CardSelectDialog").findViewById(R.id.card_list);
        List<CardInfo> cards = settings.getIntent().getParcelableArrayListExtra("cards");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getCard().equals(CARD)) {
                // The dialog's list has one row ahead of the cards, so card i is at position i +
                // 1. For example, the third card (i = 2) is clicked at position 3.
                list.performItemClick(list.getAdapter().getView(i + 1, null, list), i + 1, i + 1);
            }
        }
        ((EditText) settings.findViewById(R.id.max_sum)).setText("200");
        ((EditText) settings.findViewById(R.id.min_sum)).setText("100");
        settings.findViewById(on ? R.id.pay_on : R.id.pay_off).performClick();
        settings.findViewById(R.id.save).performClick();
    }

    @Test
    public void shakeSpinsASumWithinTheLimitsAndPaysIt() throws Exception {
        Activity main = PutMoneyTest.main();
        double before = PutMoneyTest.balance(main);
        settings(main, true);

        // The device's media framework: the wheel's sound plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every MediaPlayer created from here on is recorded, so the count below shows that coming
        // back to the screen made a new player.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        main.findViewById(R.id.put_money).performClick();
        ActivityController<? extends Activity> screen = AppRun.nextController();
        Activity shake = screen.get();
        assertTrue(shake instanceof ShakePayActivity);
        screen.pause().stop().start().resume(); // to the background and back: a new player, the old one released
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Three accelerometer readings that jump between 20 and 0 on the x axis make the jolt that
        // counts as a shake.
        for (float x : new float[]{20, 0, 20}) {
            shadowOf((SensorManager) shake.getSystemService(Activity.SENSOR_SERVICE)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0, 0}).build());
        }
        // Lets the spin run out before the chosen sum is read from the screen.
        PutMoneyTest.idle(8);
        String text = ((TextView) shake.findViewById(R.id.add_sum)).getText().toString();
        // The sum is the text before the first space; for example, "137.50 ..." gives 137.5. A
        // text with no space makes substring throw.
        double sum = Double.parseDouble(text.substring(0, text.indexOf(' ')));
        assertTrue(text, sum >= 100 && sum <= 200);

        assertEquals(shake.getString(R.string.put_money_complite), PutMoneyTest.put(shake, R.id.pay));
        PutMoneyTest.close(main, shake);
        // The balance must grow by exactly the spun sum; the 0.005 margin absorbs rounding in the
        // double arithmetic.
        assertTrue(AppRun.await(() -> Math.abs(PutMoneyTest.balance(main) - before - sum) < 0.005));
        main.findViewById(R.id.put_money).performClick();
        // While shake pay is on, put_money keeps opening ShakePayActivity; once it is switched
        // off, the plain PutMoneyActivity opens instead.
        assertTrue(AppRun.next() instanceof ShakePayActivity);

        settings(main, false);
        main.findViewById(R.id.put_money).performClick();
        assertTrue(AppRun.next() instanceof PutMoneyActivity);
    }

    @Test
    public void settingsClosedWhileSavingShowNoAnswer() throws Exception {
        Activity main = PutMoneyTest.main();
        main.findViewById(R.id.bt_shake_pay).performClick();
        ActivityController<? extends Activity> settings = AppRun.nextController();
        // Reports that were already there are skipped, so only one sent during this test can
        // match.
        int since = AppRun.server().msgReports().size();
        // The server answers the next call whose path ends in shakeEdit with status 500.
        AppRun.server().failNext("shakeEdit");
        save(settings.get(), true);
        // The screen is left and destroyed before the failing answer arrives, and the failure must
        // then show no toast.
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        // Toasts shown up to now are cleared, so the final check sees only one raised by the late
        // failure.
        ShadowToast.reset();
        // The failed call's report goes out after the answer is handed on.
        assertTrue(AppRun.await(() -> AppRun.server().msgReports().stream().skip(since).anyMatch(r -> r.contains("/shakeEdit"))));
        assertNull(ShadowToast.getLatestToast());
    }

    /** The wheel laid out again at a new size, as on rotation, draws as one laid out at that size. */
    @Test
    public void wheelFollowsANewSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShakeWheelView rotated = new ShakeWheelView(activity);
        ShakeWheelView fresh = new ShakeWheelView(activity);
        // rotated is laid out portrait first and then landscape, while fresh is laid out only in
        // landscape. Equal matrices show that the second layout recomputes everything that depends
        // on size.
        rotated.layout(0, 0, 800, 1200);
        rotated.layout(0, 0, 1200, 800);
        fresh.layout(0, 0, 1200, 800);
        assertEquals(matrices(fresh), matrices(rotated));
    }

    static List<String> matrices(ShakeWheelView wheel) {
        List<String> drawn = new ArrayList<>();
        // The canvas records the matrix of each drawBitmap call instead of drawing, so two wheels
        // can be compared by what they would draw.
        wheel.draw(new Canvas(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                // toShortString turns each matrix into text that compares by value.
                drawn.add(matrix.toShortString());
            }
        });
        return drawn;
    }
}
