/*
 * Implements the login steps as POST requests with object bodies, where a sid field in the
 * response means success. The send-phone step stores a temporary sid in sidTmp, and the password
 * and SMS-code bodies then carry it. sidTmp is saved to and restored from the instance state, so
 * it survives activity recreation. Failure bodies are mapped onto Err with Jackson and passed to
 * overridable hooks, while a final sid is stored through PrefManager.
 */
package ua.renlalix.nkkwidgets.activity.login;

import android.os.Bundle;

import com.android.volley.Request;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.activity.login.model.InitAnswer;
import ua.renlalix.nkkwidgets.activity.login.model.Otp;
import ua.renlalix.nkkwidgets.activity.login.model.Pass;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.util.PrefManager;

public abstract class BaseLoginSmartActivity extends BaseLoginActivity {

    /**
     * Stays null until the phone step succeeds, so a Pass or Otp built before then carries null.
     */
    protected String sidTmp;

    @Override
    protected boolean getAnswerCheckPass(JSONObject result) {
        try {
            // Success is decided only by whether sid is present. If mapping the error body throws,
            // the input has already been cleared and the password error shown, and the catch then
            // shows the request error as well.
            if (result.has("sid")) {
                String sid = result.getString("sid");
                PrefManager.saveSID(sid);
                onCheckPassResponse(sid);
                return true;
            } else {
                passInput.getText().clear();
                showErrorMessage(R.string.err_login_pass);
                ObjectMapper mapper = new ObjectMapper();
                // Unknown properties are ignored, so the error body may hold more fields than Err
                // declares.
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                onCheckPassResponseError(mapper.readValue(result.toString(), Err.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage(R.string.err_http_request);
        }

        return false;
    }

    protected void onCheckPassResponse(String sid) {}

    protected void onCheckPassResponseError(Err err) {}

    @Override
    protected boolean getAnswerSendPhone(JSONObject result) {
        try {
            if (result.has("sid")) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                InitAnswer initAnswer = mapper.readValue(result.toString(), InitAnswer.class);
                // Kept only in memory and instance state, unlike the final sid, which goes to
                // PrefManager.
                sidTmp = initAnswer.getSid();
                onSendPhoneResponse(initAnswer);
                return true;
            } else {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                Err err = mapper.readValue(result.toString(), Err.class);
                onSendPhoneResponseError(err);
                showErrorMessage(R.string.err_login);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage(R.string.err_http_request);
        }

        return false;
    }

    protected void onSendPhoneResponse(InitAnswer response) {}

    protected void onSendPhoneResponseError(Err error) { }

    @Override
    protected boolean getAnswerSendSms(JSONObject result) {
        try {
            if (result.has("sid")) {
                String sid = result.getString("sid");
                // The sid is persisted only when no password was used; otherwise it is only handed
                // to the hook.
                if (!passwordUsed) {
                    PrefManager.saveSID(sid);
                }
                onSendSmsResponse(sid);
                return true;
            } else {
                passInput.getText().clear();
                showErrorMessage(R.string.err_login_sms);
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                onSendSmsResponseError(mapper.readValue(result.toString(), Err.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage(R.string.err_http_request);
        }

        return false;
    }

    protected void onSendSmsResponse(String sid) {}

    protected void onSendSmsResponseError(Err err) {}

    @Override
    protected int getMethodCheckPassRequest() {
        return Request.Method.POST;
    }

    @Override
    protected int getMethodSendPhone() {
        return Request.Method.POST;
    }

    @Override
    protected int getMethodSendSms() {
        return Request.Method.POST;
    }

    @Override
    protected Object getRequestCheckPass() {
        return new Pass(sidTmp, passInput.getText().toString());
    }

    @Override
    protected Object getRequestSendPhone() {
        return getInitData();
    }

    @Override
    protected Object getRequestSendSms() {
        return new Otp(sidTmp, passInput.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores sidTmp after recreation; on a fresh start the bundle is null and sidTmp stays
        // null.
        if (savedInstanceState != null) {
            sidTmp = savedInstanceState.getString("sidTmp");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("sidTmp", sidTmp);
        super.onSaveInstanceState(outState);
    }
}
