/*
 * Implements the PIN checks as requests through the PinRequestManager singleton, which this
 * activity joins as listener in onCreate and leaves in onDestroy. Each callback hands its outcome
 * to the matching set...OK or set...Err method of BasePinActivity, then calls stopLoading.
 * startLoading and stopLoading bracket each request, disabling input and using isLoading to drop
 * repeat submissions. Subclasses supply the three URLs and the loading hooks.
 */
package ua.renlalix.nkkwidgets.activity.pin;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.util.FinishReceiver;

public abstract class HttpPinActivity extends BasePinActivity implements PinRequestManager.PinRequests {
	
	FinishReceiver	finishReceiver;
	/**
	 * The info text from before the loading message, carried through recreation in the Bundle.
	 */
	String			infoText;
	
	private void startLoading() {
		isLoading = true;
		onStartLoading();
		editablePin(false);
		// A plain unlock keeps its text while loading.
		if (mState != PinState.No) {
			infoText = info.getText().toString();
			info.setText(R.string.pin_loading);
		}
	}
	
	private void stopLoading() {
		isLoading = false;
		onStopLoading();
		editablePin(true);
		// Input is cleared so the next attempt starts empty.
		clearPin();
	}
	
	private boolean checkOnline() {
		boolean result = true;
		if (!isOnline(false)) {
			showErrorMessageOnTop(R.string.err_no_internet);
			clearPin();
			result = false;
		}
		return result;
	}

	@Override
	protected void changePin(String oldPin, String newPin) {
		if (checkOnline()) {
			// when switching the PIN off, the request is sent without the loading state
			if (mState != PinState.Off) {
				if (isLoading) {
					return;
				}
				startLoading();
			}
			// For Off this runs while the verify request's loading state is still on, which is why
			// the guard above is skipped.
			PinRequestManager.getInstance().changePin(oldPin, newPin, getChangePinUrl());
		}
	}

	public abstract String getChangePinUrl();

	public abstract String getNewPinUrl();

	public abstract String getVerifyPinUrl();

	@Override
	protected void initActivity() {
		super.initActivity();
		// Re-applies the loading look when a rebuilt screen still has a request pending.
		if (isLoading) {
			startLoading();
		}
	}

	@Override
	public void onChangePin() {
		setChangePinOK();
		stopLoading();
	}

	@Override
	public void onChangePinErr(Err err) {
		setChangePinErr();
		stopLoading();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishReceiver = new FinishReceiver(this);
		// Registered locally, so only the app's own broadcast reaches it; onDestroy unregisters this
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(getPackageName() + ".ACTION_FINISH"));
		PinRequestManager.getInstance().addListener(this);
		if (savedInstanceState != null) {
			infoText = savedInstanceState.getString("infoText");
		}
	}

	@Override
	protected void onDestroy() {
		PinRequestManager.getInstance().removeListener();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	@Override
	public void onHttpErr() {
		showErrorMessageOnTop(R.string.err_http_request);
		stopLoading();
		initActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("infoText", infoText);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSavePin() {
		setConfirmPinOK();
		stopLoading();
	}

	@Override
	public void onSavePinErr(Err err) {
		setNewPinErr();
		stopLoading();
	}
	
	public abstract void onStartLoading();
	
	public abstract void onStopLoading();
	
	@Override
	public void onVerifyPin() {
		setEnterPinOK();
		// Off keeps loading on, since setEnterPinOK has just sent the change request; onChangePin
		// or onChangePinErr stops it.
		if (mState != PinState.Off) {
			stopLoading();
		}
	}

	@Override
	public void onVerifyPinErr(Err err) {
		setEnterPinErr();
		stopLoading();
	}

	@Override
	protected void saveNewPin(String pin) {
		// When offline or with a request pending the PIN is dropped; checkOnline has already shown
		// the error and cleared the input.
		if (checkOnline() && !isLoading) {
			startLoading();
			PinRequestManager.getInstance().saveNewPin(pin, getNewPinUrl());
		}
	}

	@Override
	protected void verifyPin(String pin) {
		if (checkOnline() && !isLoading) {
			startLoading();
			PinRequestManager.getInstance().verifyPin(pin, getVerifyPinUrl());
		}
	}
}
