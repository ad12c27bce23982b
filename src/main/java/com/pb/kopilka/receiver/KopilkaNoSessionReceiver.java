/*
 * Handles a lost session by dropping all pending requests through KopilkaRequestManager,
 * unregistering through GCMClient, and then opening LoginActivity.
 */
package com.pb.kopilka.receiver;

import android.content.Context;
import android.content.Intent;

import com.pb.kopilka.activity.LoginActivity;
import com.pb.kopilka.net.KopilkaRequestManager;

import ua.renlalix.gcmclientlib.GCMClient;
import ua.renlalix.nkkwidgets.receiver.NoSessionReceiver;

public class KopilkaNoSessionReceiver extends NoSessionReceiver {
	@Override
	protected void onNoSessionReceive(Context context) {
		KopilkaRequestManager.getInstance().clearAllRequests();
		GCMClient.unregister(context);
		Intent login = new Intent(context, LoginActivity.class);
		// NEW_TASK lets a non-activity context start the activity, and CLEAR_TOP removes any
		// activities stacked above an existing login screen.
		login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(login);
	}
}
