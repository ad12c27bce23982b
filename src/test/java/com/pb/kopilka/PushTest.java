/*
 * Tests push handling with Google Play services reported as available. Registration posts the GCM
 * id to the server, and logout clears it. Pushes are stored, shown as notifications and counted on
 * the main screen's button, and the notification list opens, deletes and clears them. push()
 * delivers a message in two steps: the ordered broadcast, then the intent service that the
 * receiver started. stored() counts rows through the content provider, so the database is checked
 * apart from the screen.
 */
package com.pb.kopilka;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pb.kopilka.activity.NotificationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.renlalix.gcmclientlib.GCMClient;
import ua.renlalix.gcmclientlib.GCMNotificationIntentService;
import ua.renlalix.gcmclientlib.activity.NotificationListActivity;
import ua.renlalix.gcmclientlib.activity.WebViewActivity;
import ua.renlalix.gcmclientlib.provider.RestProvider;
import ua.renlalix.nkkwidgets.receiver.NoSessionReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: push registration, pushes and their list, against the replacement server and the GCM stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class PushTest {
    /**
     * The account that logs in with "secret1".
     */
    static final String PHONE = "+380501234567";

    /** The device has Google Play services, which the test host lacks. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            // Always answers SUCCESS; instrumentedPackages in @Config lets Robolectric apply this
            // shadow to that package's class.
            return ConnectionResult.SUCCESS;
        }
    }

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    /** Delivers a push as the device does: GCM's ordered broadcast, then the service the receiver starts. */
    static void push(String json) {
        Application app = RuntimeEnvironment.getApplication();
        // A GCM receive action with the app's package as category; the push JSON rides in the
        // "message" extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        app.sendOrderedBroadcast(intent.putExtra("message", json), null);
        // Idling runs the receiver, which starts the service; the service is then built from that
        // started intent and handleIntent runs directly.
        ShadowLooper.idleMainLooper();
        Robolectric.buildIntentService(GCMNotificationIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // Lets work the service posted to the main thread run before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    static int stored() {
        // try-with-resources closes the cursor; every row of the "notification" table is counted.
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(RestProvider.getContentUri("notification"), null, null, null, null)) {
            return rows.getCount();
        }
    }

    static Intent started() {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk the queue
        // and give null once it is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void registrationPostsTheIdAndLogoutClearsIt() throws Exception {
        Activity main = AppRun.main(PHONE, "secret1");
        SharedPreferences prefs = GCMClient.getGCMPreferences(main);
        // The test waits for the "dms" key; "reg_id" must then equal the id the server holds for
        // the phone.
        assertTrue(AppRun.await(() -> prefs.getString("dms", null) != null));
        String id = prefs.getString("reg_id", null);
        assertEquals(id, AppRun.server().gcmIds().get(PHONE));

        // A no-session broadcast plays out the logout, after which both keys must be gone.
        NoSessionReceiver.sendNoSessionReceive(main);
        ShadowLooper.idleMainLooper();
        assertNull(prefs.getString("dms", null));
        assertNull(prefs.getString("reg_id", null));

        // ACTION_MY_PACKAGE_REPLACED causes a new registration, whose id must differ from the old
        // one and reach the server.
        main.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(AppRun.await(() -> prefs.getString("dms", null) != null));
        assertNotEquals(id, prefs.getString("reg_id", null));
        assertEquals(prefs.getString("reg_id", null), AppRun.server().gcmIds().get(PHONE));
    }

    @Test
    public void pushIsSavedShownAndCounted() throws Exception {
        Activity main = AppRun.main(PHONE, "secret1");
        Button gcm = main.findViewById(R.id.bt_gcm);
        assertEquals(View.GONE, gcm.getVisibility());
        // "t" selects the push type. Types 0 and 3 end up as the two notifications counted; the
        // queue is cleared before the type 1 push, so the next started activity is the
        // NotificationActivity it opens.
        push("{\"t\":0,\"p1\":\"News\",\"p2\":\"short\",\"p3\":\"long news\"}");
        push("{\"t\":3,\"p1\":\"Dialog\",\"p2\":\"read me\"}");
        shadowOf(main.getApplication()).clearNextStartedActivities();
        push("{\"t\":1,\"p1\":\"tab\"}");
        assertEquals(NotificationActivity.class.getName(), started().getComponent().getClassName());

        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        // The first notification shows p3 of the type 0 push, the long text, not p2.
        assertEquals("long news", shadowOf(shown.get(0)).getContentText());
        assertEquals(View.VISIBLE, gcm.getVisibility());
        assertEquals(main.getString(R.string.bt_gcm) + " (2)", gcm.getText().toString());

        // The notification's own intent opens the list on that push.
        Intent open = shadowOf(shown.get(1).contentIntent).getSavedIntent();
        // Built from that intent, the list opens a dialog for the type 3 push, showing its p2.
        assertEquals(NotificationListActivity.class.getName(), open.getComponent().getClassName());
        FragmentActivity list = Robolectric.buildActivity(NotificationListActivity.class, open).setup().get();
        assertTrue(AppRun.await(() -> list.getSupportFragmentManager().findFragmentByTag("notificationDialog") != null));
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("notificationDialog");
        assertEquals("read me", ((TextView) dialog.getDialog().findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void listOpensDeletesAndClears() throws Exception {
        Activity main = AppRun.main(PHONE, "secret1");
        // Three pushes of types 2, 3 and 4, each with a different kind of payload in p3, where one
        // is present.
        push("{\"t\":2,\"p1\":\"Link\",\"p2\":\"open it\",\"p3\":\"https://link.example/page\"}");
        push("{\"t\":3,\"p1\":\"Dialog\",\"p2\":\"read me\"}");
        push("{\"t\":4,\"p1\":\"Page\",\"p2\":\"see\",\"p3\":\"<b>html</b>\"}");
        shadowOf(main.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.bt_gcm).performClick();
        FragmentActivity list = (FragmentActivity) AppRun.next();
        ListView rows = list.findViewById(R.id.list);
        assertTrue(AppRun.await(() -> rows.getCount() == 3));
        // Rows run newest first, each giving p1 then p2.
        assertEquals(Arrays.asList("Page", "see", "Dialog", "read me", "Link", "open it"), AppRun.texts(rows, new ArrayList<>()));

        // Row 2, the type 2 push, starts a view of its p3 link; row 1, type 3, opens a dialog; row
        // 0, type 4, opens WebViewActivity titled with p1.
        shadowOf(rows).performItemClick(2);
        assertEquals(Uri.parse("https://link.example/page"), started().getData());
        shadowOf(rows).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("notificationDialog") != null);
        shadowOf(rows).performItemClick(0);
        Intent page = started();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Page", Robolectric.buildActivity(WebViewActivity.class, page).setup().get().getTitle());

        // A long press and the first item of its menu delete that push, leaving two rows in both
        // the list and the provider.
        rows.getChildAt(2).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(2, stored());
        assertEquals(Arrays.asList("Page", "see", "Dialog", "read me"), AppRun.texts(rows, new ArrayList<>()));

        // Menu item 1, then the positive button, clears everything: the list, the provider and the
        // shown notifications.
        shadowOf(list).clickMenuItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getCount());
        assertEquals(0, stored());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void theOnlyPushOpensOnceAndTheListLeavesNoObserver() throws Exception {
        Activity main = AppRun.main(PHONE, "secret1");
        push("{\"t\":2,\"p1\":\"Link\",\"p2\":\"open it\",\"p3\":\"https://link.example/page\"}");
        Uri uri = RestProvider.getContentUri("notification");
        // The observer count is taken before the list opens, so a leftover observer shows after
        // the list is destroyed.
        int observers = shadowOf(main.getContentResolver()).getContentObservers(uri).size();
        shadowOf(main.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.bt_gcm).performClick();
        // The list is built from the intent that bt_gcm started; holding only one push, it opens
        // that push's link by itself.
        ActivityController<NotificationActivity> list = Robolectric.buildActivity(NotificationActivity.class, started()).setup();
        assertTrue(AppRun.await(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null));
        assertEquals(Uri.parse("https://link.example/page"), started().getData());

        // A rotation loads the list again; the one push it holds was already opened.
        list.recreate();
        ListView rows = (ListView) list.get().findViewById(R.id.list);
        // After the rotation the list holds the push again, yet started() is null, so the push is
        // not opened a second time.
        assertTrue(AppRun.await(() -> rows.getCount() == 1));
        ShadowLooper.idleMainLooper();
        assertNull(started());

        list.pause().stop().destroy();
        // Destroying the list must leave the observer count as it was.
        assertEquals(observers, shadowOf(main.getContentResolver()).getContentObservers(uri).size());
    }
}
