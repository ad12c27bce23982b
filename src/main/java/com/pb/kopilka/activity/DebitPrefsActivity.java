/*
 * Lets the user choose one of three debit rules: a fixed amount, a percentage, or rounding to 1 or
 * 10 currency units. It writes the choice into the inherited rule and stores it through
 * updateRule. The summ, percent and round buttons act as exclusive tabs through their selected
 * state. Summ and percent share prefsLayout and the single countInput, while round shows
 * roundLayout with the one/ten choice. The value of a mode that is not shown is kept in a saved*
 * field and restored when that tab is chosen again. onCreate wires every listener before replaying
 * the stored rule with performClick, so the replay runs the same handlers as a user tap.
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

public class DebitPrefsActivity extends PrefsActivity {

	Button summButton;
	Button percentButton;
	Button roundButton;
	Button lessButton;
	Button moreButton;
	Button saveButton;
	Button oneButton;
	Button tenButton;

	View prefsLayout;
	View roundLayout;

	TextView creditLabel;
	TextView titleView;
	TextView commissionWarningText;
	EditText countInput;

	/**
	 * Defaults used the first time each mode is shown; savedRoundScale also decides which of
	 * one/ten the round tab preselects.
	 */
	int savedSumm = 10;
	int savedPercent = 1;
	int savedRoundScale = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_debit_prefs);

		summButton = (Button) findViewById(R.id.summ);
		percentButton = (Button) findViewById(R.id.percent);
		lessButton = (Button) findViewById(R.id.less);
		moreButton = (Button) findViewById(R.id.more);
		saveButton = (Button) findViewById(R.id.save);
		roundButton = (Button) findViewById(R.id.round);
		oneButton = (Button) findViewById(R.id.one);
		oneButton.setText(String.format(
				getString(R.string.debit_prefs_round_one), mCurrency));
		tenButton = (Button) findViewById(R.id.ten);
		tenButton.setText(String.format(
				getString(R.string.debit_prefs_round_ten), mCurrency));

		prefsLayout = findViewById(R.id.prefs_lay);
		// Stays hidden until summ or percent is first chosen; their handlers use its visibility to
		// tell a first selection from a switch.
		prefsLayout.setVisibility(View.GONE);
		roundLayout = findViewById(R.id.round_lay);

		creditLabel = (TextView) findViewById(R.id.credit_label);
		commissionWarningText = (TextView) findViewById(R.id.commission_warning_text);
		titleView = (TextView) findViewById(R.id.title);
		countInput = (EditText) findViewById(R.id.count);		
		load_prefs=(ImageView) findViewById(R.id.load_prefs);

		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Steps by 1 in percent mode and by 10 in amount mode; with round selected the
				// value is written back unchanged. Clamping is left to the text watcher, e.g. 9995
				// + 10 gives 10005, which the watcher cuts to 9999.
				int newAmnt = getInt(countInput.getText().toString());

				if (percentButton.isSelected()) {
					newAmnt++;
				}

				if (summButton.isSelected()) {
					newAmnt = newAmnt + 10;
				}

				countInput.setText(String.valueOf(newAmnt));
			}
		});

		lessButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of the plus button, also clamped by the watcher: percent 1 - 1 = 0
				// becomes 1, and amount 5 - 10 = -5 becomes 10.
				int newAmnt = getInt(countInput.getText().toString());

				if (percentButton.isSelected()) {
					newAmnt--;
				}

				if (summButton.isSelected()) {
					newAmnt = newAmnt - 10;
				}

				countInput.setText(String.valueOf(newAmnt));

			}
		});
		
		countInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// Clamps the entered value to the allowed range and updates the title
			@Override
			public void afterTextChanged(Editable s) {
				// setText with a clamped value re-enters this watcher; the second pass finds the
				// value in range, leaves changed false, and so stops there.
				boolean changed = false;
				
				// An empty field is left alone so the user can clear it while typing; the save
				// handler rejects it instead.
				if (s.length() == 0)
					return;
				
				String txt = s.toString();
				
				int value = getInt(txt);
				if (percentButton.isSelected()){
					if (value > 100) {
						value = 100;
						changed = true;
					}
					if (value < 1)  {
						value = 1;
						changed = true;
					}
					if (changed)
						countInput.setText(String.valueOf(value));
					titleView.setText(String.format(getResources().getString(R.string.debit_text_format_prc),value));
					
				}
				if (summButton.isSelected()) {
					if (value > 9999){
						value = 9999;
						changed = true;
					}
					// A non-positive amount resets to the default 10, not to the lower bound.
					if (value <= 0){
						value = 10;
						changed = true;
					}
					if (changed)
						countInput.setText(String.valueOf(value));
					titleView.setText(String.format(getResources().getString(R.string.debit_text_format_amt),value,mCurrency));
				}
				
				// Moves the cursor to the end after a programmatic setText, so typing continues
				// after the last digit.
				countInput.setSelection(countInput.length());
				
			}
		});

		summButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The warning depends only on getCommissionValue, so it is refreshed on every tap,
				// even when this tab is already selected.
				String commissionPercentValue = getCommissionValue();
				if (commissionPercentValue != null) {
					setCommissionWarningVisible(true);
					showCommissionWarning(commissionPercentValue);
				} else {
					setCommissionWarningVisible(false);
				}
					
				
				if (!v.isSelected()) {
					
					v.setSelected(true);
					percentButton.setSelected(false);
					roundButton.setSelected(false);

					// Leaving round mode: remember the chosen scale so the round tab can reselect
					// it later.
					if (roundLayout.getVisibility() == View.VISIBLE) {

						if (oneButton.isSelected())
							savedRoundScale = 1;
						else if (tenButton.isSelected())
							savedRoundScale = 10;

						roundLayout.setVisibility(View.GONE);
					}

					// On the first mode selection there is no outgoing value. Otherwise
					// prefsLayout being visible means percent was active (round hides it), so the
					// field's percent is saved before being replaced.
					if (prefsLayout.getVisibility() != View.VISIBLE) {
						prefsLayout.setVisibility(View.VISIBLE);
					} else {
						savedPercent = getInt(countInput.getText().toString());
					}

					countInput.setText(String.valueOf(savedSumm));
					creditLabel.setText(String.format(
							getString(R.string.credit_prefs_summ_text),
							mCurrency));
				}

			}
		});

		percentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				String commissionPercentValue = getCommissionValue();
				if (commissionPercentValue != null) {
					setCommissionWarningVisible(true);
					showCommissionWarning(commissionPercentValue);
				} else {
					setCommissionWarningVisible(false);
				}
				
				
				if (!v.isSelected()) {
					
					v.setSelected(true);
					summButton.setSelected(false);
					roundButton.setSelected(false);

					if (roundLayout.getVisibility() == View.VISIBLE) {

						if (oneButton.isSelected())
							savedRoundScale = 1;
						else if (tenButton.isSelected())
							savedRoundScale = 10;

						roundLayout.setVisibility(View.GONE);
					}

					if (prefsLayout.getVisibility() != View.VISIBLE) {
						prefsLayout.setVisibility(View.VISIBLE);
					} else {
						// Same as the summ handler: the field holds the outgoing amount here.
						savedSumm = getInt(countInput.getText().toString());
					}

					countInput.setText(String.valueOf(savedPercent));
					creditLabel.setText(R.string.debit_prefs_percent_text);
				}

			}
		});

		roundButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Rounding shows no commission warning, so it is hidden on every tap of this tab.
				setCommissionWarningVisible(false);

				if (!v.isSelected()) {

					// Both modes share countInput, so its value is saved before the field is
					// hidden.
					if (summButton.isSelected())
						savedSumm = getInt(countInput.getText().toString());
					if (percentButton.isSelected())
						savedPercent = getInt(countInput.getText().toString());

					v.setSelected(true);
					summButton.setSelected(false);
					percentButton.setSelected(false);

					if (prefsLayout.getVisibility() == View.VISIBLE) {
						prefsLayout.setVisibility(View.GONE);
					}

					if (roundLayout.getVisibility() != View.VISIBLE) {
						roundLayout.setVisibility(View.VISIBLE);
					}

					// A scale button that is already selected ignores the click and does not
					// update the title, so the title is also set explicitly below.
					if (savedRoundScale == 1)
						oneButton.performClick();
					else if (savedRoundScale == 10)
						tenButton.performClick();

					titleView.setText(formatRoundText(savedRoundScale));
				}

			}
		});

		oneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (!v.isSelected()) {

					v.setSelected(true);
					tenButton.setSelected(false);

					titleView.setText(formatRoundText(1));
				}

			}
		});

		tenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (!v.isSelected()) {

					v.setSelected(true);
					oneButton.setSelected(false);

					titleView.setText(formatRoundText(10));
				}

			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// While the inherited isLoading flag is set, save taps are ignored.
				if (isLoading)
					return;

				// Round mode needs no typed value; the other modes refuse an empty field or a
				// literal "0" with a toast and store nothing.
				if (!roundButton.isSelected()
						&& (countInput.getText().length() == 0 || countInput
								.getText().toString().equalsIgnoreCase("0"))) {

					if (summButton.isSelected())
						Toast.makeText(DebitPrefsActivity.this,
								R.string.sum_empty, Toast.LENGTH_LONG).show();

					if (percentButton.isSelected())
						Toast.makeText(DebitPrefsActivity.this,
								R.string.per_empty, Toast.LENGTH_LONG).show();
				} else {

					// Cleared first so an amount or percent rule does not keep a scale left over
					// from an earlier round rule.
					rule.setRoundScl("");

					if (summButton.isSelected()) {
						rule.setRlType("amt_out");
						rule.setRlAmnt(countInput.getText().toString());
					} else if (percentButton.isSelected()) {
						rule.setRlType("prc_out");
						rule.setRlAmnt(countInput.getText().toString());
					} else if (roundButton.isSelected()) {
						// A round rule stores amount "0" and puts the chosen scale in the scale
						// field as text.
						rule.setRlType("round");
						if (oneButton.isSelected()) {
							rule.setRlAmnt("0");
							rule.setRoundScl("1");
						} else if (tenButton.isSelected()) {
							rule.setRlAmnt("0");
							rule.setRoundScl("10");
						}
					} else {
						// No mode is selected, so there is nothing to store.
						return;
					}

					updateRule();
					// The tracked value is the scale for round rules and the amount otherwise,
					// e.g. round with ten reports ("round", "10").
					KopilkaTracker.changeDebitPref(rule.getRlType(), rule.getRlType().equalsIgnoreCase("round")?rule.getRoundScl():rule.getRlAmnt());
				}

			}
		});

		
		// Replays the stored rule through the listeners set up above.
		if (rule.getRlType() != null) {
			if (rule.getRlType().equalsIgnoreCase("prc_out")
					|| rule.getRlType().equalsIgnoreCase("amt_out")) {

				// The stored amount may carry a fraction, e.g. "15.0" or "2.5"; parsing as double
				// and casting truncates toward zero, giving 15 and 2.
				int amnt = (int) Double.parseDouble(rule.getRlAmnt());

				if (rule.getRlType().equalsIgnoreCase("prc_out")) {
					// The click shows prefsLayout and fills the field with the default, so the
					// stored value is assigned afterwards and then written into the field below.
					percentButton.performClick();
					savedPercent = amnt;
				}

				if (rule.getRlType().equalsIgnoreCase("amt_out")) {
					summButton.performClick();
					savedSumm = amnt;
				}

				countInput.setText(String.valueOf(amnt));

			}

			if (rule.getRlType().equalsIgnoreCase("round")) {
				// The round handler already clicks the button for the default scale of 10; a
				// stored scale of 1 then switches to the one button.
				roundButton.performClick();

				int scl = (int) Double.parseDouble(rule.getRoundScl());

				if (scl == 1) {
					oneButton.performClick();
					savedRoundScale = 1;
				} else if (scl == 10) {
					tenButton.performClick();
					savedRoundScale = 10;
				}
			}
		}
	}

	/**
	 * Fills the round title format with the scale and the currency, e.g. scale 10 for "to 10"
	 * rounding.
	 */
	private String formatRoundText(int roundScale) {
		return String.format(
				getResources().getString(R.string.debit_text_format_round),
				roundScale, mCurrency);
	}

	private void showCommissionWarning(String commissionPercentValue) {
		String cmnsWarnFormatText = String.format(
				getString(R.string.commission_warning_format_text),
				commissionPercentValue);
		// The format text is parsed as HTML, and LinkMovementMethod lets any links in it respond
		// to taps.
		commissionWarningText.setText(Html.fromHtml(cmnsWarnFormatText));
		commissionWarningText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setCommissionWarningVisible(boolean show) {
		commissionWarningText.setVisibility(show ? View.VISIBLE : View.GONE);
	}

}
