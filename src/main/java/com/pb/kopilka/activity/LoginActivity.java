/*
 * Drives phone-and-SMS login, or skips it when a session ID is already stored. The base login
 * class supplies the steps, requests and field handling. This subclass adds the endpoint URLs, a
 * progress bar while loading, error reports and parsing of the password check reply. After a
 * successful check the session ID is saved, set as the crash-report user identifier, and
 * PinActivity is opened. A resend-SMS link appears after a delay through handler callbacks, and
 * its shown flag survives recreation through the saved state.
 */
package com.pb.kopilka.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.kopilka.R;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.pb.kopilka.util.KopilkaPref;

import org.json.JSONObject;

import ua.renlalix.nkkwidgets.activity.login.BaseLoginSmartActivity;
import ua.renlalix.nkkwidgets.activity.login.model.Init;
import ua.renlalix.nkkwidgets.activity.login.model.InitParametr;
import ua.renlalix.nkkwidgets.activity.pin.BasePinActivity;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.pbmsg.MsgParam;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;
import ua.renlalix.nkkwidgets.util.PrefManager;

public class LoginActivity extends BaseLoginSmartActivity {

    /**
     * The delay before the resend link appears is 120 × 1000 ms = 120000 ms, two minutes.
     */
    public static final int RESEND_DELAY = 120 * 1000;
    TextView resendSmsView;
    /**
     * Becomes true once a timer has revealed the link. It is saved and restored so that a
     * recreated screen shows the link at once instead of waiting again.
     */
    boolean resendOtpShown = false;
    ProgressBar progressBar;
    /**
     * Runs the resend-link timers; onDestroy removes those still pending.
     */
    Handler resendHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored session ID means the user is already logged in. Crash reports get bank plus SID
        // as the identifier, and the screen forwards to PinActivity when the PIN is in use, else
        // to PigActivity. It then closes itself so back does not return here.
        if (PrefManager.getSID() != null) {
            Crashlytics.getInstance().core.setUserIdentifier(KopilkaPref.getBank() + ": " + PrefManager.getSID());
            if (BasePinActivity.usePin(this))
                startActivity(new Intent(this, PinActivity.class));
            else startActivity(new Intent(this, PigActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_login);

            // Hands the base login class its phone and code fields, the saved state, the enter and
            // edit-phone buttons, and a +380 phone prefix.
            usePassword();
            setFields((EditText) findViewById(R.id.editViewPhone), (EditText) findViewById(R.id.editOtp), savedInstanceState);
            setButtons((Button) findViewById(R.id.buttonEnter), (ImageButton) findViewById(R.id.buttonEditPhone));
            setPhoneStartString("+380");

            resendSmsView = (TextView) findViewById(R.id.resendSMS);
            resendSmsView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isOnline(true))
                        trySend();
                }
            });
            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            // Restoring the base state first sets state, which the check below reads to learn
            // whether the SMS step was active.
            setInstanceState(savedInstanceState);
            // state 1 is the SMS code step
            if (savedInstanceState != null && state == 1) {
                resendOtpShown = savedInstanceState.getBoolean("show_resend_otp");

                if (resendOtpShown) {
                    resendSmsView.setVisibility(View.VISIBLE);
                } else {
                    // The link had not been shown before recreation, so the full delay starts
                    // again from now rather than from the time left.
                    scheduleResendLink();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending ResendTimer callbacks so that none touches the view after the screen is
        // gone.
        resendHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("show_resend_otp", resendOtpShown);
    }

    /**
     * ResendTimer is posted as a Runnable, so its run executes on the main thread the handler was
     * created on, and no separate thread is started.
     */
    private void scheduleResendLink() {
        resendHandler.postDelayed(new ResendTimer(resendSmsView), RESEND_DELAY);
    }

    /**
     * Used when returning to the phone or password step, so a link from the SMS step is not left
     * on screen.
     */
    private void hideResendLink() {
        resendSmsView.setVisibility(View.GONE);
        resendOtpShown = false;
    }

    @Override
    protected String getUrlSendPhone() {
        return KopilkaRequestManager.URL_INIT;
    }

    @Override
    protected String getUrlSendSms() {
        return KopilkaRequestManager.URL_CHECK_OTP;
    }

    @Override
    protected String getUrlCheckPass() {
        return KopilkaRequestManager.URL_CHECK_PASS;
    }

    @Override
    protected void onCheckPassResponse(String result) {
        Crashlytics.getInstance().core.setUserIdentifier(KopilkaPref.getBank() + ": " + result);
        startActivity(new Intent(this, PinActivity.class));
        finish();
    }

    @Override
    protected void onShowSms() {
        // Each entry into the SMS step posts another timer. Earlier timers stay pending until they
        // fire or the screen is destroyed.
        resendHandler.postDelayed(new ResendTimer(resendSmsView), RESEND_DELAY);
    }

    @Override
    protected void onShowPhone() {
        hideResendLink();
    }

    @Override
    protected void onShowPass() {
        hideResendLink();
    }

    @Override
    protected void onStartLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStopLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Resends by repeating the phone request and shows the confirmation text through the error
     * message display. It hides the link with INVISIBLE so the layout keeps its space, then
     * restarts the full wait.
     */
    private void trySend() {
        sendPhone();

        showErrorMessage(R.string.resendSMS_ok);
        resendSmsView.setVisibility(View.INVISIBLE);
        scheduleResendLink();
    }

    @Override
    protected void onSendPhoneResponseError(Err err) {
        super.onSendPhoneResponseError(err);
        // Reports the failure with the entered phone; the SMS-step handler below reports the
        // temporary SID instead.
        PrivatBankMsg.getInstance().sendMsg("I6HTI9KA2A88M0", err, new MsgParam("PHONE", phoneValue));
    }

    @Override
    protected void onSendSmsResponseError(Err err) {
        super.onSendSmsResponseError(err);
        PrivatBankMsg.getInstance().sendMsg("I765GHL3A28EM0", err, new MsgParam("SID", sidTmp));
    }

    @Override
    protected boolean getAnswerCheckPass(JSONObject response) {
        // Returns true only when the reply holds a sid. Both the rejection path and any JSON or
        // mapping exception return false.
        try {
            if (response.has("sid")) {
                String sid = response.getString("sid");
                PrefManager.saveSID(sid);
                onCheckPassResponse(sid);
                return true;
            } else {
                // A reply without a sid counts as a wrong login or password. The code field is
                // cleared for a new entry, and the reply is mapped to Err, ignoring fields Err
                // does not declare, for the base error handler.
                EditText editOtp = (EditText) findViewById(R.id.editOtp);
                editOtp.getText().clear();

                showErrorMessage(R.string.err_invalid_login_pass);
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                onCheckPassResponseError(mapper.readValue(response.toString(), Err.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage(R.string.err_http_request);
        }
        return false;
    }

    @Override
    public Init getInitData() {
        // Appends a VERSION parameter to the init data built by the base class.
        Init init = super.getInitData();
        InitParametr version = new InitParametr();
        version.setName("VERSION");
        version.setValue("2.1.7");
        init.getInit().add(version);
        return init;
    }

    private class ResendTimer extends Thread {
        TextView resendView;

        public ResendTimer(TextView resendView) {
            this.resendView = resendView;
        }

        @Override
        public void run() {
            // The step is checked when the delay fires, not when it was scheduled. A pending
            // callback is cancelled only when the screen is destroyed, so leaving the SMS step
            // before it fires keeps the link hidden.
            if (state == 1) {
                resendView.setVisibility(View.VISIBLE);
                resendOtpShown = true;
            }
        }
    }
}
