/*
 * Abstract base for services that handle GCM intents delivered by GCMBroadcastReceiver.
 * onHandleIntent asks GoogleCloudMessaging for the message type and dispatches to one of three
 * subclass hooks. Intents of any other type and intents with empty extras reach no hook. The wake
 * lock is released at the end of each call.
 */
package ua.renlalix.gcmclientlib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public abstract class GCMIntentService extends IntentService {

	public static final String TAG = GCMIntentService.class.getSimpleName();

	/**
	 * The name is passed to IntentService, which uses it to name its worker thread.
	 */
	public GCMIntentService(String name) {
		super(name);
	}

	protected abstract void onDeletedMessage(Bundle extras);

	protected abstract void onGetMessage(String message, Bundle extras);

	protected abstract void onSendError(Bundle extras);

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Empty extras skip dispatch, but control still reaches the wake-lock release below.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				if (Constants.DEBUG)
					Log.i(TAG, "Send error: " + extras.toString());
				onSendError(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				if (Constants.DEBUG)
					Log.i(TAG, "Deleted messages on server: "
							+ extras.toString());
				onDeletedMessage(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				if (Constants.DEBUG) {
					Log.i(TAG, "Received: " + extras.toString());
					Log.i(TAG, "Message: " + extras.getString("message"));
				}
				// The message text is the "message" extra and is null when the payload carries
				// none.
				onGetMessage(intent.getStringExtra("message"), extras);
			}
		}
		// Releases the wake lock taken by startWakefulService. It is reached only if the hook
		// above returns normally.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

}
