/*
 * Builds an XML message from an optional error and a list of parameters and posts it with Volley
 * to a message endpoint. A single shared instance is created by initPrivatBankMsg and later
 * fetched with getInstance. That instance owns one request queue tied to the first Context given,
 * plus the bus id stamped into every message. sendMsg returns at once: the reply is only logged
 * and errors are only printed.
 */
package ua.renlalix.nkkwidgets.pbmsg;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.net.BaseJsonRequest;

public class PrivatBankMsg {

	protected RequestQueue mRequestQueue;
	protected Context mContext;
	private String busId;
	protected static PrivatBankMsg mMsg;
	public String networkErrID;
	public String noSessionErrID;

	public PrivatBankMsg(Context context, String busId) {
		this.mContext = context;
		this.mRequestQueue = Volley.newRequestQueue(context);
		this.busId = busId;
	}

	/**
	 * Throws IllegalStateException until initPrivatBankMsg has run at least once.
	 */
	public static synchronized PrivatBankMsg getInstance() {
		if (mMsg == null)
			throw new IllegalStateException("PrivatBankMsg Not Initialize in Application");
		return mMsg;
	}

	/**
	 * Only the first call creates the instance; later calls return it unchanged and ignore their
	 * Context and busId.
	 */
	public static synchronized PrivatBankMsg initPrivatBankMsg(final Context c, String busId) {
		if (mMsg == null) {
			mMsg = new PrivatBankMsg(c, busId);
		}
		return mMsg;
	}

	/**
	 * The error text comes first, then each parameter's toString in order, all joined into one
	 * string; an error whose code equals "NS" in any letter case stops the method before anything
	 * is queued.
	 */
	public void sendMsg(String msgID, Err err, MsgParam... prms) {
		String s = "";
		if (err != null) {
			if (err.getCode().equalsIgnoreCase("NS"))
				return;
			s += new MsgParam("ERR", err.toString()).toString();
		}

		for (int i = 0; i < prms.length; i++) {
			s += prms[i].toString();
		}

		// busId and msgID fill the BusId and MsgId attributes, and the joined parameter text
		// becomes the content of the i element.
		final String body = String.format("<?xml version='1.0' encoding='UTF-8' standalone='no'?><doc><r t='MsgGet'><i BusId='%s' MsgId='%s'>%s</i></r></doc>", busId, msgID, s);
		// The base URL can be overridden by a system property; "/MSG" is appended to whichever
		// base is used.
		Request<String> request = new Request<String>(Request.Method.POST, System.getProperty("kopilka.server", "https://msg.bank.example") + "/MSG", new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		}) {
			protected void logAnswer(String response) {
				if (BaseJsonRequest.LOGS)
					Log.i("PrivatBankMsg", "Answer: " + response);
			}

			@Override
			protected void deliverResponse(String response) {
				logAnswer(response);
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					return body.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				try {
					String utf8String = new String(response.data, "utf-8");
					return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		// Queuing starts the request asynchronously, so the log lines below can run before it is
		// sent.
		mRequestQueue.add(request);
		if (BaseJsonRequest.LOGS) {
			Log.i("PrivatBankMsg", "Send message");
			Log.i("PrivatBankMsg", body);
		}

	}

	/**
	 * Same as the main overload with no error, so the "NS" check never applies.
	 */
	public void sendMsg(String msgID, MsgParam... prms) {
		sendMsg(msgID, null, prms);
	}
}
