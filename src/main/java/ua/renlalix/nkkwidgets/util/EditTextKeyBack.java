/*
 * An EditText that reports a Back key release through the OnKeyboardDownListener before the input
 * method handles the key, which is when Back closes the soft keyboard. The event still goes on to
 * default handling afterwards.
 */
package ua.renlalix.nkkwidgets.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextKeyBack extends EditText {

	public interface OnKeyboardDownListener {
		public void onKeyboardDown();
	}

	public EditTextKeyBack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextKeyBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextKeyBack(Context context) {
		super(context);
	}

	private OnKeyboardDownListener keyboardDownListener;

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only ACTION_UP triggers the listener, so one Back press calls it once, not on both
			// down and up.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyboardDownListener != null) {
					keyboardDownListener.onKeyboardDown();
				}
			}
		}

		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnKeyboardDownListener(
			OnKeyboardDownListener keyboardDownListener) {
		this.keyboardDownListener = keyboardDownListener;
	}
}
