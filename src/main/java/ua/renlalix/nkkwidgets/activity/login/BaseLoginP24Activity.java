/*
 * Drives a login by phone and password, or by phone and SMS code, against GET endpoints whose
 * parameters all travel in the query string. Once the server answers with st equal to ok, it
 * starts an app init request through the shared LoginRequestManager. The init answer comes back
 * asynchronously to onInit, onInitErr or onInitHttpErr, because the activity registers as the
 * manager's init listener in onCreate and unregisters in onDestroy. Failure answers carry an err
 * code, and getP24ErrorText turns it into readable text with a separate request. Subclasses must
 * supply getAppKey and getUrlInit, and several step methods here are final.
 */
package ua.renlalix.nkkwidgets.activity.login;

import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.activity.login.model.Init;
import ua.renlalix.nkkwidgets.activity.login.model.InitAnswer;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.net.BaseJsonRequest;
import ua.renlalix.nkkwidgets.net.StringRequest;
import ua.renlalix.nkkwidgets.util.PrefManager;

public abstract class BaseLoginP24Activity extends BaseLoginActivity implements LoginRequestManager.InitRequests {

    /**
     * All three endpoints share one host, taken from the kopilka.server system property or a
     * built-in default. The value is read when the class initializes, so setting the property
     * later does not change these fields.
     */
    public static String INIT_P24_PASS = System.getProperty("kopilka.server", "https://napi.widgets.example") + "/iapi2/chpass";
    public static String INIT_P24_PHONE = System.getProperty("kopilka.server", "https://napi.widgets.example") + "/iapi2/link_phone_prp";
    public static String INIT_P24_CONFIRM = System.getProperty("kopilka.server", "https://napi.widgets.example") + "/iapi2/link_phone_cmt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager holds a single init listener slot, so the most recently created activity
        // replaces any earlier one.
        LoginRequestManager.getInstance().addInitListener(this);
    }

    @Override
    protected boolean getAnswerCheckPass(JSONObject result) {
        try {
            // Returns true only when st equals ok, ignoring case. A fail status goes to the error
            // text lookup. Any other st returns false silently, and a missing st key throws
            // JSONException, which shows a toast and also returns false.
            if (result.getString("st").equalsIgnoreCase("ok")) {

                initApp();

                return true;
            } else if (result.getString("st").equalsIgnoreCase("fail")) {
                getP24ErrorText(result.optString("err"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(BaseLoginP24Activity.this, R.string.err_loginP24, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    @Override
    protected final boolean getAnswerSendPhone(JSONObject result) {
        try{
            if (result.getString("st").equalsIgnoreCase("ok")) {
                onSendPhoneResponse(result);
                return true;
            } else if (result.getString("st").equalsIgnoreCase("fail")) {
                // optString gives an empty string when err is absent, which makes getP24ErrorText
                // fall back to the generic message.
                String error = result.optString("err");
                onSendPhoneResponseError(error);
                getP24ErrorText(error);
                BaseJsonRequest.sendErrorToTracker(BaseLoginP24Activity.this, String.format("%s, %s", getString(R.string.request_init_p24), result.getString("err")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(BaseLoginP24Activity.this, R.string.err_loginP24, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    @Override
    protected final boolean getAnswerSendSms(JSONObject result) {
        try {
            if (result.getString("st").equalsIgnoreCase("ok")) {
                // When no password was used, a confirmed code finishes the login and starts init
                // directly; otherwise the answer only reaches the subclass hook, which decides
                // what follows.
                if (!passwordUsed) {

                    initApp();

                    return true;
                } else {
                    onSendSmsResponse(result);
                    return true;
                }
            } else if (result.getString("st").equalsIgnoreCase("fail")) {
                String error = result.optString("err");
                onSendSmsResponseError(error);
                getP24ErrorText(error);
                BaseJsonRequest.sendErrorToTracker(BaseLoginP24Activity.this, String.format("%s, %s", getString(R.string.request_sms), result.getString("err")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorMessage(R.string.err_login_sms);
        }

        return false;
    }

    protected void onSendPhoneResponse(JSONObject jsonObject) {}

    protected void onSendPhoneResponseError(String error) { }

    protected void onSendSmsResponse(JSONObject jsonObject) {}

    protected void onSendSmsResponseError(String error) { }

    /**
     * Sets the loading state before sending, and onInit, onInitErr and onInitHttpErr clear it
     * again. The device UUID for this app key is placed in the init body as sid_ext.
     */
    private void initApp() {
        isLoading = true;
        onStartLoading();
        Init init = getInitData();
        init.setSid_ext(PrefManager.getDeviceUUID(getAppKey()));
        LoginRequestManager.getInstance().initApp(getUrlInit(), init);
    }

    @Override
    public void onInit(InitAnswer result) {
        // Every init callback first clears isLoading and calls onStopLoading, pairing with
        // initApp, before handling the outcome.
        isLoading = false;
        onStopLoading();
        onInitApp(result);
    }

    protected abstract String getAppKey();

    /**
     * The default only stores the returned sid; an override that skips this call leaves it
     * unsaved.
     */
    protected void onInitApp(InitAnswer result) {
        PrefManager.saveSID(result.getSid());
    }

    @Override
    public void onInitErr(Err err) {
        isLoading = false;
        onStopLoading();
        // Code NS, compared ignoring case, returns the user to the phone step. Any other code only
        // shows a generic login error. Both paths then reach onInitResponseError.
        if (err.getCode().equalsIgnoreCase("NS")) {
            showErrorMessage(R.string.err_loginP24);
            chooseState(ST_PHONE);
        } else {
            showErrorMessage(R.string.err_login);
        }
        onInitResponseError(err);
    }

    @Override
    public void onInitHttpErr() {
        isLoading = false;
        onStopLoading();
        showErrorHttp();
    }

    protected void onInitResponseError(Err err) { }

    @Override
    protected void onDestroy() {
        // Clears the slot unconditionally, even when another activity has registered since this
        // one.
        LoginRequestManager.getInstance().removeInitListener();
        super.onDestroy();
    }

    /**
     * All three steps use GET, so the body getters below return null and the input goes only into
     * the URLs.
     */
    @Override
    protected int getMethodCheckPassRequest() {
        return Request.Method.GET;
    }

    @Override
    protected int getMethodSendPhone() {
        return Request.Method.GET;
    }

    @Override
    protected int getMethodSendSms() {
        return Request.Method.GET;
    }

    @Override
    protected Object getRequestCheckPass() {
        return null;
    }

    @Override
    protected final Object getRequestSendPhone() {
        return null;
    }

    @Override
    protected final Object getRequestSendSms() {
        return null;
    }

    @Override
    protected String getUrlCheckPass() {
        // Parameters are appkey, imei (the device UUID), phone and pass, and the last two are
        // URL-encoded; for example, +380 becomes %2B380. Every Java runtime must support UTF-8, so
        // the empty-string fallback is not expected in practice.
        String urlRequest = "";
        try {
            urlRequest = new StringBuffer(INIT_P24_PASS)
                    .append("?").append("appkey=").append(getAppKey()).append("&")
                    .append("imei=").append(PrefManager.getDeviceUUID(getAppKey())).append("&")
                    .append("phone=").append(URLEncoder.encode(phoneValue, "UTF-8")).append("&")
                    .append("pass=").append(URLEncoder.encode(passInput.getText().toString(), "UTF-8")).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return urlRequest;
    }

    protected abstract String getUrlInit();

    @Override
    protected final String getUrlSendPhone() {
        String urlRequest = "";
        try {
            // Same query as the password check, but without a pass parameter.
            urlRequest = new StringBuffer(INIT_P24_PHONE)
                    .append("?").append("appkey=").append(getAppKey()).append("&")
                    .append("imei=").append(PrefManager.getDeviceUUID(getAppKey())).append("&")
                    .append("phone=").append(URLEncoder.encode(phoneValue, "UTF-8")).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return urlRequest;
    }

    @Override
    protected final String getUrlSendSms() {
        String urlRequest = "";
        try {
            // Same layout as the password URL, but the input field's text is sent as otp, because
            // this one field holds either the password or the SMS code.
            urlRequest = new StringBuffer(INIT_P24_CONFIRM)
                    .append("?").append("appkey=").append(getAppKey()).append("&")
                    .append("imei=").append(PrefManager.getDeviceUUID(getAppKey())).append("&")
                    .append("phone=").append(URLEncoder.encode(phoneValue, "UTF-8")).append("&")
                    .append("otp=").append(URLEncoder.encode(passInput.getText().toString(), "UTF-8")).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return urlRequest;
    }

    public void getP24ErrorText(String error) {
        // Only the text before the first colon is the code: E12:text gives E12, and a string with
        // no colon is used whole. An empty code shows the generic message and sends no request.
        String code = error.split(":")[0];
        if (code.isEmpty()) {
            showErrorMessage(R.string.err_loginP24);
        } else {
            StringBuffer urlBuffer = new StringBuffer(System.getProperty("kopilka.server", "https://napi.widgets.example") + "/iapi2/get_errtext");
            urlBuffer.append("?").append("appkey=").append(getAppKey()).append("&");
            urlBuffer.append("imei=").append(PrefManager.getDeviceUUID(getAppKey())).append("&");
            urlBuffer.append("code=").append(code);
            // A new queue is created for each lookup and stopped in both callbacks after its
            // single request completes, so its threads do not linger.
            final RequestQueue requestQueue = Volley.newRequestQueue(this);
            StringRequest request = new StringRequest(Request.Method.GET, urlBuffer.toString(), null, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    requestQueue.stop();
                    parseErrorText((String) response);
                }

                private void parseErrorText(String response) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // The shown text is the generic P24 error, a colon, and the server's text
                        // field. A body that is not JSON falls back to the generic error alone.
                        String text = getString(R.string.err_loginP24) + ": " + result.optString("text");
                        showErrorMessage(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorMessage(R.string.err_loginP24);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    requestQueue.stop();
                    showErrorMessage(R.string.err_loginP24);
                }
            }, null, BaseLoginP24Activity.this);

            requestQueue.add(request);
        }
    }
}
