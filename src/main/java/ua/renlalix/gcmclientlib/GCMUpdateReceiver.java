/*
 * Re-registers the device with GCM in the background whenever this receiver gets a broadcast,
 * using the sender ID GCMClient provides for the context.
 */
package ua.renlalix.gcmclientlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver для перерегистрации обновленного GCM Id;
 */
public class GCMUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		GCMClient.registerInBackground(context, GCMClient.getSenderID(context));
	}
}
