/*
 * Registers the device with GCM and caches the registration id in private preferences together
 * with the app versionCode, so an app upgrade forces a fresh registration. registration first
 * saves the sender, sid and URL. It then either obtains a new id on a worker thread, which stores
 * it and starts RegitrationDMSTask, or, for a cached id, starts the DMS task when no DMS entry
 * exists. unregister clears the cached state, deletes provider rows, cancels notifications and
 * then unregisters from GCM in the background.
 */
package ua.renlalix.gcmclientlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ua.renlalix.gcmclientlib.provider.RestProvider;
import ua.renlalix.gcmclientlib.task.RegitrationDMSTask;
import ua.renlalix.gcmclientlib.util.NotificationUtils;

public class GCMClient {

	private static final String SENDER_ID = Constants.SENDER_ID;
	
	/**
	 * Looking up the app's own package is not expected to fail, so NameNotFoundException is
	 * rethrown unchecked instead of being handled.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	private static void startDmsRegistration(Context context, String sid, String url, String regid){
		new RegitrationDMSTask(context, sid, url, regid).execute();
	}

	/**
	 * Returns false whenever Play services is not SUCCESS. The resolution dialog is shown only for
	 * a user-recoverable error when the caller asks for it; otherwise the failure is just logged.
	 */
	private static boolean checkPlayServices(Activity activity, boolean showPlayServicesErrorDialog) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && showPlayServicesErrorDialog) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(Constants.TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}	
	 
	/**
	 * The sid and URL come from the values that registration committed earlier. If either is
	 * missing, nothing is sent to the server.
	 */
	private static void sendRegIdToServer(Context context, String regId) {
		SharedPreferences prefs = getGCMPreferences(context);
		String sid = prefs.getString(Constants.SID, null);
		String url = prefs.getString(Constants.ARG_URL, null);
		if(sid != null && url != null){
			startDmsRegistration(context, sid, url, regId);
		}	
	}

	/**
	 * The versionCode is saved beside the id so that getRegistrationId can discard the id after an
	 * upgrade; commit writes synchronously.
	 */
	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(Constants.TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.REG_ID, regId);
		editor.putInt(Constants.APP_VERSION, appVersion);
		editor.commit();
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static SharedPreferences getGCMPreferences(Context context) {
		final String USER_PREFERENCES = "GCMNotifiction";
		return context.getSharedPreferences(USER_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * Example: an id saved under versionCode 3 and read under versionCode 4 returns null, so
	 * registration registers again. A missing version reads as Integer.MIN_VALUE, which never
	 * matches a real versionCode.
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(Constants.REG_ID, null);
		if (registrationId == null) {
			Log.i(Constants.TAG, "Registration not found.");
			return null;
		}
		int registeredVersion = prefs
				.getInt(Constants.APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(Constants.TAG, "App version changed.");
			return null;
		}
		return registrationId;
	}

    /**
     * Reads the entry under the SID key, which registration fills with its sid argument, and falls
     * back to SENDER_ID when nothing is stored.
     */
    public static String getSenderID(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);

        return prefs.getString(Constants.SID, SENDER_ID);
    }

	public static void registerInBackground(final Context context,final String senderID) {
		// gcm.register blocks, so it runs in doInBackground. Both the result and any IOException
		// become a message that onPostExecute logs on the main thread.
		new AsyncTask<Context, Void, String>() {
			@Override
			protected String doInBackground(Context... params) {

				String msg = "";
				try {
					Context context = params[0];
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(context);
					String regId = gcm.register(senderID);
					// A null or empty id counts as failure: nothing is stored and nothing is sent.
					if (regId != null && regId.length() > 0) {
						msg = "Device registered, registration ID=" + regId;
						storeRegistrationId(context, regId);
						sendRegIdToServer(context, regId);
					} else {
						msg = "Error : registration ID is empty";
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				logRegistrationResult(msg);
			}
		}.execute(context, null, null);
	}

	private static void logRegistrationResult(String msg) {
		Log.i(Constants.TAG, msg);
	}

	public static void registration(Activity activity, String sid, String url, boolean showPlayServicesErrorDialog) {
		registration(SENDER_ID,activity,sid,url,showPlayServicesErrorDialog);
	}

	public static void registration(String senderID, Activity activity, String sid, String url, boolean showPlayServicesErrorDialog) {

        try {
            if (checkPlayServices(activity, showPlayServicesErrorDialog)) {
                Log.i(Constants.TAG, "Register!");
                final SharedPreferences prefs = getGCMPreferences(activity);
                // Committed before the background registration starts, because sendRegIdToServer
                // reads sid and URL from these preferences on the worker thread. SENDER and SID
                // share one key, and the later sid put replaces senderID.
                prefs.edit()
                        .putString(Constants.SENDER, senderID)
                        .putString(Constants.SID, sid)
                        .putString(Constants.ARG_URL, url)
                        .commit();
                String regid = getRegistrationId(activity);
                // There are three outcomes: no valid id means a new GCM registration, a cached id
                // without a DMS entry means only the DMS task runs, and a cached id with a DMS
                // entry means nothing more is done.
                if (regid == null) {
                    Log.i(Constants.TAG, "Register In Background");
                    registerInBackground(activity,senderID);
                } else if (getGCMPreferences(activity).getString(Constants.DMS, null) == null) {
                    Log.i(Constants.TAG, "Registration DMS");
                    // регистрация в DMS server
                    startDmsRegistration(activity, sid, url, regid);
                }
            } else {
                Log.i(Constants.TAG, "No valid Google Play Services APK found.");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
	}

	public static void unregister(final Context context) {
		// Putting null removes these keys, so getRegistrationId returns null afterwards and the
		// next registration call starts over.
		getGCMPreferences(context)
        .edit()
        .putString(Constants.DMS, null)
        .putString(Constants.REG_ID, null)
        .commit();
		// Failures while deleting provider rows or cancelling notifications are only printed and
		// do not stop the GCM unregister below.
		try {
			context.getContentResolver().delete(
					RestProvider.getContentUri(RestProvider.CONTENT_PATH),
					null, null);
			NotificationUtils.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new AsyncTask<Context, Void, Void>() {

			@Override
			protected Void doInBackground(Context... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(params[0]);
					gcm.unregister();
					Log.i(Constants.TAG, "Unregister!");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute(context);
	}
}
