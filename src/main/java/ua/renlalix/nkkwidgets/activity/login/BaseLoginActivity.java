/*
 * Drives a phone-number login screen through three steps (phone entry, SMS code and an optional
 * password) with one pair of input fields whose role chooseState switches. Subclasses hand over
 * their views through setFields, setButtons and setScroll, then call setInstanceState, which calls
 * chooseState and so needs the fields and buttons already set. The action button or the Enter key
 * runs trySend, which validates the current step, sets isLoading and passes the request built from
 * the abstract getMethod, getUrl and getRequest hooks to LoginRequestManager. Its callbacks clear
 * isLoading and hand the JSON to the abstract getAnswer hooks, which decide whether to move on. An
 * SMS receiver registered for the activity's lifetime copies a received code into the visible code
 * field.
 */
package ua.renlalix.nkkwidgets.activity.login;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.json.JSONObject;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.activity.BaseActivity;
import ua.renlalix.nkkwidgets.activity.login.model.Init;
import ua.renlalix.nkkwidgets.activity.login.model.InitParametr;
import ua.renlalix.nkkwidgets.receiver.SMSMonitor;
import ua.renlalix.nkkwidgets.util.PrefManager;

public abstract class BaseLoginActivity extends BaseActivity implements LoginRequestManager.LoginRequests {
    /**
     * Step codes stored in state and saved across recreation; chooseState treats any other value
     * as a no-op.
     */
    public static final int ST_PHONE = 0;
    public static final int ST_SMS = 1;
    public static final int ST_PASS = 2;

    /**
     * Text put into an empty phone field on touch or after it is cleared; setPhoneStartString
     * replaces it.
     */
    String phonePrefix = "+";
    /**
     * Allowed phone beginnings filled by setPhoneValidStartStrings; when empty, validatePhone
     * accepts any prefix.
     */
    ArrayList<String> phoneValidStartStrings = new ArrayList<>();

    EditText phoneInput;
    EditText passInput;
    Button actionButton;
    ImageButton backButton;
    private ScrollView scrollView;
    Handler handler;

    protected boolean isLoading = false;
    /**
     * Current step, read by trySend to pick which request to send and by validatePass to pick the
     * error text.
     */
    protected int state = ST_PHONE;
    /**
     * Set only by usePassword; without it a successful SMS answer never leads to the password
     * step.
     */
    boolean passwordUsed = false;

    /**
     * Phone text with spaces, parentheses and hyphens removed, set only when validatePhone passes
     * or from saved state.
     */
    protected String phoneValue;

    private SMSMonitor smsMonitor = new SMSMonitor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The listener is removed in onDestroy, so request callbacks reach this activity only
        // while it exists.
        LoginRequestManager.getInstance().addListener(this);

        // Регистрация обработчика СМС сообщений
        registerReceiver(smsMonitor, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        smsMonitor.setOnGetPasswordListener(new SMSMonitor.OnGetPasswordListener() {
            @Override
            public void onGetPassword(String password) {
                // The code is filled in only while the second field is shown, that is in the SMS
                // or password step, and the cursor is moved to its end.
                if (passInput != null && passInput.getVisibility() == View.VISIBLE) {
                    passInput.setText(password);
                    passInput.setSelection(passInput.length());
                }
            }
        });

        // Created on the main thread in onCreate, so tasks posted to it, such as TrimLastCharTask,
        // run on the UI thread.
        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        LoginRequestManager.getInstance().removeListener();

        // Удаление обработчика СМС сообщений
        unregisterReceiver(smsMonitor);

        super.onDestroy();
    }

    @Override
    public void onHttpErr() {
        // Every callback clears isLoading before anything else so that trySend accepts the next
        // tap.
        isLoading = false;
        onStopLoading();
        showErrorHttp();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The values are put before calling super, and BaseActivity then adds its own flag to the
        // same bundle.
        outState.putString("phoneValue", phoneValue);
        outState.putInt("state", state);
        outState.putBoolean("isLoading", isLoading);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onSendPhone(JSONObject result) {
        isLoading = false;
        onStopLoading();

        // The subclass hook reads the server answer; only a true result moves the screen on to the
        // SMS step.
        if (getAnswerSendPhone(result))
            chooseState(ST_SMS);
    }

    @Override
    public final void onSendSms(JSONObject result) {
        isLoading = false;
        onStopLoading();

        // Сохранение значения телефона
        PrefManager.savePhone(phoneValue);

        if (getAnswerSendSms(result) && passwordUsed) {
            chooseState(ST_PASS);
        }
    }

    @Override
    public final void onCheckPass(JSONObject result) {
        isLoading = false;
        onStopLoading();

        // The result is ignored here, so any move after the password check is left to the subclass
        // hook.
        getAnswerCheckPass(result);
    }

    protected void onShowPhone() {
    }

    protected void onShowSms() {
    }

    protected void onShowPass() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passing true shows a no-internet toast each time the screen becomes visible while
        // offline.
        isOnline(true);
    }

    protected void onStartLoading() {
    }

    protected void onStopLoading() {
    }

    protected void sendCheckPass() {
        if (!validatePass())
            return;
        isLoading = true;
        onStartLoading();

        LoginRequestManager.getInstance().sendCheckPass(getMethodCheckPassRequest(), getUrlCheckPass(), getRequestCheckPass());
    }

    protected void sendPhone() {
        if (!validatePhone())
            return;
        isLoading = true;
        onStartLoading();

        LoginRequestManager.getInstance().sendPhone(getMethodSendPhone(), getUrlSendPhone(), getRequestSendPhone());
    }

    protected void sendSMS() {
        // The second field holds the SMS code in this step, so the same non-empty check as for the
        // password applies.
        if (!validatePass())
            return;
        isLoading = true;
        onStartLoading();

        LoginRequestManager.getInstance().sendSms(getMethodSendSms(), getUrlSendSms(), getRequestSendSms());
    }

    protected abstract int getMethodCheckPassRequest();

    protected abstract int getMethodSendPhone();

    protected abstract int getMethodSendSms();

    protected abstract Object getRequestCheckPass();

    protected abstract Object getRequestSendPhone();

    protected abstract Object getRequestSendSms();

    protected abstract String getUrlCheckPass();

    protected abstract String getUrlSendPhone();

    protected abstract String getUrlSendSms();

    protected abstract boolean getAnswerCheckPass(JSONObject result);

    protected abstract boolean getAnswerSendPhone(JSONObject result);

    protected abstract boolean getAnswerSendSms(JSONObject result);

    /**
     * Builds the init payload from the stored device id, phoneValue (null until a phone is
     * validated or restored) and three name/value pairs: OS type, OS release and device model.
     */
    public Init getInitData() {
        Init init = new Init();
        init.setDevID(PrefManager.getDeviceUUID(null));
        init.setMsisdn(phoneValue);
        ArrayList<InitParametr> initParametrs = new ArrayList<InitParametr>();

        InitParametr osType = new InitParametr();
        osType.setName("OSTYPE");
        osType.setValue("Android");
        initParametrs.add(osType);

        InitParametr osVersion = new InitParametr();
        osVersion.setName("OSVER");
        osVersion.setValue(Build.VERSION.RELEASE);
        initParametrs.add(osVersion);

        InitParametr phoneModel = new InitParametr();
        phoneModel.setName("PHNMOD");
        phoneModel.setValue(Build.MODEL);
        initParametrs.add(phoneModel);

        init.setInit(initParametrs);
        return init;
    }

    protected String getPassHint() {
        return getString(R.string.hint_pass_p24);
    }

    protected final void setButtons(Button actionButton, ImageButton backButton) {
        this.actionButton = actionButton;
        this.backButton = backButton;
        this.actionButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trySend();
                    }
                }
        );
        // The back button starts hidden because the first step is phone entry; chooseState shows
        // it in the later steps.
        this.backButton.setVisibility(View.GONE);
        this.backButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        chooseState(ST_PHONE);
                    }
                }
        );
    }

    View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Returning false below lets the Enter key still reach the field's default handling
            // after trySend runs.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                trySend();
            }
            return false;
        }
    };

    protected final void setFields(EditText phoneInput, EditText passInput, Bundle savedInstanceState) {
        this.phoneInput = phoneInput;
        this.phoneInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        this.passInput = passInput;
        this.phoneInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollToButton();
                // Touching an empty phone field puts phonePrefix in and moves the cursor past it.
                if (BaseLoginActivity.this.phoneInput.length() == 0) {
                    BaseLoginActivity.this.phoneInput.setText(phonePrefix);
                    BaseLoginActivity.this.phoneInput.setSelection(BaseLoginActivity.this.phoneInput.length());

                }

                return false;
            }
        });
        this.passInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollToButton();
                return false;
            }
        });

        this.phoneInput.setOnKeyListener(enterKeyListener);
        this.passInput.setOnKeyListener(enterKeyListener);

        Handler handler = new Handler();
        // The watcher is attached 200 ms later, so text changes made before then, such as
        // restoring the field, skip the prefix and length rules.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                BaseLoginActivity.this.phoneInput.addTextChangedListener(phoneTextWatcher);
            }
        }, 200);
    }

    TextWatcher phoneTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field puts the prefix back, which calls this method again with a length
            // of one.
            if (s.length() == 0) {
                phoneInput.setText(phonePrefix);
                phoneInput.setSelection(phoneInput.length());
            }
            // The length limit is chosen once the fourth character is typed; text that passes
            // length four in one change keeps the earlier limit.
            if (s.length() == 4) {
                updatePhoneLength();
            }

            // Лишний символ удаляется с задержкой
            if (s.length() > phoneLength) {
                // Each change that leaves the text too long schedules one delete; for example, a
                // 14th character with a limit of 13 is removed 200 ms later.
                handler.postDelayed(new TrimLastCharTask(s), 200);
            }
        }
    };

    /**
     * Used only as a Runnable posted to handler, so run executes on the UI thread and no new
     * thread is started.
     */
    private class TrimLastCharTask extends Thread {
        Editable s;

        public TrimLastCharTask(Editable s) {
            this.s = s;
        }

        @Override
        public void run() {
            // Deletes whatever is last at run time, not the character that triggered the task.
            s.delete(s.length() - 1, s.length());
        }
    }

    /**
     * Maximum phone length; 13 fits "+380" plus nine digits, and any other beginning allows 15.
     */
    int phoneLength = 13;

    private void updatePhoneLength() {
        if (phoneInput.getText().toString().startsWith("+380"))
            phoneLength = 13;
        else
            phoneLength = 15;
    }

    private void scrollToButton() {
        if (scrollView != null)
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Scrolls by the button's bottom offset 300 ms later, after the keyboard has
                    // had time to appear.
                    scrollView.smoothScrollBy(0, actionButton.getBottom());
                }
            }, 300);
    }

    protected final void setScroll(ScrollView sv) {
        this.scrollView = sv;
    }

    protected final void setInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("state");
            chooseState(state);
            phoneValue = savedInstanceState.getString("phoneValue");
            // When a request was running at save time, onStartLoading is called again, but no
            // request is resent.
            isLoading = savedInstanceState.getBoolean("isLoading", false);
            if (isLoading)
                onStartLoading();
        } else {
            chooseState(ST_PHONE);
        }
    }

    public void usePassword() {
        passwordUsed = true;
    }

    private boolean trySend() {
        // Taps are ignored while a request runs or when offline; in that case isOnline shows the
        // error toast.
        if (isLoading || !isOnline(true))
            return false;
        switch (state) {
            case ST_PHONE:
                sendPhone();
                break;
            case ST_SMS:
                sendSMS();
                break;
            case ST_PASS:
                sendCheckPass();
                break;
            default:
                break;
        }
        return true;
    }

    private boolean validatePhone() {
        String value = phoneInput.getText().toString();
        // Only the stored value is stripped; the length and prefix checks below use the raw field
        // text.
        value = value.replaceAll("[\\s()-]", "");
        if (phoneInput.length() < phoneLength) {
            phoneInput.setError(getString(R.string.err_short_phone));
            return false;
        }
        boolean valid = false;
        StringBuffer allowed = new StringBuffer("");
        // Builds the list of allowed prefixes for the error text; with "+38" and "+7" it becomes
        // +38", "+7, which is put into err_phone_format.
        if (!phoneValidStartStrings.isEmpty()) {
            for (int i = 0; i < phoneValidStartStrings.size(); i++) {
                String prefix = phoneValidStartStrings.get(i);
                if (phoneInput.getText().toString().startsWith(prefix))
                    valid = true;
                allowed.append(prefix);
                if (i != phoneValidStartStrings.size() - 1)
                    allowed.append("\", \"");
            }
        } else
            valid = true;

        if (valid)
            phoneValue = value;
        else
            phoneInput.setError(String.format(getString(R.string.err_phone_format), allowed));
        return valid;
    }

    private boolean validatePass() {
        if (passInput.length() == 0) {
            // The error text depends on the step: the password message in the password step, the
            // SMS message otherwise.
            passInput.setError(getString(state == ST_PASS ? R.string.err_short_pass : R.string.err_short_sms));
            return false;
        } else
            return true;
    }

    protected void chooseState(int state) {
        this.state = state;

        switch (this.state) {
            case ST_PHONE:
                phoneInput.setFocusable(true);
                phoneInput.setFocusableInTouchMode(true);
                phoneInput.requestFocus();
                // The click is performed so the phone field's touch listener is not needed for
                // focus; the second field and back button are hidden again.
                phoneInput.performClick();
                passInput.setVisibility(View.GONE);
                actionButton.setText(R.string.bt_login);
                backButton.setVisibility(View.GONE);
                onShowPhone();
                break;
            case BaseLoginActivity.ST_SMS:
                // The phone field is locked while the code is entered; it becomes focusable again
                // only on return to the phone step.
                phoneInput.setFocusable(false);
                passInput.getText().clear();
                passInput.setVisibility(View.VISIBLE);
                passInput.setHint(R.string.hint_sms);
                passInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                passInput.requestFocus();
                passInput.performClick();
                actionButton.setText(R.string.bt_send_sms);
                backButton.setVisibility(View.VISIBLE);
                scrollToButton();
                onShowSms();
                break;
            case BaseLoginActivity.ST_PASS:
                passInput.getText().clear();
                passInput.setVisibility(View.VISIBLE);
                passInput.setHint(getPassHint());
                // This step keeps the phone field as the SMS step left it and turns the second
                // field into a hidden-text password input.
                passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                actionButton.setText(R.string.bt_send_sms);
                backButton.setVisibility(View.VISIBLE);
                onShowPass();
                break;
            default:
                break;
        }
    }

    protected final void setPhoneStartString(String startString) {
        phonePrefix = startString;
    }

    protected final void setPhoneValidStartStrings(String prefix) {
        // Prefixes are added without removing duplicates, so a repeated call repeats the prefix in
        // the error text.
        phoneValidStartStrings.add(prefix);
    }
}
