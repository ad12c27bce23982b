/*
 * Volley request that turns the response JSON into a Result holding either an object of the given
 * class or an Err. parseNetworkResponse reads the body through the base class, and parseAnswerJSON
 * checks for a top-level "err" object. On an error it reports the code and message to the
 * analytics tracker. For code NS it also broadcasts the lost session, shows a toast and sends a
 * message. A response carrying an error turns caching off, so its cache entry expires immediately.
 */
package ua.renlalix.nkkwidgets.net;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.pbmsg.MsgParam;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;
import ua.renlalix.nkkwidgets.receiver.NoSessionReceiver;
import ua.renlalix.nkkwidgets.util.PrefManager;

public class JacksonRequest<T> extends BaseJsonRequest<Result<T>> {
    
    /**
     * Typed as Class<?> to match parseAnswerJSON; the unchecked casts to T rely on it being the
     * class given to the constructor.
     */
    private final Class<?> responseClass;
    private String exceptionName = null;

    public JacksonRequest(int method, String url, Object object, Class<T> clazz,
                          Response.Listener<Result<T>> listener, Response.ErrorListener errorListener, String key, Context context) {
        super(method, url, object, listener, errorListener, key, context);
        responseClass = clazz;
    }

    public void onRestoreSession() {
        String sid = PrefManager.getSID();
        NoSessionReceiver.sendNoSessionReceive(mContext);
        try {
            // This runs from response parsing on a Volley worker thread, where creating a Toast
            // can throw, so any failure is ignored.
            Toast.makeText(mContext, R.string.err_session, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // ignore
        }

        PrivatBankMsg privatBankMsg = PrivatBankMsg.getInstance();
        if (privatBankMsg != null && privatBankMsg.noSessionErrID != null)
            PrivatBankMsg.getInstance().sendMsg(privatBankMsg.noSessionErrID, new MsgParam("SID", sid));
    }

    /**
     * If "err" holds something other than an object, getJSONObject throws JSONException and the
     * whole text is parsed as the result class instead. Unknown properties are ignored in every
     * case. A null or non-JSON body throws, and the caller turns that into a ParseError. Example:
     * {"err":{"code":"NS","msg":"m"}} sets the error, runs onRestoreSession and reports "NS - m".
     */
    protected Result<T> parseAnswerJSON(String jsonString, Class<?> clazz) throws JSONException, IOException {
        Result<T> dataObject = new Result<T>();
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has("err")) {
            try {
                Err err = mapper.readValue(jsonObject.getJSONObject("err").toString(), Err.class);
                dataObject.setError(err);

                if (err.getCode().equalsIgnoreCase("NS")) {
                    onRestoreSession();
                }
                sendErrorToTracker(err.getCode(), err.getMsg());
            } catch (JSONException e) {
                dataObject.setResult((T) mapper.readValue(jsonString, clazz));
            }
        } else {
            dataObject.setResult((T) mapper.readValue(jsonObject.toString(), clazz));
        }
        return dataObject;
    }

    @Override
    protected Response<Result<T>> parseNetworkResponse(NetworkResponse response) {
        String jsonString = getResponseString(response);

        try {
            Result<T> dataObject = parseAnswerJSON(jsonString, responseClass);

            // Once mWithCache is false, parseIgnoreCacheHeaders gives the entry zero lifetime, so
            // a rejected response is not served from cache.
            if (mWithCache) {
                mWithCache = verificationResponse(dataObject);

            }

            return Response.success(dataObject, parseIgnoreCacheHeaders(response));
        } catch (Exception ex) {
            ex.printStackTrace();
            return Response.error(new ParseError(ex));
        }
    }

    protected void sendErrorToTracker(String code, String msg) {
        // Without a name set through setExceptionName, uses the last non-empty URL path segment.
        // Example: a URL ending in "/cards" with code E1 and message m reports "cards, E1 - m".
        String actionName = exceptionName;
        if (exceptionName == null) {
            String[] urlPath = getUrl().split("/");
            actionName = urlPath[urlPath.length - 1];
        }
        sendErrorToTracker(mContext, String.format("%s, %s - %s", actionName, code, msg));
    }

    public void setExceptionName(String name) {
        exceptionName = name;
    }

    /**
     * Subclasses can override this to decide which parsed results may be cached; by default only
     * results without an error qualify.
     */
    protected boolean verificationResponse(Result<T> dataObject) {
        return dataObject.getError() == null;
    }
}
