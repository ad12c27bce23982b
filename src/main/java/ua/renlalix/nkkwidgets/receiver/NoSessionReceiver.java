/*
 * Handles the app's no-session broadcast, whose action is the package name plus ".NoSession";
 * sendNoSessionReceive emits it. On receipt the stored session id and phone are cleared, the
 * finish broadcast closes Activities holding a MinimizeListener, and PIN flags are cleaned. The
 * onNoSessionReceive hook for subclasses runs after that cleanup.
 */
package ua.renlalix.nkkwidgets.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ua.renlalix.nkkwidgets.activity.pin.BasePinActivity;
import ua.renlalix.nkkwidgets.util.MinimizeListener;
import ua.renlalix.nkkwidgets.util.PrefManager;

public class NoSessionReceiver extends BroadcastReceiver {

	private static String actionSuffix = ".NoSession";

	public static void sendNoSessionReceive(Context context) {
		context.sendBroadcast(new Intent(context.getPackageName() + actionSuffix));
	}

	protected void onNoSessionReceive(Context context) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(context.getPackageName() + actionSuffix)) {
			PrefManager.clearPrefs();
			MinimizeListener.finishRegisterActivity(context);
			BasePinActivity.cleanPinFlags(context);
			onNoSessionReceive(context);
			// abortBroadcast only affects ordered broadcasts, and any exception it raises is
			// ignored so the cleanup above still stands.
			try {
				abortBroadcast();
			} catch (Exception e) {
			}
		}
	}

}
