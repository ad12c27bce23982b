/*
 * Drives the main screen's advertising banner under Robolectric and counts the "onload" and
 * "onclick" pings the server records. showBanner logs in, builds a fresh PigActivity and sets the
 * main, banner and loads fields the tests then use. It lets the caller change the banner before
 * the main looper runs, then waits for the banner to show and for exactly one new load ping. The
 * tests check that a click opens the link and hides the banner, that closing stops a second fetch
 * on resume, and that a restored hide delay still runs in full.
 */
package com.pb.kopilka;

import android.content.Intent;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.pb.kopilka.activity.PigActivity;
import com.renlalix.ua.advertisingview.AdvertisingView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: the banner on the main screen, fetched from the server at most once in two minutes. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    ReplacementServer server = AppRun.server();
    /**
     * Load count taken just before the banner loads, so every check compares against this baseline
     * rather than an absolute count the server keeps across tests.
     */
    int loads;
    ActivityController<PigActivity> main;
    AdvertisingView banner;

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** Logs in (the first run shows the guide), opens the main screen again, runs beforeLoad and waits for the banner. */
    void showBanner(Runnable beforeLoad) throws Exception {
        AppRun.main(LoginTest.PHONE, "secret1");
        // Taken after AppRun.main, so pings from the screen opened during login fall into the
        // baseline, not into this banner's count.
        loads = server.bannerPings("onload");
        main = Robolectric.buildActivity(PigActivity.class).setup();
        banner = (AdvertisingView) main.get().findViewById(R.id.advertising_view);
        // Runs before the looper is idled, so whatever it sets is in place before the banner
        // loads.
        beforeLoad.run();
        // Advances Robolectric's clock by two seconds and runs the main-thread tasks posted up to
        // then.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue("shown", AppRun.await(banner::isShown));
        // Exactly one more load: the fresh screen fetched the banner once.
        assertTrue("onload", AppRun.await(() -> server.bannerPings("onload") == loads + 1));
    }

    @Test
    public void bannerShowsAndOpensItsLink() throws Exception {
        int clicks = server.bannerPings("onclick");
        showBanner(() -> { });
        assertEquals(Arrays.asList("Save a little every day", "Turn on round-up saving for your card"), AppRun.texts(banner, new ArrayList<>()));
        banner.performClick();
        Intent link = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(server.url() + "/stub/page", link.getDataString());
        assertTrue("onclick", AppRun.await(() -> server.bannerPings("onclick") == clicks + 1));
        // Following the link leaves the banner hidden.
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void closeHidesAndNoSecondFetchWithinTwoMinutes() throws Exception {
        showBanner(() -> { });
        banner.findViewById(R.id.close).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner.getVisibility());

        // Pausing and resuming the screen gives the banner a chance to load again, which the
        // two-minute limit must stop.
        main.pause().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Fifty 20 ms sleeps, idling after each, give about a second of real time for a background
        // fetch to return and post its result to the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(banner.isShown());
        // Still one load over the baseline, so resuming made no request.
        assertEquals(loads + 1, server.bannerPings("onload"));
    }

    @Test
    public void anAdLoadedAfterARestoreStaysItsWholeHideDelay() throws Exception {
        showBanner(() -> {
            // A hide delay of 5000 ms.
            banner.setHide(5000);
            // The state a rotation saves and restores before the banner loads.
            SparseArray<Parcelable> state = new SparseArray<>();
            // Saving and restoring before the load is what a rotation does, and the delay must
            // still count from the load afterwards.
            banner.saveHierarchyState(state);
            banner.restoreHierarchyState(state);
        });
        // Roughly four seconds after the banner appeared, under the 5000 ms delay, so it is still
        // shown.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(banner.isShown());
        // Two more seconds brings it to about six, past the delay, so it must have hidden.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(banner.isShown());
    }
}
