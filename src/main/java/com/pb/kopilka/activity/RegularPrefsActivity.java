/*
 * Edits a monthly "rpay" rule, which holds an amount and a day of the month, using the rule,
 * mCurrency, isLoading, getInt and updateRule inherited from PrefsActivity. onCreate binds the
 * views and fills both fields from an existing rpay rule, or sets day 1. It then attaches watchers
 * that keep the amount within 1..99999 and wrap the day within 1..28, redrawing the title sentence
 * on each edit. Save checks both fields, sets activation to the next occurrence of that day and
 * deactivation twenty years later, then calls updateRule and reports to the tracker. A commission
 * warning appears only when getCommissionValue returns non-null.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RegularPrefsActivity extends PrefsActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regular_prefs);
		lessButton = (Button) findViewById(R.id.less);
		moreButton = (Button) findViewById(R.id.more);
		saveButton = (Button) findViewById(R.id.save);
		titleText = (TextView)findViewById(R.id.title);
		countEdit = (EditText)findViewById(R.id.count);
		((TextView)findViewById(R.id.amt_label)).setText(String.format(getString(R.string.credit_prefs_summ_text), mCurrency));
		amountEdit = (EditText)findViewById(R.id.amt);
		amountEdit.requestFocus();
		load_prefs = (ImageView) findViewById(R.id.load_prefs);
		
		commissionWarningText = (TextView) findViewById(R.id.commission_warning_text);
		
		// insert correct sum and count of day if rule present
		if (rule.getRlType() != null && rule.getRlType().equalsIgnoreCase("rpay")) {
			// The stored amount is a decimal string cut to a whole number, so "150.00" becomes
			// 150.
			int amount = (int)Double.parseDouble(rule.getRlAmnt());
			int count = Integer.parseInt(rule.getDtActv().substring(0, 2));
			amountEdit.setText(String.valueOf(amount));
			// Moves the cursor to the end of the prefilled amount, since this field has focus.
			amountEdit.setSelection(amountEdit.length());
			countEdit.setText(String.valueOf(count));
			titleText.setText(String.format(
					getResources().getString(R.string.regular_text_format), 
					amount, 
					count,
					mCurrency));
		} else {
			// This runs before the watchers are attached, so the title is not redrawn here.
			countEdit.setText("1");
		}
		

		/*увеличить день*/
		this.moreButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {

					// The day watcher wraps the result, so 28 becomes 29 and then 1.
					int count = getInt(countEdit.getText().toString());
					countEdit.setText(String.valueOf(count + 1));

			}
		});
		
		/*уменьшить день*/
		this.lessButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {

					// The day watcher wraps the result, so 1 becomes 0 and then 28.
					int count = getInt(countEdit.getText().toString());
					countEdit.setText(String.valueOf(count - 1));

			}
		});
		
		/*обработчик для суммы*/
		amountEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// A lone leading zero is erased. Clearing fires this watcher again with empty
				// text, so the title shows an amount of 0.
				if (s.length() == 1 && s.charAt(0) == '0') {
					s.clear();
				} else {
					int amount = 0;
					boolean isForReplace = false;
					if (s.length() > 0) {
						amount = Integer.parseInt(s.toString());
						// Out-of-range input is replaced: 123456 becomes 99999, and "00" parses to
						// 0 and becomes 1. Replacing the text fires the watcher again with an
						// in-range value, so it does not loop.
						if (amount > 99999) {
							amount = 99999;
							isForReplace = true;
						}
						if (amount < 1) {
							amount = 1;
							isForReplace = true;
						}
						if (isForReplace) {
							s.clear();
							s.append(String.valueOf(amount));
						}
					}					
					// An empty day is forced to "1" so the parse below cannot fail. That setText
					// also fires the day watcher.
					if (countEdit.getText().length() == 0) countEdit.setText("1");	
					titleText.setText(
							String.format(getResources().getString(R.string.regular_text_format), 
							amount, 
							Integer.parseInt(countEdit.getText().toString()),
							mCurrency));
				}
			}
		});
		
		/*обработчик для дня*/
		countEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text is left alone so the user can delete the day and type a new one.
				if (s.length() != 0) {
					int count = getInt(s.toString());
					boolean isForReplace = false;
					// The day wraps instead of clamping: above 28 gives 1, below 1 gives 28. The
					// cap of 28 keeps the day present in every month.
					if (count > 28) {
						isForReplace = true;
						count = 1;
					}
					if (count < 1) {
						isForReplace = true;
						count = 28;
					}
					if (isForReplace) {
						// The replacement fires this watcher again with the wrapped value, which
						// then needs no change.
						countEdit.setText(String.valueOf(count));
					}
						// An empty amount is shown as 0 in the title.
						int amount = amountEdit.getText().toString().length() == 0 ? 0 : Integer.parseInt(amountEdit.getText().toString());
						titleText.setText(
								String.format(getResources().getString(R.string.regular_text_format), 
								amount, 
								count,
								mCurrency));
					
					// The cursor goes to the end after a replacement.
					countEdit.setSelection(countEdit.length());
				}
			}
		});
		
		
		/*обработчик кнопок продолжить*/
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while isLoading is set.
				if (!isLoading)
					if (amountEdit.getText().length() == 0) {
						Toast.makeText(RegularPrefsActivity.this, R.string.sum_empty, Toast.LENGTH_LONG).show();
					} else if (countEdit.getText().length() == 0
							|| countEdit.getText().toString().equalsIgnoreCase("0")) {
						Toast.makeText(RegularPrefsActivity.this, R.string.day_empty, Toast.LENGTH_LONG).show();
					} else {
					
					rule.setRlType("rpay");
					rule.setRlAmnt(amountEdit.getText().toString());
					int day = Integer.parseInt(countEdit.getText().toString());
					Calendar date = Calendar.getInstance(Locale.getDefault());
					// A day on or before today moves to next month, so activation is always after
					// today. On the 15th, day 15 gives the 15th of next month and day 20 gives the
					// 20th of this month.
					if(day <= date.get(Calendar.DAY_OF_MONTH)) {
			            date.add(Calendar.MONTH, 1);
			        }
					date.set(Calendar.DAY_OF_MONTH, day);
					
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					rule.setDtActv(format.format(date.getTime()));
					// Deactivation falls twenty years after the activation date just written.
					date.add(Calendar.YEAR, 20);
					rule.setDtDeactv(format.format(date.getTime()));
					
					updateRule();
					KopilkaTracker.changeRegularPref(rule.getRlType(), rule.getRlAmnt());
				
				}

			}
		});
		
		// The warning is shown only when a commission value exists, and collapsed otherwise.
		String commissionPercentValue = getCommissionValue();
		if (commissionPercentValue != null) {
			setCommissionWarningVisible(true);
			showCommissionWarning(commissionPercentValue);
		} else {
			setCommissionWarningVisible(false);
		}
	}

	Button lessButton;
	Button moreButton;
	Button saveButton;
	TextView titleText;
	TextView commissionWarningText;
	
	EditText countEdit;
	EditText amountEdit;

	private void showCommissionWarning(String commissionPercentValue) {
		String warningText = String.format(getString(R.string.commission_warning_format_text), commissionPercentValue);
		// The format string is rendered as HTML, and LinkMovementMethod makes any links in it
		// tappable.
		commissionWarningText.setText(Html.fromHtml(warningText));
		commissionWarningText.setMovementMethod(LinkMovementMethod.getInstance());		
	}

	private void setCommissionWarningVisible(boolean isVisible) {
		commissionWarningText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		
	}
}
