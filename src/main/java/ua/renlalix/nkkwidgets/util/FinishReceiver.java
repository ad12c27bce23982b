/*
 * Finishes the Activity it was built with on any broadcast it receives; MinimizeListener registers
 * it for the package's finish action.
 */
package ua.renlalix.nkkwidgets.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FinishReceiver extends BroadcastReceiver {
    Activity activity;
    public FinishReceiver(Activity activity) {
        super();
        this.activity =activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
