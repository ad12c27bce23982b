/*
 * Keeps one shared Volley queue for the login screens and passes network results to whichever
 * activity is currently registered. init must run once, before getInstance, which throws
 * otherwise. initApp sends a Jackson-mapped POST and reports to the InitRequests slot. sendPhone,
 * sendCheckPass and sendSms send string requests, parse the body into a JSONObject and report to
 * the LoginRequests slot. Each slot holds one listener, and results that arrive while a slot is
 * empty are dropped.
 */
package ua.renlalix.nkkwidgets.activity.login;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.activity.login.model.InitAnswer;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.net.JacksonRequest;
import ua.renlalix.nkkwidgets.net.StringRequest;

public class LoginRequestManager {

    private Context appContext;
    private static LoginRequestManager instance;
    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore
     * their context and return the existing one.
     */
    public static synchronized LoginRequestManager init(Context context) {
        if (instance == null) {
            instance = new LoginRequestManager(context);
        }
        return instance;
    }

    public static synchronized LoginRequestManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(LoginRequestManager.class.getSimpleName() +
                    " is not initialized, call init(..) method in Application first.");
        }
        return instance;
    }

    private RequestQueue requestQueue;
    private LoginRequestManager(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // an activity.
        this.appContext = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(appContext);
    }

    public void initApp(String url, Object body) {
        // Returns at once; the outcome reaches initListener later through the callbacks below.
        requestQueue.add(new InitRequest(url, body, appContext));
    }

    private InitRequests initListener;
    /**
     * Replaces any earlier listener rather than adding to a list.
     */
    public void addInitListener(InitRequests listener) {
        this.initListener = listener;
    }
    public void removeInitListener() {
        this.initListener = null;
    }

    private class InitRequest extends JacksonRequest<InitAnswer> {
        public InitRequest(String url, Object body, Context context) {
            super(Request.Method.POST, url, body, InitAnswer.class, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    onInitResult((Result<InitAnswer>) response);
                }

                private void onInitResult(Result<InitAnswer> result) {
                    if (initListener != null) {
                        // A Result with no error goes to onInit, otherwise to onInitErr. A
                        // transport failure goes to onInitHttpErr instead, so each request ends in
                        // exactly one callback when a listener is set.
                        if (result.getError() == null) {
                            initListener.onInit(result.getResult());
                        } else {
                            initListener.onInitErr(result.getError());
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (initListener != null) {
                        initListener.onInitHttpErr();
                    }
                }
            }, null, context);
        }

        @Override
        public void onRestoreSession() {
            try {
                Toast.makeText(mContext, R.string.err_login, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {}
        }
    }

    public void sendPhone(int method, String url, Object body) {
        StringRequest request = new StringRequest(method, url, body, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                onSendPhoneResponse((String) response);
            }

            private void onSendPhoneResponse(String result) {
                if (loginListener != null) {
                    try {
                        // A body that is not valid JSON is reported through onHttpErr, the same
                        // way as a network failure, so the listener cannot tell the two apart.
                        JSONObject response = new JSONObject(result);
                        loginListener.onSendPhone(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginListener.onHttpErr();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener != null) {
                    loginListener.onHttpErr();
                }
            }
        }, null, appContext);

        requestQueue.add(request);
    }

    public void sendCheckPass(int method, String url, Object body) {
        // Same flow as sendPhone, but a parsed answer goes to onCheckPass.
        StringRequest request = new StringRequest(method, url, body, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                onCheckPassResponse((String) response);
            }

            private void onCheckPassResponse(String result) {
                if (loginListener != null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        loginListener.onCheckPass(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginListener.onHttpErr();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener != null) {
                    loginListener.onHttpErr();
                }
            }
        }, null, appContext);

        requestQueue.add(request);
    }

    public void sendSms(int method, String url, Object body) {
        // Same flow as sendPhone, but a parsed answer goes to onSendSms.
        StringRequest request = new StringRequest(method, url, body, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                onSendSmsResponse((String) response);
            }

            private void onSendSmsResponse(String result) {
                if (loginListener != null) {
                    try {
                        JSONObject response = new JSONObject(result);
                        loginListener.onSendSms(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginListener.onHttpErr();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener != null) {
                    loginListener.onHttpErr();
                }
            }
        }, null, appContext);

        requestQueue.add(request);
    }

    /**
     * A separate slot from initListener; the two are set and cleared independently.
     */
    private LoginRequests loginListener;
    public void addListener(LoginRequests listener) {
        this.loginListener = listener;
    }
    public void removeListener() {
        this.loginListener = null;
    }

    /**
     * Callbacks for the three login steps; onHttpErr covers both transport errors and responses
     * that are not JSON.
     */
    public interface LoginRequests {
        void onSendPhone(JSONObject response);
        void onCheckPass(JSONObject response);
        void onSendSms(JSONObject response);
        void onHttpErr();
    }

    public interface InitRequests {
        void onInit(InitAnswer result);
        void onInitErr(Err err);
        void onInitHttpErr();
    }

}
