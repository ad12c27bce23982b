/*
 * Static access to app-wide state through a Context stored by initPrefManager, which must run
 * before any other method. It holds the phone and session id in default SharedPreferences, checks
 * connectivity and location providers, and derives a device identifier. clearPrefs wipes the
 * session id and phone, which NoSessionReceiver relies on when a session ends.
 */
package ua.renlalix.nkkwidgets.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

public class PrefManager {

	protected static Context mContext;

	public static synchronized void initPrefManager(final Context c) {
		mContext = c;
	}

	/**
	 * Saving null removes each key, so getPhone then returns its empty default and getSID returns
	 * null.
	 */
	public static void clearPrefs() {
		saveSID(null);
		savePhone(null);
	}

	public static String getPhone() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return pref.getString("phone", "");
	}

	public static void savePhone(String phone) {
		// commit writes synchronously and blocks until the value is stored.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("phone", phone).commit();
	}

	public static String getSID() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return pref.getString("sid", null);
	}

	public static void saveSID(String sid) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("sid", sid).commit();
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean isLocationEnable() {

		LocationManager lm = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		// Each provider is checked separately, and an exception leaves only that flag false, so
		// one failing check does not hide the other.
		if (lm != null) {
			try {
				gps_enabled = lm
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}

			try {
				network_enabled = lm
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
			}
		}

		return gps_enabled || network_enabled;

	}

	/**
	 * Returns "A:" plus an upper-case UUID: the high 64 bits come from the hashCode of ANDROID_ID
	 * followed by salt1, and the low 64 bits from the hashCode of the telephony device id, with
	 * missing parts treated as empty. Each int hash is sign-extended to a long, so a negative hash
	 * fills the upper 32 bits of its half with ones. Because String.hashCode is specified, the
	 * same inputs give the same result across runs.
	 */
	public static String getDeviceUUID(String salt1) {
		final TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String androidId = Settings.Secure.getString(
				mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String salt = androidId != null ? androidId : "";
		if (salt1 != null) {
			salt = salt + salt1;
		}

		final String rawDeviceId = tm.getDeviceId();
		final String deviceId = rawDeviceId != null ? rawDeviceId
				: "";
		UUID deviceUuid = new UUID(salt.hashCode(), deviceId.hashCode());

		// Upper-casing uses the default locale.
		return new StringBuffer()
				.append("A:")
				.append(deviceUuid.toString().toUpperCase(Locale.getDefault()))
				.toString();
	}
}
