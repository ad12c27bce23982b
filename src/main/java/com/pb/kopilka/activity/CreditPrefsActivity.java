/*
 * Lets the user choose between a sum mode and a percent mode, set the amount and save it into the
 * inherited rule. The two mode buttons work as a pair of toggles through their selected state. The
 * first pick reveals the settings panel, and every later switch stores the field's value for the
 * mode being left in savedSumm or savedPercent. A TextWatcher on countInput clamps the value and
 * rewrites the title on every change. Save copies the type and amount into rule, calls updateRule
 * and reports to KopilkaTracker. All listeners are attached before a stored rule is replayed at
 * the end of onCreate, because the replay goes through performClick and the watcher.
 */
package com.pb.kopilka.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pb.kopilka.R;
import com.pb.kopilka.app.KopilkaTracker;

/**
 * Screen for the credit rule: a fixed sum ("amt_in") or a percent ("prc_in") of each incoming
 * credit goes to the piggy bank. Works like the sum and percent modes of DebitPrefsActivity.
 */
public class CreditPrefsActivity extends PrefsActivity {

	/**
	 * At most one of summButton and percentButton is selected. Until one is, less and more set the
	 * same number back, and save returns early.
	 */
	Button summButton;
	Button percentButton;
	Button lessButton;
	Button moreButton;
	Button saveButton;

	/**
	 * Hidden until a mode is first chosen. Its visibility also tells the mode clicks whether
	 * another mode was active before, and so whether the field holds a value worth keeping.
	 */
	View prefsLayout;

	TextView creditLabel;
	TextView titleView;
	TextView commissionWarningText;
	EditText countInput;

	/**
	 * Defaults used until a stored rule or user input replaces them.
	 */
	int savedSumm = 10;
	int savedPercent = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_credit_prefs);

		summButton = (Button) findViewById(R.id.summ);
		percentButton = (Button) findViewById(R.id.percent);
		lessButton = (Button) findViewById(R.id.less);
		moreButton = (Button) findViewById(R.id.more);
		saveButton = (Button) findViewById(R.id.save);

		prefsLayout = findViewById(R.id.prefs_lay);
		prefsLayout.setVisibility(View.GONE);

		creditLabel = (TextView) findViewById(R.id.credit_label);
		commissionWarningText = (TextView) findViewById(R.id.commission_warning_text);
		titleView = (TextView) findViewById(R.id.title);
		countInput = (EditText) findViewById(R.id.count);
		load_prefs = (ImageView) findViewById(R.id.load_prefs);

		// The step is 1 in percent mode and 10 in sum mode; the watcher clamps the result.
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example in sum mode: 40 becomes 50. At 9999 the sum becomes 10009, and the
				// watcher cuts it back to 9999.
				int newAmnt = getInt(countInput.getText().toString());
				if (percentButton.isSelected())
					newAmnt++;
				if (summButton.isSelected())
					newAmnt = newAmnt + 10;
				countInput.setText(String.valueOf(newAmnt));
			}
		});

		lessButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In sum mode 15 becomes 5, which the watcher keeps because it is above 0, while
				// 10 becomes 0, which it replaces with 10. In percent mode 1 becomes 0 and is
				// raised back to 1.
				int newAmnt = getInt(countInput.getText().toString());
				if (percentButton.isSelected())
					newAmnt--;
				if (summButton.isSelected())
					newAmnt = newAmnt - 10;
				countInput.setText(String.valueOf(newAmnt));
			}
		});

		countInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Clamps the value (percent 1..100, sum 10..9999) and updates the title. setText
			// re-enters this watcher once with an in-range value.
			@Override
			public void afterTextChanged(Editable s) {
				// An emptied field stays empty so the user can type a new number. The title keeps
				// its last value, and save catches the empty text.
				if (s.length() == 0)
					return;

				int value = getInt(s.toString());
				// Only a value that had to be clamped is written back. Writing unconditionally
				// would re-enter this watcher on every call without end.
				boolean changed = false;
				if (percentButton.isSelected()) {
					if (value > 100) {
						value = 100;
						changed = true;
					}
					if (value < 1) {
						value = 1;
						changed = true;
					}
					if (changed)
						countInput.setText(String.valueOf(value));
					titleView.setText(String.format(getString(R.string.credit_text_format_prc), value));
				}
				if (summButton.isSelected()) {
					if (value > 9999) {
						value = 9999;
						changed = true;
					}
					// Zero and negative sums become 10, not 1, while 1 to 9 pass unchanged.
					if (value <= 0) {
						value = 10;
						changed = true;
					}
					if (changed)
						countInput.setText(String.valueOf(value));
					titleView.setText(String.format(getString(R.string.credit_text_format_amt), value, mCurrency));
				}
				// Puts the cursor after the last digit, including after a clamped setText has
				// replaced the text.
				countInput.setSelection(countInput.length());
			}
		});

		summButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The warning is refreshed on every click, including a click on the mode that is
				// already selected.
				showCommissionWarning();
				if (!v.isSelected()) {
					v.setSelected(true);
					// A visible prefsLayout means percent mode was active, so its value is kept.
					if (prefsLayout.getVisibility() != View.VISIBLE)
						prefsLayout.setVisibility(View.VISIBLE);
					else
						savedPercent = getInt(countInput.getText().toString());
					percentButton.setSelected(false);

					// percentButton is deselected first because this setText runs the watcher.
					// With both modes selected, the percent branch would also run, clamping a sum
					// such as 500 to 100.
					countInput.setText(String.valueOf(savedSumm));
					creditLabel.setText(String.format(getString(R.string.credit_prefs_summ_text), mCurrency));
				}
			}
		});

		percentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCommissionWarning();
				if (!v.isSelected()) {
					v.setSelected(true);
					if (prefsLayout.getVisibility() != View.VISIBLE)
						prefsLayout.setVisibility(View.VISIBLE);
					else
						savedSumm = getInt(countInput.getText().toString());
					summButton.setSelected(false);

					// Example: leaving sum mode with 250 in the field stores savedSumm = 250 and
					// shows savedPercent, which is 1 until something replaces it.
					countInput.setText(String.valueOf(savedPercent));
					creditLabel.setText(R.string.debit_prefs_percent_text);
				}
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no mode selected, or while an update is in flight, nothing is saved.
				if (isLoading || !(summButton.isSelected() || percentButton.isSelected()))
					return;

				// The watcher skips empty text, so this is the place where an empty amount is
				// caught. The toast names the empty value of the active mode.
				if (countInput.getText().length() == 0 || countInput.getText().toString().equalsIgnoreCase("0")) {
					Toast.makeText(CreditPrefsActivity.this,
							summButton.isSelected() ? R.string.sum_empty : R.string.per_empty,
							Toast.LENGTH_LONG).show();
					return;
				}

				rule.setRoundScl("");
				rule.setRlType(summButton.isSelected() ? "amt_in" : "prc_in");
				// The amount is stored as the field's text, which the watcher has already clamped.
				rule.setRlAmnt(countInput.getText().toString());

				updateRule();
				KopilkaTracker.changeCreditPref(rule.getRlType(), rule.getRlAmnt());
			}
		});

		// The mode's click fills the field with its default, so the stored amount is set after
		// it. The amount may carry a fraction and is truncated, e.g. "15.75" becomes 15.
		if (rule.getRlType() != null
				&& (rule.getRlType().equalsIgnoreCase("amt_in") || rule.getRlType().equalsIgnoreCase("prc_in"))) {
			// A null stored amount makes parseDouble throw NullPointerException, and a non-numeric
			// one makes it throw NumberFormatException; either ends onCreate.
			int amnt = (int) Double.parseDouble(rule.getRlAmnt());
			if (rule.getRlType().equalsIgnoreCase("prc_in")) {
				// performClick runs the mode listener: it shows the panel, fills the field with
				// the default savedPercent and sets the label. savedPercent is overwritten
				// afterwards, so switching modes and back restores the stored value.
				percentButton.performClick();
				savedPercent = amnt;
			} else {
				summButton.performClick();
				savedSumm = amnt;
			}
			// This setText runs the watcher, which clamps the stored value and sets the title. For
			// example, a stored 150 percent is shown as 100.
			countInput.setText(String.valueOf(amnt));
		}
	}

	/**
	 * Shown only when the card has a commission value.
	 */
	private void showCommissionWarning() {
		// getCommissionValue comes from PrefsActivity. A null result hides the warning line.
		String commissionPercentValue = getCommissionValue();
		if (commissionPercentValue != null) {
			commissionWarningText.setText(Html.fromHtml(String.format(
					getString(R.string.commission_warning_format_text), commissionPercentValue)));
			// LinkMovementMethod makes the links in the formatted HTML respond to taps.
			commissionWarningText.setMovementMethod(LinkMovementMethod.getInstance());
			commissionWarningText.setVisibility(View.VISIBLE);
		} else {
			commissionWarningText.setVisibility(View.GONE);
		}
	}
}
