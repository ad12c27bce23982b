/*
 * Stores the PIN on the device as its SHA-256 hex digest in shared preferences and completes each
 * BasePinActivity step locally. Saving and changing overwrite the same entry, and changing ignores
 * the old PIN. Verification succeeds when the hashed input equals the stored value.
 */
package ua.renlalix.nkkwidgets.activity.pin;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

public abstract class LocalePinActivity extends BasePinActivity{

	public static void saveNewPin(Context context, String pin) {
		SharedPreferences prefs = getPreferences(context);
		prefs.edit().putString("PIN", hashPin(pin)).commit();
	}

	// SHA-256 hex digest of the PIN
	private static String hashPin(String pin) {
		if (pin == null) {
			return null;
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] digest = messageDigest.digest(pin.getBytes("UTF-8"));
			StringBuilder hexString = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xFF maps a negative byte such as -1 to 255, which is written as
				// ff.
				hexString.append(String.format("%02x", b & 0xFF));
			}
			return hexString.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void changePin(String oldPin, String newPin) {
		saveNewPin(newPin);
		setChangePinOK();
	}

	@Override
	protected void saveNewPin(String pin) {
		SharedPreferences prefs = getPreferences(this);
		prefs.edit().putString("PIN", hashPin(pin)).commit();

		setConfirmPinOK();
	}

	@Override
	protected void verifyPin(String pin) {
		SharedPreferences prefs = getPreferences(this);
		String value = prefs.getString("PIN", "");
		String hashed = hashPin(pin);

		if (hashed != null && value.equals(hashed)) {
			setEnterPinOK();
		} else if (value.equalsIgnoreCase(pin)) {
			prefs.edit().putString("PIN", hashed).commit();
			setEnterPinOK();
		} else {
			setEnterPinErr();
		}
	}
}
