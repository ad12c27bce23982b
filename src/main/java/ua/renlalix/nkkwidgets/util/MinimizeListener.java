/*
 * Tracks whether the host Activity went to the background and, on return, opens a PIN Activity
 * whose class name is stored in the "MINIMIZE" preferences. The constructor registers a screen-on
 * receiver and a local finish receiver, so the Context must be an Activity, and unregisterMinimize
 * must be called to release both. checkMinimize toggles a flag: the first call marks the Activity
 * minimized, the second launches the PIN screen. A screen-on event also launches it when the flag
 * is set. finishRegisterActivity sends the finish action that closes every Activity whose listener
 * is still registered.
 */
package ua.renlalix.nkkwidgets.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class MinimizeListener {
	public static final String IS_STOP = "is_stop";
	/**
	 * Extra key set to true on the PIN launch intent.
	 */
	public static final String IS_MINIMIZE = "login";

	BroadcastReceiver screenReceiver;
	BroadcastReceiver finishReceiver;
	private boolean minimized = false;

	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// The flag is cleared before launching, so the next checkMinimize starts a new
				// cycle instead of launching again.
				if (minimized) {
					minimized = false;
					launchPinActivity();
				}
			}
		}
	}

	private Context context;

	public MinimizeListener(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenReceiver = new ScreenReceiver();
		this.context.registerReceiver(screenReceiver, filter);

		// The cast throws ClassCastException if the Context is not an Activity.
		finishReceiver = new FinishReceiver((Activity) context);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(finishReceiver, new IntentFilter(
				context.getPackageName() + ".ACTION_FINISH"));
	}

	private void launchPinActivity() {
		// Any failure, such as a stored class name that does not resolve, is swallowed and no
		// screen opens.
		try {
			Intent intent = new Intent(context, getPinActivity(context));
			intent.putExtra(IS_MINIMIZE, true);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static void finishRegisterActivity(Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getPackageName()
				+ ".ACTION_FINISH"));
	}

	public static Class<?> getPinActivity(Context context)
			throws ClassNotFoundException {
		String value = context.getSharedPreferences("MINIMIZE", Context.MODE_PRIVATE).getString(
				"PIN_CLASS", "");
		// Throws ClassNotFoundException when the stored name does not resolve to a class.
		return Class.forName(value);
	}

	public static void setPinActivity(Context context,
			Class<? extends Activity> activity) {
		// A null Activity stores null, which the editor treats as removing the entry.
		context.getSharedPreferences("MINIMIZE", Context.MODE_PRIVATE)
				.edit()
				.putString("PIN_CLASS",
						activity == null ? null : activity.getName()).commit();
	}

	public void checkMinimize() {
		if (minimized) {
			minimized = false;
			launchPinActivity();
		} else {
			minimized = true;
		}
	}

	public boolean isMinimize() {
		return minimized;
	}

	public void resetMinimize() {
		minimized = false;
	}

	public void setMinimize(boolean minimized) {
		this.minimized = minimized;
	}

	public void unregisterMinimize() {
		this.context.unregisterReceiver(screenReceiver);
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(finishReceiver);
	}
}
