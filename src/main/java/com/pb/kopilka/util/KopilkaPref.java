/*
 * Static helpers on top of PrefManager that read and write app settings in the default
 * SharedPreferences through the inherited mContext, which has to be set before these methods run.
 * The bank-dependent getters all branch on getBank, which reads the stored phone prefix, so
 * currency label, percentage, website and currency code switch together. Writes use commit, so
 * each one is saved synchronously before the method returns.
 */
package com.pb.kopilka.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.pb.kopilka.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ua.renlalix.nkkwidgets.util.PrefManager;

public class KopilkaPref extends PrefManager {
	public static String TAG = "Kopilka";
	public static final String TOKEN_KEY = "new_token";
	
	/**
	 * Returns true only when an active network exists and reports itself connected; with no active
	 * network it returns false.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	public static String getBank(){
		// A phone starting with "+995" maps to "TG" and any other number to "PB"; the getters
		// below compare against this result, ignoring case.
		if (PrefManager.getPhone().startsWith("+995")) {
			return "TG";
		} else {
			return "PB";
		}
	}
	
	public static String getCurrency(){
		if (getBank().equalsIgnoreCase("TG")) {
			// The leading space lets callers append the label directly after a formatted amount,
			// e.g. "12.50" becomes "12.50 " plus the label.
			return " " + mContext.getString(R.string.GEL);
		} else {
			return " " + mContext.getString(R.string.UAH);
		}
	}
	
	public static int getKopilkaPercent(){
		if (getBank().equalsIgnoreCase("TG")) {
			return 11;
		} else {
			return 15;
		}
	}
	
	public static String getKopilkaWebSite(){
		if (getBank().equalsIgnoreCase("TG")) {
			return "savings-ge.example";
		} else {
			return "savings-ua.example";
		}
	}
	
	public static String getCurrencyDecimal(){
		if (getBank().equalsIgnoreCase("TG")) {
			return "981";
		} else {
			return "980";
		}
	}
	
	/**
	 * Stored under TOKEN_KEY; isTokenKey reads false until a value has been saved.
	 */
	public static void saveTokenKey(boolean isTokenKey) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(TOKEN_KEY, isTokenKey);
		editor.commit();
	}

	public static boolean isTokenKey() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		return settings.getBoolean(TOKEN_KEY, false);
	}
	
	public static String getPin(){
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Returns null when no pin has been stored under "new_pin".
		return sp.getString("new_pin", null);
	}
	
	/**
	 * Stored as a float, so getBalance widens a float to double and can show float rounding, e.g.
	 * 0.1f reads back as about 0.10000000149.
	 */
	public static void saveBalance(float balance) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putFloat("balance_float", balance).commit();
	}

	public static double getBalance() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getFloat("balance_float", 0);
	}
	
	/**
	 * All four shake-pay values go into one editor and are saved by a single commit.
	 */
	public static void setShakePayData(boolean aEnable, int aMinSum, int aMaxSum, String aCard) {
		PreferenceManager
				.getDefaultSharedPreferences(mContext)
				.edit()
				.putBoolean("ShakePayEnable", aEnable)
				.putInt("MinShakePaySum", aMinSum)
				.putInt("MaxShakePaySum", aMaxSum)
				.putString("ShakePayCard", aCard)
				.commit();
	}
	
	/**
	 * Disables shake pay and removes the limits and card, so the getters fall back to 150, 800 and
	 * null.
	 */
	public static void removeShakePayData() {
		PreferenceManager
				.getDefaultSharedPreferences(mContext)
				.edit()
				.putBoolean("ShakePayEnable", false)
				.remove("MinShakePaySum")
				.remove("MaxShakePaySum")
				.remove("ShakePayCard")
				.commit();
	}
	
	public static boolean isShakePayEnable() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ShakePayEnable", false);
	}
	
	public static int getMaxShakePaySum() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("MaxShakePaySum", 800);
	}
	
	public static int getMinShakePaySum() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("MinShakePaySum", 150);
	}
	
	public static String getShakePayCard() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString("ShakePayCard", null);
	}
	
	public static void saveIntro(boolean isIntro) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("new_intro", isIntro);
		editor.commit();
	}

	/**
	 * Defaults to true until saveIntro has stored a value.
	 */
	public static boolean getIntro() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		return settings.getBoolean("new_intro", true);
	}
	
	public static void saveAlertKopi(boolean isAlert) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("alert", isAlert);
		editor.commit();
	}
	
	public static boolean getAlertKopi() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		return settings.getBoolean("alert", false);
	}
	
	public static void saveAlertKopiDay(long day) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("alert_days", day);
		editor.commit();
	}
	
	public static long getAlertKopiDay() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Returns 0 when no day value has been saved.
		return settings.getLong("alert_days", 0);
	}
	
	public static void saveHasSound(boolean hasSound) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("AudioEnable", hasSound).commit();
	}
	
	public static boolean hasSound() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Sound counts as enabled until saveHasSound(false) is stored.
		return settings.getBoolean("AudioEnable", true);
	}
		
	/**
	 * Always uses '.' as decimal separator and a space for grouping, whatever the device locale,
	 * with exactly two decimals: 1234567.891 becomes "1 234 567.89". Rounding follows
	 * DecimalFormat's default HALF_EVEN mode.
	 */
	public static String showInDecimalFormat(double price){
		DecimalFormatSymbols custom = new DecimalFormatSymbols();
		custom.setDecimalSeparator('.');
		custom.setGroupingSeparator(' ');
	    DecimalFormat formatter = new DecimalFormat("#,##0.00", custom);
	    formatter.setGroupingUsed(true);
	    return formatter.format(price);
	}
}
