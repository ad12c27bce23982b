/*
 * Shows a three-page introduction in a ViewFlipper, advancing one page per tap of a single button
 * and closing the screen when tapped on the last page. Three indicator views mirror the current
 * page through their selected state. The button label switches to the finish text on the third
 * page. The page texts get a font loaded from the assets when it loads.
 */
package com.pb.kopilka.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pb.kopilka.R;

import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;

public class GuideActivity extends BaseMinimizeActivity {
	ViewFlipper flipper;
	Button nextButton;
	View[] stepIndicators;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_guide);

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		nextButton = (Button) findViewById(R.id.button);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap while the last child is shown closes the guide instead of wrapping around
				// to the first page.
				if (flipper.getDisplayedChild() == flipper.getChildCount() - 1)
					finish();
				else {
					flipper.showNext();

					int i = flipper.getDisplayedChild();
					// Selects only the indicator whose index equals the new page; for example,
					// moving to page 1 selects step2 and clears step1 and step3.
					for (int j = 0; j < 3; j++) {
						if (j == i)
							stepIndicators[j].setSelected(true);
						else stepIndicators[j].setSelected(false);
					}

					if (i == 2) {
						nextButton.setText(R.string.finish);
					}
				}
			}
		});

		applyTypeface();

		// The array is filled after the listener is attached, which works because clicks only
		// arrive once the screen is shown. The first indicator starts selected to match the
		// initially displayed page.
		stepIndicators = new View[3];
		stepIndicators[0] = findViewById(R.id.step1);
		stepIndicators[0].setSelected(true);
		stepIndicators[1] = findViewById(R.id.step2);
		stepIndicators[2] = findViewById(R.id.step3);
	}

	private void applyTypeface() {
		Typeface type = Typeface.createFromAsset(getAssets(), "font.ttf");
		if (type != null) {
			((TextView) findViewById(R.id.ch1_tx1)).setTypeface(type);
			((TextView) findViewById(R.id.ch1_tx2)).setTypeface(type);
			((TextView) findViewById(R.id.ch1_tx3)).setTypeface(type);
			((TextView) findViewById(R.id.ch2_tx1)).setTypeface(type);
			((TextView) findViewById(R.id.ch2_tx2)).setTypeface(type);
			((TextView) findViewById(R.id.ch3_tx1)).setTypeface(type);
			((TextView) findViewById(R.id.ch3_tx2)).setTypeface(type);
		}
	}
}
