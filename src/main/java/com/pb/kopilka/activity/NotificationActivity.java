/*
 * Shows the notification list from the base class and ties the screen into the minimize mechanism.
 * The listener is created in onCreate, checked on every onStart and unregistered in onDestroy.
 */
package com.pb.kopilka.activity;

import android.os.Bundle;

import ua.renlalix.gcmclientlib.activity.NotificationListActivity;
import ua.renlalix.nkkwidgets.util.MinimizeListener;

public class NotificationActivity extends NotificationListActivity {
    MinimizeListener minimizeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        minimizeListener = new MinimizeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        minimizeListener.checkMinimize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        minimizeListener.unregisterMinimize();
    }
}
