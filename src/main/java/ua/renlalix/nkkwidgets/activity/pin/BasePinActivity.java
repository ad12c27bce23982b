/*
 * Drives a PIN screen through three steps held in mType: Create takes a new PIN, Confirm requires
 * the same PIN again, and Enter checks a stored one. onPinEnter, the PinView.Listener callback,
 * dispatches on mType and on mState, the flow chosen by pinOn, pinOff or pinChange. Subclasses do
 * the checks in verifyPin, saveNewPin and changePin and answer through the final set...OK and
 * set...Err methods. Those methods update flags in the PIN preferences and then finish, rebuild
 * the screen or log out. setPinView and setInfoView must run before onStart, since initActivity
 * uses both views.
 */
package ua.renlalix.nkkwidgets.activity.pin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.activity.BaseActivity;
import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;
import ua.renlalix.nkkwidgets.receiver.NoSessionReceiver;
import ua.renlalix.nkkwidgets.util.EditTextKeyBack;
import ua.renlalix.nkkwidgets.util.MinimizeListener;
import ua.renlalix.nkkwidgets.util.PinView;

public abstract class BasePinActivity extends BaseActivity implements PinView.Listener {
	
	/**
	 * Flow the screen was opened for: No is a plain unlock, while On, Off and Change come from
	 * pinOn, pinOff and pinChange. Ordinals travel in intents and the saved Bundle, so reordering
	 * the constants changes the meaning of stored values.
	 */
	protected enum PinState {
		No, On, Off, Change
	}
	
	/**
	 * Current step; its ordinal is saved under "type", so the constant order matters here as well.
	 */
	protected enum PinType {
		Create, Confirm, Enter
	}
	
	/**
	 * Static, so setMaxPinError changes it for every instance. With 4, the third failed entry
	 * shows the alarm text and the fourth logs out.
	 */
	private static int		maxPinError		= 4;
	/**
	 * Used as the old or new PIN in changePin for Off and On: the Off flow changes the entered PIN
	 * to this value and sets PIN_DEF, and a later On flow with PIN_DEF set changes from this value
	 * to the confirmed PIN.
	 */
	private static String	defaultPin		= "0000";
	/**
	 * Intent extra key carrying a PinState ordinal; a missing extra reads as 0, which is
	 * PinState.No.
	 */
	protected static String	PIN_STATE		= "PIN_STATE";

	protected int apiVersion				= Build.VERSION.SDK_INT;
	protected PinType mType					= PinType.Enter;
	protected PinState mState				= PinState.No;
	/**
	 * Failed-entry count, loaded from PIN_ERRORS in onCreate and written back on each change, so
	 * it persists across restarts of the activity and the app.
	 */
	private int pinErrors;
	/**
	 * PIN typed in the Create step, compared against the Confirm entry.
	 */
	private String createdPin				= "";
	/**
	 * PIN typed at the Enter step in the Change and Off flows, later passed to changePin as the
	 * old PIN.
	 */
	private String oldPin					= "";
	/**
	 * PinView text restored from the saved Bundle; setPinView pushes it back into the view.
	 */
	private String pinValue					= "";
	protected boolean isLoading				= false;
	boolean checkedFlag						= true;
	/**
	 * True when the intent asks for it or after resetPinState. Back then sends the task to the
	 * background, and a successful plain unlock finishes without starting the before-pin activity.
	 */
	protected boolean isMinimizeIntent		= false;
	/**
	 * Set when the user leaves on purpose, through back or the off button, so that onDestroy
	 * leaves the soft input settings alone.
	 */
	boolean isExiting						= false;
	/**
	 * True between onStop and onStart. Result handlers check it to choose between finishing and
	 * falling back to a plain unlock through resetPinState, and startActivityBeforePin passes it
	 * on as IS_STOP.
	 */
	boolean isStopped						= false;
	/**
	 * Used only on API levels up to GINGERBREAD_MR1, where the keyboard is toggled by hand; it
	 * guards each manual toggle so that it runs only when the keyboard is in the opposite state.
	 */
	boolean isKeyboardShown					= false;
	private PinView pinView;
	TextView info;
	
	protected abstract void changePin(String oldPin, String newPin);

	protected final TextView getInfo() {
		return info;
	}

	protected final int getMaxPinError() {
		return maxPinError;
	}

	/**
	 * Persisted count; 0 when it has never been written.
	 */
	protected final int getPinErrors() {
		return getPreferences(this).getInt("PIN_ERRORS", 0);
	}

	protected abstract Intent getIntentForActivityAfterPin();

	protected abstract Intent getIntentForActivityBeforePin();

	protected final PinType getPinType() {
		return mType;
	}

	/**
	 * PIN_FLAG defaults to false, so a fresh install starts in the Create step.
	 */
	protected final boolean hasPin() {
		return getPreferences(this).getBoolean("PIN_FLAG", false);
	}

	/**
	 * Applies the text for mType, then clears the PinView and calls the onChangePinType hook; each
	 * step change goes through here.
	 */
	protected void initActivity() {
		switch (mType) {
		case Create:
			onPinInitCreate();
			break;
		case Confirm:
			onPinInitConfirm();
			break;
		case Enter:
			onPinInitEnter();
			break;
		}
		pinView.clearPin();
		onChangePinType(mType);
	}

	protected final boolean isDefPin() {
		return getPreferences(this).getBoolean("PIN_DEF", false);
	}

	/**
	 * Defaults to true until saveFirstStart(false) runs from the start button, the off button or a
	 * confirmed PIN.
	 */
	protected final boolean isFirstStart() {
		return getPreferences(this).getBoolean("PIN_FIRST", true);
	}

	/**
	 * Reached after maxPinError failed entries or through the link in the error text; PIN_ERRORS
	 * is not reset here.
	 */
	protected void logOut() {
		NoSessionReceiver.sendNoSessionReceive(this);
		finish();
	}

	@Override
	public void onBackPressed() {
		// moveTaskToBack leaves this activity on the stack rather than finishing it.
		if (isMinimizeIntent) {
			moveTaskToBack(true);
		} else {
			isExiting = true;
			super.onBackPressed();
		}
	}

	protected void onChangePinType(PinType type) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mActionBar != null) {
			mActionBar.setTitle(getString(R.string.pin));
		}
		// Loaded before initActivity can run, because onPinInitEnter picks its text from this
		// count.
		pinErrors = getPinErrors();
		// On a fresh start the flow comes from the intent and the step from the stored PIN flag;
		// on recreation every value comes from the keys written by onSaveInstanceState.
		if (savedInstanceState == null) {
			isMinimizeIntent = getIntent().getBooleanExtra(MinimizeListener.IS_MINIMIZE, false);
			// An ordinal outside 0..3 makes values()[...] throw ArrayIndexOutOfBoundsException.
			mState = PinState.values()[getIntent().getIntExtra(PIN_STATE, 0)];
			if (hasPin()) {
				mType = PinType.Enter;
			} else {
				mType = PinType.Create;
			}
		} else {
			mType		= PinType.values()[savedInstanceState.getInt("type")];
			mState		= PinState.values()[savedInstanceState.getInt("state")];
			createdPin	= savedInstanceState.getString("pinVerify");
			oldPin		= savedInstanceState.getString("pinOld");
			pinValue	= savedInstanceState.getString("pinValue");
			isMinimizeIntent = savedInstanceState.getBoolean("isMinimize", false);
			isKeyboardShown = savedInstanceState.getBoolean("isShowKeyboard", false);
			isLoading		= savedInstanceState.getBoolean("isLoading", false);
			isStopped		= savedInstanceState.getBoolean("isStop", false);
		}
	}

	@Override
	protected void onDestroy() {
		// Runs only when the user is not leaving on purpose: newer API levels change the window's
		// soft input mode, and older ones need a manual toggle.
		if (!isExiting) {
			if (apiVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
				 | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			} else {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(
				 InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
			}
			
		}
		super.onDestroy();
	}
	
	protected void onPinConfirm() {
	}

	protected void onPinConfirmError() {
		showErrorMessageOnTop(R.string.err_invalid_confirm_pin);
	}
    protected void onPinEnter() {
    }

    protected void onPinEnterError(int errorCount) {
		showErrorMessageOnTop(R.string.err_invalid_pin);
	}

	protected void onPinEnterErrorAlarm() {
		showErrorMessageOnTop(R.string.err_invalid_pin_alarm);
	}

	protected void onPinInitConfirm() {
		getInfo().setText(R.string.pin_password_confirm);
	}

	protected void onPinInitCreate() {
		getInfo().setText(R.string.pin_password_info);
	}

	protected void onPinInitEnter() {
		// A plain unlock shows a two-part text after earlier failures; the On, Off and Change
		// flows show the change prompt.
		if (mState == PinState.No) {
			if (pinErrors == 0) {
				getInfo().setText(R.string.pin_password);
			} else {
				// The resource must hold a '|' separator: the part before it is plain text and the
				// part after it becomes a link. Without one, words[1] throws.
				String[] words = getResources().getString(R.string.pin_password_has_err).split("\\|");
				getInfo().setText(words[0]);
				SpannableString changePassword = new SpannableString(words[1]);
				// Tapping the link clears the PIN and logs out; taps reach it only because
				// setInfoView installed LinkMovementMethod.
				changePassword.setSpan(new ClickableSpan() {
					
					@Override
					public void onClick(View widget) {
						pinView.clearPin();
						logOut();
					}
					
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
					}
				}, 0, changePassword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				getInfo().append(changePassword);
			}
		} else {
			getInfo().setText(R.string.pin_password_change);
		}
	}

	protected void onPinOFF() {
	}

	protected void onPinON() {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Ordinals are stored, so these keys pair with the values()[...] lookups in onCreate.
		outState.putInt				("type",		mType.ordinal());
		outState.putInt				("state",		mState.ordinal());
		outState.putString			("pinVerify",	createdPin);
		outState.putString			("pinOld",		oldPin);
		// The live PinView text is saved, not pinValue, so a half-typed PIN is restored after
		// recreation.
		outState.putString			("pinValue",	pinView.getPin());
		outState.putBoolean			("isMinimize",	isMinimizeIntent);
		outState.putBoolean			("isShowKeyboard", isKeyboardShown);
		outState.putBoolean			("isLoading",	isLoading);
		outState.putBoolean			("isStop",		isStopped);
	}

	@Override
	public void onPinEnter(String pin) {
		switch (mType) {
		case Create:
			createdPin = pin;
			mType = PinType.Confirm;
			initActivity();
			break;
		case Confirm:
			// The match ignores case; on a mismatch setConfirmPinErr sends the user back to
			// Create.
			if (createdPin.equalsIgnoreCase(pin)) {
				if (mState == PinState.Change) {
					this.changePin(oldPin, pin);
				} else if (mState == PinState.On && isDefPin()) {
					this.changePin(defaultPin, pin);
				} else {
					saveNewPin(createdPin);
				}

			} else {
				setConfirmPinErr();
			}
			break;
		case Enter:
			// Change and Off first verify the current PIN and keep it as oldPin for the later
			// changePin call; a plain unlock only verifies.
			if (mState == PinState.Change || mState == PinState.Off) {
				oldPin = pin;
			}
			verifyPin(pin);
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		isOnline(true);
		// Unless one of the inherited flags is set, a screen started in On, Off or Change with no
		// request pending is dropped: On finishes, and Off and Change fall back to a plain unlock.
		// Otherwise the screen is built for the current step.
		if (!isFirstStart && !isChangingConfigurations) {
			if (!isLoading && mState != PinState.No) {
				if (mState == PinState.On) {
					finish();
				} else {
					resetPinState();
				}
			}
		} else {
			initActivity();
		}
		// On first start the keyboard stays hidden until the start button is pressed.
		if (!isFirstStart()) {
			requestPinFocus();
		} else {
			hideKeyboard();
		}
		isStopped = false;
	}
	
	/**
	 * Turns an interrupted On, Off or Change screen into a plain unlock: the step follows the
	 * stored PIN flag, and minimize mode is forced so that success just finishes. The screen is
	 * rebuilt even when the state is already No.
	 */
	private void resetPinState() {
		if (mState != PinState.No) {
			mState = PinState.No;
			if (hasPin()) {
				mType = PinType.Enter;
			} else {
				mType = PinType.Create;
			}
			isMinimizeIntent = true;
		}
		initActivity();
	};

	@Override
	protected void onStop() {
		super.onStop();
		isStopped = true;
		// Newer API levels rely on the window's soft input mode; older ones hide the keyboard by
		// hand here.
		if (apiVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			hideKeyboard();
		}
	}
	
	/**
	 * Newer API levels request focus 200 ms later. Older ones force the keyboard open after 300
	 * ms, at most once until hideKeyboard or the keyboard-down listener clears isKeyboardShown.
	 */
	private void requestPinFocus() {
		if (apiVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					pinView.getEditPin().requestFocus();	
				}
			}, 200);
		} else {
			if (!isKeyboardShown) {
				isKeyboardShown = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(pinView.getEditPin().getWindowToken(), 
								InputMethodManager.SHOW_FORCED, 0);
						pinView.getEditPin().requestFocus();	
					}
				}, 300);
			}
		}
	}
	
	/**
	 * Returns the stored flags to no PIN, first start and no default PIN, and unregisters the PIN
	 * activity; PIN_ERRORS and USE_PIN keep their values.
	 */
	public static void cleanPinFlags(Context context) {
		getPreferences(context).edit().putBoolean("PIN_FLAG", false).commit();
		getPreferences(context).edit().putBoolean("PIN_FIRST", true).commit();
		getPreferences(context).edit().putBoolean("PIN_DEF", false).commit();
		MinimizeListener.setPinActivity(context, null);
	}
	
	private void hideKeyboard() {
		if (apiVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			// Older API levels toggle the keyboard only while isKeyboardShown says it is open.
			if (isKeyboardShown) {
				isKeyboardShown = false;
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}
	}
	
	/**
	 * Records the concrete subclass with MinimizeListener; the paths that turn the PIN off record
	 * null instead.
	 */
	private void registerAsPinActivity() {
		MinimizeListener.setPinActivity(this, this.getClass());
	}

	protected abstract void saveNewPin(String pin);

	private void startActivityBeforePin() {
		Intent intentForActivityBeforePin = getIntentForActivityBeforePin();
		// Tells the next activity whether this screen had been stopped.
		intentForActivityBeforePin.putExtra(MinimizeListener.IS_STOP, isStopped);
		startActivity(intentForActivityBeforePin);
	}

	protected final void savePinErrors(int pinError) {
		getPreferences(this).edit().putInt("PIN_ERRORS", pinError).commit();
	}

	/**
	 * Every key used here lives in this one private preferences file, so the static helpers and
	 * all instances share it.
	 */
	protected static SharedPreferences getPreferences(Context c) {
		return c.getSharedPreferences("PIN", Context.MODE_PRIVATE);
	}
	
	/**
	 * Each of the three launchers resets the caller's minimize tracking and starts clazz with a
	 * PinState ordinal; the new screen picks Enter or Create from the stored PIN flag.
	 */
	public static void pinChange(BaseMinimizeActivity currentActivity, Class<? extends BasePinActivity> clazz) {
		currentActivity.getMinimize().resetMinimize();
		Intent intent = new Intent(currentActivity, clazz);
		intent.putExtra(PIN_STATE, PinState.Change.ordinal());
		currentActivity.startActivity(intent);
	}
	
	public static void pinOff(BaseMinimizeActivity currentActivity, Class<? extends BasePinActivity> clazz) {
		currentActivity.getMinimize().resetMinimize();
		Intent intent = new Intent(currentActivity, clazz);
		intent.putExtra(PIN_STATE, PinState.Off.ordinal());
		currentActivity.startActivity(intent);
	}
	
	public static void pinOn(BaseMinimizeActivity currentActivity, Class<? extends BasePinActivity> clazz) {
		currentActivity.getMinimize().resetMinimize();
		Intent intent = new Intent(currentActivity, clazz);
		intent.putExtra(PIN_STATE, PinState.On.ordinal());
		currentActivity.startActivity(intent);
	}

	public static void saveDefPinFlag(Context context, boolean b) {
		getPreferences(context).edit().putBoolean("PIN_DEF", b).commit();
	}

	public static void saveFirstStart(Context context, boolean b) {
		getPreferences(context).edit().putBoolean("PIN_FIRST", b).commit();
	}

	public static void saveHasPinFlag(Context context, boolean b) {
		getPreferences(context).edit().putBoolean("PIN_FLAG", b).commit();
	}

	public static void saveUsePin(Context context, boolean b) {
		getPreferences(context).edit().putBoolean("USE_PIN", b).commit();
	}

	public static boolean usePin(Context context) {
		// Defaults to true, so the PIN counts as in use until saveUsePin(false) runs.
		return getPreferences(context).getBoolean("USE_PIN", true);
	}

	/**
	 * A visible screen closes after the message; a stopped one falls back to a plain unlock.
	 */
	protected final void setChangePinErr() {
		showErrorMessageOnTop(R.string.pin_password_change_err);
		if (!isStopped) {
			finish();
		} else {
			resetPinState();
		}
	}

	/**
	 * The failure count is reset first, and in state No that is all. Off sets PIN_DEF with no PIN
	 * and always finishes, while On clears PIN_DEF, marks the PIN as set and registers this class.
	 */
	protected final void setChangePinOK() {
		pinErrors = 0;
		savePinErrors(pinErrors);
		if (mState == PinState.Change) {
			showErrorMessageOnTop(R.string.pin_password_change_complite);
			if (!isStopped) {
				finish();
			} else {
				resetPinState();
			}
		} else if (mState == PinState.Off) {
			onPinOFF();
			saveDefPinFlag(this, true);
			saveHasPinFlag(this, false);
			saveUsePin(this, false);
			MinimizeListener.setPinActivity(this, null);
			finish();
		} else if (mState == PinState.On) {
			onPinON();
			saveDefPinFlag(this, false);
			saveHasPinFlag(this, true);
			saveUsePin(this, true);
			registerAsPinActivity();
			if (!isStopped) {
				finish();
			} else {
				resetPinState();
			}
		}
	}

	/**
	 * The next Create entry overwrites createdPin, so the user types both entries again.
	 */
	protected final void setConfirmPinErr() {
		mType = PinType.Create;
		initActivity();
		onPinConfirmError();
	}

	/**
	 * Marks the PIN as set and in use and ends first start. Only the plain unlock flow opens the
	 * before-pin activity; the other flows just finish.
	 */
	protected final void setConfirmPinOK() {
		pinErrors = 0;
		savePinErrors(pinErrors);
		saveHasPinFlag(this, true);
		saveFirstStart(this, false);
		saveUsePin(this, true);
		onPinConfirm();
		registerAsPinActivity();
		if (!isStopped) {
			if (mState == PinState.No) {
				startActivityBeforePin();
			}
			finish();
		} else {
			resetPinState();
		}
	}

	/**
	 * With maxPinError 4, failures 1 and 2 call onPinEnterError, 3 shows the alarm and 4 or more
	 * logs out. The first failure also rebuilds the screen so that the Enter text switches to the
	 * version with the log-out link.
	 */
	protected final void setEnterPinErr() {
		pinView.clearPin();
		pinErrors++;
		savePinErrors(pinErrors);
		if (pinErrors == 1){
			initActivity();
		}
		if (pinErrors >= maxPinError) {
			logOut();
		} else if (pinErrors == maxPinError - 1) {
			onPinEnterErrorAlarm();
		} else {
			onPinEnterError(pinErrors);
		}
	}

	/**
	 * A plain unlock resets the count and returns, Change moves on to Create for the new PIN, and
	 * Off at once changes the verified PIN to defaultPin.
	 */
	protected final void setEnterPinOK() {
		switch (mState) {
		case No:
			pinErrors = 0;
			savePinErrors(pinErrors);
			onPinEnter();
			if (!isStopped) {
				if (!isMinimizeIntent) {
					startActivityBeforePin();
				}
				finish();
			} else {
				resetPinState();
			}
			return;
		case Change:
			mType = PinType.Create;
			// Cleared before initActivity, because HttpPinActivity's initActivity restarts the
			// loading state whenever isLoading is true.
			isLoading = false;
			initActivity();
			break;
		case Off:
			changePin(oldPin, defaultPin);
			break;
		}
	}

	protected final void setInfoView(TextView infoView) {
		this.info = infoView;
		// Lets the ClickableSpan in onPinInitEnter receive taps.
		this.info.setMovementMethod(LinkMovementMethod.getInstance());
	}

	protected final void setMaxPinError(int value) {
		// Writes the static field, so the limit applies to every PIN screen in the process.
		maxPinError = value;
	}

	protected final void setNewPinErr() {
		showErrorMessageOnTop(R.string.pin_password_new_pin_err);
		if (!isStopped) {
			finish();
		} else {
			resetPinState();
		}
	}

	/**
	 * Restores pinValue into the view and routes its events here; the keyboard-down listener keeps
	 * isKeyboardShown in step with the user closing the keyboard.
	 */
	protected final void setPinView(PinView pinView) {
		this.pinView = pinView;
		this.pinView.setPin(pinValue);
		this.pinView.setPinViewListener(this);
		this.pinView.setOnKeyboardDownListener(new EditTextKeyBack.OnKeyboardDownListener() {
			
			@Override
			public void onKeyboardDown() {
				isKeyboardShown = false;
			}
		});
	}
	
	protected void editablePin(boolean value) {
		pinView.setEditable(value);
	}
	
	protected void clearPin() {
		pinView.clearPin();
	}
	
	ViewSwitcher	viewSwitcher;
	Button			startButton;
	Button			offButton;

	/**
	 * After first start the switcher moves straight to its next child with the keyboard visible;
	 * on first start it stays put and the two buttons get handlers.
	 */
	protected final void setStartViews(ViewSwitcher switcher, Button btnRegister, Button btnOff) {
		viewSwitcher = switcher;
		if (!isFirstStart()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			viewSwitcher.showNext();
		} else {
			startButton = btnRegister;
			startButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The start button opts into the PIN: first start ends and USE_PIN is set, but
					// PIN_FLAG is not set here.
					saveFirstStart(BasePinActivity.this, false);
					saveUsePin(BasePinActivity.this, true);
					viewSwitcher.showNext();
					registerAsPinActivity();
					if (apiVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(pinView.getEditPin().getWindowToken(), 
										InputMethodManager.SHOW_FORCED, 0);
								pinView.getEditPin().requestFocus();	
							}
						}, 200);
					} else {
						requestPinFocus();
					}
					onPinON();
				}
			});
			offButton = btnOff;
			offButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opting out: isExiting keeps onDestroy from touching the keyboard, USE_PIN
					// becomes false and the before-pin activity opens directly.
					isExiting = true;
					saveFirstStart(BasePinActivity.this, false);
					saveUsePin(BasePinActivity.this, false);
					MinimizeListener.setPinActivity(BasePinActivity.this, null);
					startActivityBeforePin();
					finish();
					onPinOFF();
				}
			});
		}
	}

	protected abstract void verifyPin(String pin);
}
