/*
 * A PIN entry widget: an EditTextKeyBack from the pin_view layout holds the text, and a row of
 * TextViews, one per PIN position, mirrors it. Filled positions show pinCharacter and empty ones
 * show pinCharacterHint. Styled attributes set the count, characters, color, background and sizes,
 * with fallbacks when they are missing. A TextWatcher redraws the row on each change and, once the
 * length reaches the count, hands the PIN to the listener 100 ms later. setEditable switches the
 * length filter between pinCount and zero to allow or block input.
 */
package ua.renlalix.nkkwidgets.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ua.renlalix.nkkwidgets.R;

public class PinView extends RelativeLayout {
    public interface Listener {
        public void onPinEnter(String pin);
    }

    EditTextKeyBack editText;
    TextView[] pinItems;
    private int pinCount;
    String pinCharacter;
    String pinCharacterHint;
    private int pinItemColor;
    private int pinItemBackground;
    private float pinItemTextSize;
    private int pinItemSize;
    Listener pinViewListener;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.PinView, 0, 0);
        try {
            // A missing, zero or negative count falls back to 4 positions.
            pinCount = ta.getInteger(R.styleable.PinView_pin_count, 0);
            if (pinCount <= 0)
                pinCount = 4;
            pinCharacter = ta.getString(R.styleable.PinView_pin_character);
            pinCharacterHint = ta.getString(R.styleable.PinView_pin_character_hint);
            pinItemColor = ta.getColor(R.styleable.PinView_pin_item_color, Color.WHITE);
            pinItemBackground = ta.getResourceId(R.styleable.PinView_pin_item_background, android.R.color.darker_gray);
            // Sizes are read in pixels; a missing or non-positive value falls back to the
            // pin_text_size or pin_size dimension resource.
            pinItemTextSize = ta.getDimension(R.styleable.PinView_pin_item_text_size, 0);
            if (pinItemTextSize <= 0)
                pinItemTextSize = getResources().getDimension(R.dimen.pin_text_size);
            pinItemSize = (int) ta.getDimension(R.styleable.PinView_pin_item_size, 0);
            if (pinItemSize <= 0)
                pinItemSize = (int) getResources().getDimension(R.dimen.pin_size);
        } finally {
            // Recycling in finally returns the typed array even if one of the reads throws.
            ta.recycle();
        }
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pin_view, null);
        addView(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout pinViews = (LinearLayout) v.findViewById(R.id.pin_views);
        pinItems = new TextView[pinCount];
        // A 20 dp gap converted to pixels; for example, density 2.0 gives 40 px.
        int m = (int) (20 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pinCount; i++) {
            // TableRow.LayoutParams extends LinearLayout.LayoutParams, so these params are
            // accepted by the LinearLayout row.
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            // Every item except the last gets a right margin, so the row has no trailing gap; 4
            // items get 3 gaps.
            if (i != pinCount - 1)
                params.setMargins(0, 0, m, 0);
            TextView item = new TextView(context);
            item.setText(pinCharacterHint);
            item.setGravity(Gravity.CENTER);
            item.setBackgroundResource(pinItemBackground);
            item.setTextColor(pinItemColor);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, pinItemTextSize);
            item.setHeight(pinItemSize);
            item.setWidth(pinItemSize);
            item.setLayoutParams(params);
            pinItems[i] = item;
            pinViews.addView(item);
        }
        editText = (EditTextKeyBack) v.findViewById(R.id.pin_edit);
        // The filter is installed and the text cleared before the watcher is attached, so this
        // first clear notifies no listener.
        setEditable(true);
        editText.addTextChangedListener(textWatcher);

    }

    /**
     * Clearing goes through the watcher, which resets every item to the hint.
     */
    public void clearPin() {
        editText.setText("");
    }

    public void setOnKeyboardDownListener(EditTextKeyBack.OnKeyboardDownListener listener) {
        editText.setOnKeyboardDownListener(listener);
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Example: with count 4 and text "12", items 0 and 1 show pinCharacter and items 2 and
            // 3 show the hint.
            for (int i = 0; i < pinCount; i++) {
                if (i < editable.length()) {
                    pinItems[i].setText(pinCharacter);
                } else {
                    pinItems[i].setText(pinCharacterHint);
                }
            }
            // Fires only when the length equals pinCount exactly; the Handler binds to the thread
            // running the watcher, and the listener call is deferred by 100 ms rather than made
            // inside the text change.
            if (pinViewListener != null
                    && editable.length() == pinCount) {
                Handler h = new Handler();
                h.postDelayed(new PinEnterTask(editable.toString()), 100);
            }

        }
    };

    /**
     * Holds the PIN text as it was when completed, so edits made before run do not change the
     * value passed on.
     */
    class PinEnterTask implements Runnable {

        String pin;

        public PinEnterTask(String pin) {
            this.pin = pin;
        }

        @Override
        public void run() {
            pinViewListener.onPinEnter(pin);
        }
    }

    public EditText getEditPin() {
        return editText;
    }

    /**
     * With a zero-length filter no new input is accepted, but existing text is kept; enabling
     * input also clears the current text.
     */
    public void setEditable(boolean editable) {
        if (editable) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinCount)});
            clearPin();
        } else {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(0)});
        }
    }

    public String getPin() {
        return editText.getText().toString();
    }

    public void setPinViewListener(Listener pinViewListener) {
        this.pinViewListener = pinViewListener;
    }

    /**
     * setText goes through the length filter and the watcher, so longer values are cut to pinCount
     * and a full-length value triggers the listener like typed input.
     */
    public void setPin(String pin) {
        editText.setText(pin);
    }


}
