/*
 * Builds the PIN screen on the base locale PIN class. It hands over the switcher, the has-PIN and
 * no-PIN buttons, the PIN entry view and the info text before initActivity runs. Right after setup
 * it requests balance and cards through the shared request manager. It also supplies PigActivity
 * and LoginActivity intents for the base flow and records PIN on and off events in the tracker.
 */
package com.pb.kopilka.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pb.kopilka.R;
import com.pb.kopilka.app.KopilkaTracker;
import com.pb.kopilka.net.KopilkaRequestManager;

import ua.renlalix.nkkwidgets.activity.pin.LocalePinActivity;
import ua.renlalix.nkkwidgets.util.PinView;

public class PinActivity extends LocalePinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        setStartViews((ViewSwitcher) findViewById(R.id.switcher_pin), (Button) findViewById(R.id.has_pin), (Button) findViewById(R.id.no_pin));
        setPinView((PinView) findViewById(R.id.pin_view));
        setInfoView((TextView) findViewById(R.id.pin_info_text));
        initActivity();

        // Both requests are issued during onCreate, whatever the later PIN result.
        KopilkaRequestManager.getInstance().getBalance();
        KopilkaRequestManager.getInstance().getCards();
    }

    @Override
    protected Intent getIntentForActivityBeforePin() {
        return new Intent(this, PigActivity.class);
    }

    @Override
    protected Intent getIntentForActivityAfterPin() {
        return new Intent(this, LoginActivity.class);
    }

    @Override
    protected void onPinON() {
        KopilkaTracker.pinON();
    }

    @Override
    protected void onPinOFF() {
        KopilkaTracker.pinOFF();
    }
}
