/*
 * Process-wide client for the savings service: init creates one instance holding the application
 * context and one Volley queue, and each request method posts a body to a fixed endpoint and
 * routes the parsed Result to the listener registered for its group (main screen, withdrawal,
 * top-up, shake settings). Each group has one listener slot, so adding replaces and removing nulls
 * it; most server-side errors are reported through PrivatBankMsg with a per-request message code
 * and the session id. getBalance and getCards share a flag so a joint network failure raises
 * onHttpErr once.
 */
package com.pb.kopilka.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pb.kopilka.R;
import com.pb.kopilka.data.Answer;
import com.pb.kopilka.data.Card;
import com.pb.kopilka.data.Contract;
import com.pb.kopilka.data.DepInfo;
import com.pb.kopilka.data.FinanceInfo;
import com.pb.kopilka.data.PayOut;
import com.pb.kopilka.data.PutMoney;
import com.pb.kopilka.data.Rule;
import com.pb.kopilka.data.ShakeEdit;
import com.pb.kopilka.data.Sid;
import com.pb.kopilka.data.State;
import com.pb.kopilka.util.KopilkaPref;

import java.util.ArrayList;

import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.net.JacksonRequest;
import ua.renlalix.nkkwidgets.net.RetryPolicyJackson;
import ua.renlalix.nkkwidgets.pbmsg.MsgParam;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;
import ua.renlalix.nkkwidgets.util.PrefManager;

public class KopilkaRequestManager {

    public static final String ERR_NO_SESSION = "I74O8XAD1E16M0";
    public static final String ERR_NETWORK = "I6HT7K5A2836M0";
    public static final String ERR_LOGIN_PHONE = "I6HTI9KA2A88M0";
    public static final String ERR_LOGIN_SMS = "I765GHL3A28EM0";

    private static KopilkaRequestManager instance;

    /**
     * Server root comes from the kopilka.server system property, falling back to the built-in
     * default; savings endpoints sit under /dms/kopilka/ and shared session endpoints under /dms/.
     */
    private static String kopilkaBaseUrl = System.getProperty("kopilka.server", "https://api.savings.example") + "/dms/kopilka/";

    private static String baseUrl = System.getProperty("kopilka.server", "https://api.savings.example") + "/dms/";

    public static String APP_ID = "YOUR_APP_ID";

    /**
     * These URLs are concatenated once when the class loads, so assigning APP_ID or setting the
     * system property later leaves them unchanged.
     */
    public static String URL_INIT = baseUrl + "commonSMART/init?app=" + APP_ID;
    public static String URL_CHECK_OTP = baseUrl + "commonSMART/p24checkOTP";
    public static String URL_CHECK_PASS = baseUrl + "commonSMART/p24checkStatPass";
    public static String URL_STATUS = kopilkaBaseUrl + "balance";
    public static String URL_DEP_INFO = kopilkaBaseUrl + "getClientPANInfo";
    public static String URL_GRAPH = kopilkaBaseUrl + "getIncomesData";
    public static String URL_UPDATE = kopilkaBaseUrl + "changeConditions";
    public static String URL_FIN_INFO = kopilkaBaseUrl + "posibleToGetMoney";
    public static String URL_PAY_OUT = kopilkaBaseUrl + "payout";
    public static String URL_PUT_MONEY = kopilkaBaseUrl + "adjunction";
    public static String URL_SHAKE_SETTINGS = kopilkaBaseUrl + "shakeEdit";
    public static String URL_GCM = baseUrl + "commonSMART/regGCM";

    /**
     * Main-screen callbacks; each failing request sends its own Err, while onHttpErr is limited to
     * one call per batch by httpErrorReported.
     */
    public interface MainRequests {
        void onGetBalance(State state);

        void onGetBalanceErr(Err err);

        void onGetCards(DepInfo depInfo);

        void onGetCardsErr(Err err);

        void onHttpErr();
    }

    /**
     * Single slot: addMainListener overwrites any previous listener.
     */
    private MainRequests mainListener;


    public interface GetMoneyRequests {
        void onGetMoney();

        void onGetMoneyErr(Err err);

        void onGetMoneyInfo(FinanceInfo financeInfo);

        void onGetMoneyInfoErr(Err err);

        /**
         * Fired by getMoney, not getMoneyInfo, when the payout error code is 80, case-insensitive;
         * no error report is sent then.
         */
        void onGetMoneyInfoErrInheritance();

        /**
         * Fired by getMoney for error code 60 with the server's message text; also not reported.
         */
        void onGetMoneyLimit(String msg);

        void onHttpErr();
    }

    private GetMoneyRequests getMoneyListener;

    public interface PutMoneyRequests {
        void onPutMoney();

        /**
         * msg is localized text for codes 87 and 88 and null for any other server error or a
         * network failure.
         */
        void onPutMoneyErr(String msg);

        void onHttpErr();
    }

    private PutMoneyRequests putMoneyListener;

    public interface ShakeSettingsRequests {
        void onSaveShakeSettings();

        void onSaveShakeSettingsErr(Err err);

        void onHttpErr();
    }

    private ShakeSettingsRequests shakeSettingsListener;

    /**
     * Codes passed to PrivatBankMsg to tag the error reports of each request.
     */
    private final String msgCodePutMoney = "I6IZJU6P2F91M0";
    private final String msgCodeGetMoney = "I6J05J4L37CEM0";
    private final String msgCodeMoneyInfo = "I766CC52AEC9M0";
    private final String msgCodeCards = "I6HZ2E8M7F62M0";
    private final String msgCodeBalance = "I6HYY3U17E22M0";
    private final String msgCodeShakeSettings = "IDLOAXSU0127M0";

    private RequestQueue requestQueue;

    private Context context;

    /**
     * Cleared at the start of getBalance and getCards and set by either error listener, so if both
     * are issued together and both fail the main listener gets one onHttpErr; the next call
     * re-arms it.
     */
    boolean httpErrorReported = false;

    /**
     * Only the first call builds the instance; later calls return it and ignore their context
     * argument.
     */
    public static synchronized KopilkaRequestManager init(Context context) {
        if (instance == null) {
            instance = new KopilkaRequestManager(context);
        }

        return instance;
    }

    /**
     * Throws IllegalStateException until init has run once.
     */
    public static synchronized KopilkaRequestManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(KopilkaRequestManager.class.getSimpleName() +
                    " is not initialized, call init(..) method in Application first.");
        }
        return instance;
    }

    /**
     * The filter accepts every request, so all requests in the queue are cancelled whatever their
     * tag.
     */
    public void cancelAllRequests() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Also empties the queue's cache so later requests are not served from responses stored before
     * this call.
     */
    public void clearAllRequests() {
        cancelAllRequests();
        requestQueue.getCache().clear();
    }

    private KopilkaRequestManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold a reference to
        // the caller's Activity.
        this.context = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(this.context);
    }

    public void addMainListener(MainRequests listener) {
        this.mainListener = listener;
    }

    /**
     * Clears the slot whatever listener is passed, even if a different one is registered.
     */
    public void removeMainListener(MainRequests listener) {
        this.mainListener = null;
    }

    /**
     * Resets the shared HTTP-error flag, then posts a new Sid to the balance endpoint.
     */
    public void getBalance() {
        httpErrorReported = false;
        JacksonRequest request = new JacksonRequest<State>(Request.Method.POST, URL_STATUS, new Sid(), State.class, new Response.Listener<Result<State>>() {
            @Override
            public void onResponse(Result<State> response) {
                // With no main listener the response is dropped entirely, including the error
                // report below.
                if (mainListener != null) {
                    if (!response.hasError()) {
                        mainListener.onGetBalance(response.getResult());
                    } else {
                        mainListener.onGetBalanceErr(response.getError());
                        PrivatBankMsg.getInstance().sendMsg(msgCodeBalance, response.getError(), new MsgParam("SID", PrefManager.getSID()));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (mainListener != null) {
                    // A transport failure is passed on as an empty Err, followed by onHttpErr only
                    // if neither main request has signalled one since the last reset.
                    mainListener.onGetBalanceErr(new Err());
                    if (!httpErrorReported) {
                        mainListener.onHttpErr();
                    }
                    httpErrorReported = true;
                }
            }
        }, null, context);
        request.setCacheParams(120);
        request.setExceptionName(context.getString(R.string.request_balance));
        requestQueue.add(request);
    }

    public void getCards() {
        httpErrorReported = false;
        // CardsRequest fails verification when a card balance is masked with an asterisk; caching
        // is turned off below so each call reaches the server.
        JacksonRequest request = new CardsRequest(Request.Method.POST, URL_DEP_INFO, new Sid(), DepInfo.class, new Response.Listener<Result<DepInfo>>() {
            @Override
            public void onResponse(Result<DepInfo> response) {
                if (mainListener != null) {
                    if (!response.hasError()) {

                        DepInfo depInfo = response.getResult();
                        // Normalizes contracts before delivery: null rule lists become empty, and
                        // a contract without an rpay rule gets one Rule per card whose regular
                        // value is set; hasRules starts from the server flag and turns true once
                        // any contract has a rule.
                        boolean hasRules = depInfo.hasRules;
                        ArrayList<Contract> contractToRemove = new ArrayList<Contract>();

                        for (Contract contract : depInfo.getContract()) {
                            if (contract.getRules() == null) {
                                contract.setRules(new ArrayList<Rule>());
                            }
                            boolean hasRpay = false;

                            // Case-insensitive match on rule type; one rpay rule stops rules being
                            // added from every card of that contract.
                            for (Rule rule : contract.getRules())
                                if (rule.getRlType().equalsIgnoreCase("rpay")) {
                                    hasRpay = true;
                                }

                            // Example: a contract with no rpay rule and two cards, one with a
                            // regular value, gains one Rule; a contract whose pan list is null or
                            // empty is queued for removal.
                            if (contract.getPan() != null && contract.getPan().size() != 0) {
                                for (Card card : contract.getPan()) {
                                    if (!hasRpay) {
                                        if (card.getRegular() != null) {
                                            contract.getRules().add(new Rule(card.getRegular()));
                                        }
                                    }
                                }
                            } else {
                                contractToRemove.add(contract);
                            }
                            if (!hasRules && contract.getRules().size() > 0) {
                                hasRules = true;
                            }
                        }
                        // Removal waits until after the loop because removing from the list inside
                        // the for-each would throw ConcurrentModificationException.
                        depInfo.getContract().removeAll(contractToRemove);
                        depInfo.hasRules = hasRules;

                        // response.getResult() is the same DepInfo modified above, so the listener
                        // sees the cleaned contracts.
                        mainListener.onGetCards(response.getResult());
                    } else {
                        mainListener.onGetCardsErr(response.getError());
                        PrivatBankMsg.getInstance().sendMsg(msgCodeCards, response.getError(), new MsgParam("SID", PrefManager.getSID()));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (mainListener != null) {
                    mainListener.onGetCardsErr(new Err());
                    if (!httpErrorReported) {
                        mainListener.onHttpErr();
                    }
                    httpErrorReported = true;
                }
            }
        }, null, context);
        request.setExceptionName(context.getString(R.string.request_cards));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    public void addGetMoneyListener(GetMoneyRequests listener) {
        this.getMoneyListener = listener;
    }

    public void removeGetMoneyListener() {
        this.getMoneyListener = null;
    }

    public void getMoney(PayOut payOut) {
        // Amount and card are captured for the error report before the request is built.
        final String amount = payOut.getAmnt();
        final String card = payOut.getPanToPayout();
        JacksonRequest request = new JacksonRequest<FinanceInfo>(Request.Method.POST, URL_PAY_OUT, payOut, FinanceInfo.class, new Response.Listener<Result<FinanceInfo>>() {
            @Override
            public void onResponse(Result<FinanceInfo> response) {
                // Error codes are compared case-insensitively; 80 and 60 have their own callbacks
                // and skip the report, while any other code goes to onGetMoneyErr and is reported.
                if (response.getError() != null) {
                    if (response.getError().getCode().equalsIgnoreCase("80")) {
                        if (getMoneyListener != null) {
                            getMoneyListener.onGetMoneyInfoErrInheritance();
                        }
                    } else if (response.getError().getCode().equalsIgnoreCase("60")) {
                        if (getMoneyListener != null) {
                            getMoneyListener.onGetMoneyLimit(response.getError().getMsg());
                        }
                    } else {
                        if (getMoneyListener != null) {
                            getMoneyListener.onGetMoneyErr(response.getError());
                        }
                        // Any exception while building or sending the report is printed and
                        // swallowed so it does not escape the response callback.
                        try {
                            PrivatBankMsg.getInstance().sendMsg(msgCodeGetMoney, response.getError(),
                                    new MsgParam("AMOUNT", amount + " " + KopilkaPref.getCurrency()),
                                    new MsgParam("CARD", card),
                                    new MsgParam("SID", PrefManager.getSID()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Success carries no data to the listener; the returned FinanceInfo is
                    // ignored.
                    if (getMoneyListener != null) {
                        getMoneyListener.onGetMoney();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                if (getMoneyListener != null) {
                    getMoneyListener.onGetMoneyErr(new Err());
                    // Unlike the main requests, onHttpErr fires on every network failure here,
                    // after onGetMoneyErr with an empty Err.
                    getMoneyListener.onHttpErr();
                }
            }
        }, null, context);
        request.setRetryPolicy(new RetryPolicyJackson(15 * 1000, 1));
        request.setExceptionName(context.getString(R.string.request_get_money));
        requestQueue.add(request);
        // The cache is cleared as soon as the payout is queued, not when it completes, so later
        // requests do not reuse responses cached before it.
        requestQueue.getCache().clear();
    }

    /**
     * Asks whether money can be withdrawn; server errors are reported even when no listener is
     * registered.
     */
    public void getMoneyInfo() {
        JacksonRequest request = new JacksonRequest<FinanceInfo>(Request.Method.POST, URL_FIN_INFO, new Sid(), FinanceInfo.class, new Response.Listener<Result<FinanceInfo>>() {
            @Override
            public void onResponse(Result<FinanceInfo> response) {
                if (response.getError() != null) {
                    if (getMoneyListener != null) {
                        getMoneyListener.onGetMoneyInfoErr(response.getError());
                    }
                    PrivatBankMsg.getInstance().sendMsg(msgCodeMoneyInfo, response.getError(), new MsgParam("SID", PrefManager.getSID()));
                } else {
                    if (getMoneyListener != null) {
                        getMoneyListener.onGetMoneyInfo(response.getResult());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                if (getMoneyListener != null) {
                    getMoneyListener.onGetMoneyInfoErr(new Err());
                    getMoneyListener.onHttpErr();
                }
            }
        }, null, context);
        request.setExceptionName(context.getString(R.string.request_get_money_info));
        requestQueue.add(request);
    }

    public void addPutMoneyListener(PutMoneyRequests listener) {
        this.putMoneyListener = listener;
    }

    public void removePutMoneyListener() {
        this.putMoneyListener = null;
    }

    public void putMoney(final PutMoney data) {
        JacksonRequest request = new JacksonRequest<Answer>(Request.Method.POST, URL_PUT_MONEY, data, Answer.class, new Response.Listener<Result<Answer>>() {
            @Override
            public void onResponse(Result<Answer> response) {
                if (response.getError() != null) {
                    if (putMoneyListener != null) {
                        String msg = null;
                        String errCode = response.getError().getCode();
                        // Maps known codes to text: 87 uses a fixed string and 88 inserts the
                        // server's message; other codes leave msg null.
                        if (errCode.equalsIgnoreCase("87")) {
                            msg = context.getString(R.string.put_money_error_87);
                        } else if (errCode.equalsIgnoreCase("88")) {
                            msg = context.getString(R.string.put_money_error_88, response.getError().getMsg());
                        }
                        putMoneyListener.onPutMoneyErr(msg);
                    }
                    // Every server error, including 87 and 88, is reported with amount, donor card
                    // and session id.
                    PrivatBankMsg.getInstance().sendMsg(msgCodePutMoney, response.getError(),
                            new MsgParam("AMOUNT", data.getAmnt() + " " + KopilkaPref.getCurrency()),
                            new MsgParam("CARD", data.getPanDonor()),
                            new MsgParam("SID", PrefManager.getSID()));

                } else {
                    if (putMoneyListener != null) {
                        putMoneyListener.onPutMoney();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                if (putMoneyListener != null) {
                    // Network failures pass a null message before onHttpErr.
                    putMoneyListener.onPutMoneyErr(null);
                    putMoneyListener.onHttpErr();
                }
            }
        }, null, context);
        request.setRetryPolicy(new RetryPolicyJackson(30000, 1));
        request.setExceptionName(context.getString(R.string.request_put_money));
        requestQueue.add(request);
        // Clears the cache at enqueue time, as getMoney does.
        requestQueue.getCache().clear();
    }

    public void addShakeSettingsListener(ShakeSettingsRequests listener) {
        this.shakeSettingsListener = listener;
    }

    public void removeShakeSettingsListener() {
        this.shakeSettingsListener = null;
    }

    public void saveShakeSettings(final ShakeEdit shakeEditData) {
        JacksonRequest request = new JacksonRequest<Sid>(Request.Method.POST, URL_SHAKE_SETTINGS, shakeEditData, Sid.class, new Response.Listener<Result<Sid>>() {
            @Override
            public void onResponse(Result<Sid> response) {
                if (response.getError() != null) {
                    if (shakeSettingsListener != null) {
                        shakeSettingsListener.onSaveShakeSettingsErr(response.getError());
                    }
                    PrivatBankMsg.getInstance().sendMsg(msgCodeShakeSettings, response.getError(), new MsgParam("SID", PrefManager.getSID()));

                } else {
                    // Saved locally only after the server accepts: action I (any case) enables
                    // shake pay, and both limits must be decimal integer strings or
                    // Integer.valueOf throws inside this callback. Example: action i with limits
                    // 100 and 500 stores true, 100, 500 and the pan.
                    KopilkaPref.setShakePayData(shakeEditData.getAction().equalsIgnoreCase("I"),
                            Integer.valueOf(shakeEditData.getLowerLimitNormal()),
                            Integer.valueOf(shakeEditData.getUpperLimit()),
                            shakeEditData.getPan());
                    // The listener is told after the preferences are written, so it can read the
                    // new values.
                    if (shakeSettingsListener != null) {
                        shakeSettingsListener.onSaveShakeSettings();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                if (shakeSettingsListener != null) {
                    shakeSettingsListener.onSaveShakeSettingsErr(new Err());
                    shakeSettingsListener.onHttpErr();
                }
            }
        }, null, context);
        // No exception name or retry policy is set, so the JacksonRequest defaults apply.
        requestQueue.add(request);
        requestQueue.getCache().clear();
    }

}
