/*
 * Edits a "balround" rule whose rounding scale is 10 or 100. The two scale buttons act as a radio
 * pair through their selected state and rewrite the title. Save acts only when not loading and one
 * scale is selected: it sets the rule type, amount "0" and the scale, then calls updateRule and
 * notifies the tracker. An existing rule is restored last through performClick, so the listeners
 * are already attached and also update the title.
 */
package com.pb.kopilka.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pb.kopilka.R;
import com.pb.kopilka.app.KopilkaTracker;

public class RoundPrefsActivity extends PrefsActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_round_prefs);
		saveButton = (Button) findViewById(R.id.save);
		tenButton = (Button) findViewById(R.id.ten);
		tenButton.setText(String.format(getString(R.string.debit_prefs_round_ten), mCurrency));
		hundredButton = (Button) findViewById(R.id.hundred);
		hundredButton.setText(String.format(getString(R.string.debit_prefs_round_hundred), mCurrency));
		roundLayout = (LinearLayout) findViewById(R.id.round_lay);
		titleText = (TextView)findViewById(R.id.title);
		load_prefs = (ImageView) findViewById(R.id.load_prefs);

		/*Обработчик для кнопки Включить 10грн*/
		this.tenButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Tapping the button that is already selected does nothing. Otherwise it takes the
				// selection from the other button.
				if (!v.isSelected()) {
					v.setSelected(true);
					hundredButton.setSelected(false);
					titleText.setText(
							String.format(getResources().getString(R.string.round_text_format), 
							10,
							mCurrency));
				}
			}
		});
		
		/*Обработчик для кнопки Включить 100грн*/
		this.hundredButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					v.setSelected(true);
					tenButton.setSelected(false);
					titleText.setText(
							String.format(getResources().getString(R.string.round_text_format), 
							100,
							mCurrency));
				}
			}
		});
		
		/*обработчик кнопок продолжить*/
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is saved until one scale is chosen.
				if (!isLoading && (tenButton.isSelected() || hundredButton.isSelected())) {
					rule.setRlType("balround");
					
					if (tenButton.isSelected()) {
						rule.setRlAmnt("0");
						rule.setRoundScl("10");
					} else {
						rule.setRlAmnt("0");
						rule.setRoundScl("100");
					}
					
					updateRule();
					KopilkaTracker.changeRoundPref(rule.getRlType(), rule.getRoundScl());
				}
			}
		});
		
		// select the saved rounding scale if rule present
		if (rule.getRlType() != null && rule.getRlType().equalsIgnoreCase("balround")) {
			// The scale is stored as a decimal string, so "10.0" becomes 10. Any other value
			// selects neither button.
			int scale = (int)Double.parseDouble(rule.getRoundScl());
			if (scale == 10) tenButton.performClick();
			if (scale == 100) hundredButton.performClick();
		}
		
	}
	

	Button saveButton;
	Button tenButton;
	Button hundredButton;
	LinearLayout roundLayout;
	TextView titleText;
}
