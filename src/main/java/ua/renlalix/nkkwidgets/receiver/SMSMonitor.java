/*
 * Receiver with a single listener, set through setOnGetPasswordListener. onReceive rebuilds the
 * message text from the "pdus" extra and passes on the first match of CODE. Without a listener, or
 * without PDUs, every broadcast is ignored.
 */
package ua.renlalix.nkkwidgets.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads incoming SMS (android.provider.Telephony.SMS_RECEIVED) and hands the first group of four
 * or more digits in the text to the listener. Messages without such a group are ignored.
 */
public class SMSMonitor extends BroadcastReceiver {

	/**
	 * Example: "Your code 123456, valid 5 min" yields "123456", while "code 12 34" yields nothing.
	 */
	private static final Pattern CODE = Pattern.compile("\\d{4,}");

	private OnGetPasswordListener listener;

	public void setOnGetPasswordListener(OnGetPasswordListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (listener == null || extras == null || extras.get("pdus") == null)
			return;
		// A long SMS arrives as several parts; their bodies are joined in order.
		Object[] pdus = (Object[]) extras.get("pdus");
		String format = intent.getStringExtra("format");
		StringBuilder text = new StringBuilder();
		for (Object pdu : pdus) {
			// From API 23 the "format" extra, 3gpp or 3gpp2, selects the decoder; the one-argument
			// form is deprecated there.
			SmsMessage sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					? SmsMessage.createFromPdu((byte[]) pdu, format)
					: SmsMessage.createFromPdu((byte[]) pdu);
			// A part that fails to decode is skipped rather than ending the read.
			if (sms != null && sms.getMessageBody() != null)
				text.append(sms.getMessageBody());
		}
		// The search runs over the joined text, so a code split across two parts is still found.
		Matcher m = CODE.matcher(text);
		if (m.find())
			listener.onGetPassword(m.group());
	}

	public interface OnGetPasswordListener {
		void onGetPassword(String password);
	}
}
