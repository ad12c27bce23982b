/*
 * Sends PIN verify, save and change requests to a caller-supplied URL as POST forms and reports
 * the outcomes to one registered listener. A single instance is created by init, normally from the
 * Application, and getInstance fails until then. Each request carries the session id from
 * PrefManager and SHA-256 hex digests of the PINs, is parsed into a Result<Sid>, and goes to the
 * shared Volley queue. A response without an error calls the matching success method, one with an
 * error passes its Err, and a transport failure calls onHttpErr.
 */
package ua.renlalix.nkkwidgets.activity.pin;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.security.MessageDigest;
import java.util.HashMap;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.model.Sid;
import ua.renlalix.nkkwidgets.net.JacksonRequest;
import ua.renlalix.nkkwidgets.util.PrefManager;

public class PinRequestManager {

	private static PinRequestManager instance;
	private Context context;
	private RequestQueue requestQueue;
	private PinRequests listener;

	private PinRequestManager(Context context) {
		// The application context keeps the long-lived singleton from holding on to an Activity.
		this.context = context.getApplicationContext();
		requestQueue = Volley.newRequestQueue(this.context);
	}

	// SHA-256 hex digest of the PIN; falls back to the input if hashing fails
	private String hashPin(String data) {
		// A null input makes getBytes throw inside the try, so null is returned unchanged.
		String result = data;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] digest = messageDigest.digest(data.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				String hex = Integer.toHexString(0xFF & digest[i]);
				// toHexString drops the leading zero, so byte 0x0A gives "a" and is padded to
				// "0a", keeping the result at 64 characters.
				if (hex.length() == 1)
					hexString.append('0');
				hexString.append(hex);
			}
			result = hexString.toString();
		} catch (Exception e) {
		}
		return result;
	}

	public static synchronized PinRequestManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(PinRequestManager.class.getSimpleName() +
					" is not initialized, call init(..) method in Application first.");
		}

		return instance;
	}

	public static synchronized PinRequestManager init(Context context) {
		if (instance == null) {
			// Later init calls return the existing instance and ignore their context.
			instance = new PinRequestManager(context);
		}

		return instance;
	}

	public void addListener(PinRequests listener) {
		// Replaces any earlier listener, so only one receives callbacks.
		this.listener = listener;
	}

	public void changePin(String oldPin, String newPin, String url) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sid", PrefManager.getSID());
		// Both the old and new PIN are sent hashed, under the field names PIN and PINnew.
		map.put("PIN", hashPin(oldPin));
		map.put("PINnew", hashPin(newPin));

		JacksonRequest<Sid> request = new JacksonRequest<Sid>(Request.Method.POST, url, map,
				Sid.class, new Response.Listener<Result<Sid>>() {
			@Override
			public void onResponse(Result<Sid> result) {

				// Responses that arrive after removeListener are dropped, because the listener
				// check happens at delivery time.
				if (listener != null) {
					if (result.getError() == null) {
						listener.onChangePin();
					} else {
						listener.onChangePinErr(result.getError());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onHttpErr();
				}
			}
		}, null, this.context);
		// Labels the request with a string resource naming the operation.
		request.setExceptionName(this.context.getString(R.string.request_pin_change));
		requestQueue.add(request);
	}

	public void removeListener() {
		listener = null;
	}

	public void saveNewPin(String newPin, String url) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sid", PrefManager.getSID());
		map.put("PIN", hashPin(newPin));

		JacksonRequest<Sid> request = new JacksonRequest<Sid>(Request.Method.POST, url, map,
				Sid.class, new Response.Listener<Result<Sid>>() {
			@Override
			public void onResponse(Result<Sid> result) {

				if (listener != null) {
					if (result.getError() == null) {
						listener.onSavePin();
					} else {
						listener.onSavePinErr(result.getError());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onHttpErr();
				}
			}
		}, null, this.context);
		request.setExceptionName(this.context.getString(R.string.request_pin_new));
		requestQueue.add(request);
	}

	public void verifyPin(String pin, String url) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sid", PrefManager.getSID());
		// Verification sends only the hash, and the server's reply decides which callback runs.
		map.put("PIN", hashPin(pin));

		JacksonRequest<Sid> request = new JacksonRequest<Sid>(Request.Method.POST, url, map,
				Sid.class, new Response.Listener<Result<Sid>>() {
			@Override
			public void onResponse(Result<Sid> result) {

				if (listener != null) {
					if (result.getError() == null) {
						listener.onVerifyPin();
					} else {
						listener.onVerifyPinErr(result.getError());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onHttpErr();
				}
			}
		}, null, this.context);
		request.setExceptionName(this.context.getString(R.string.request_pin_check));
		requestQueue.add(request);
	}

	public static interface PinRequests {
		/**
		 * Called for any Volley transport failure from all three requests, with no Err available.
		 */
		void onHttpErr();

		void onVerifyPin();

		void onVerifyPinErr(Err err);

		void onSavePin();

		void onSavePinErr(Err err);

		void onChangePin();

		void onChangePinErr(Err err);
	}
}
