/*
 * setInputFilter replaces the field's key listener with an unsigned decimal DigitsKeyListener. It
 * also replaces the whole filter array with one InputFilter, so filters set earlier are dropped.
 * The filter builds the text the edit would produce and checks it against AMOUNT and max.
 */
package ua.renlalix.nkkwidgets.filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Keeps an amount field to digits with at most one '.' and two decimals, e.g. "1250.5", and to
 * values no larger than max. An edit that breaks either rule is dropped. "" and "." are let
 * through, so callers still check for them before parsing.
 */
public class DecimalInputTextWatcher {

	/**
	 * Matches "", "12", "12.", ".5" and "3.14"; rejects "1.234" and "1.2.3".
	 */
	private static final Pattern AMOUNT = Pattern.compile("\\d*(\\.\\d{0,2})?");

	public static void setInputFilter(EditText editText, final int max) {
		editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
		editText.setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Example: with dest "12.3", typing "4" at the end gives "12.34", which is
				// accepted; one more digit gives "12.345", which fails AMOUNT.
				String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
						+ dest.subSequence(dend, dest.length());
				if (!AMOUNT.matcher(result).matches()
						|| (result.length() > 0 && !result.equals(".") && Double.parseDouble(result) > max)) {
					// Keeps the text that the edit would have replaced.
					return dest.subSequence(dstart, dend);
				}
				// null tells Android to keep the edit as typed.
				return null;
			}
		}});
	}
}
