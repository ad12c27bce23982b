/*
 * Posts a user's feedback, rating and ids to the feedback endpoint and reports the result both on
 * screen through the activity and through an optional callback. Each call builds its own Volley
 * queue and stops it once either listener runs.
 */
package ua.renlalix.nkkwidgets.feedback;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import ua.renlalix.nkkwidgets.R;
import ua.renlalix.nkkwidgets.activity.BaseActivity;
import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.net.JacksonRequest;

public class FeedBack {

	/**
	 * The server base comes from the kopilka.server system property, read once when the class
	 * loads, with a fixed fallback.
	 */
	private static String feedBackUrl = System.getProperty("kopilka.server", "https://link.example") + "/dms/mobileLogger/feedBack";

	public static void sendFeedBack(final BaseActivity activity, String appId, String keyId, String text, String rate, final CallBack callBack) {

		final RequestQueue requestQueue = Volley.newRequestQueue(activity);
		SetFeedBack setFeedBack = new SetFeedBack(appId, keyId, text, rate);
		JacksonRequest<SetFeedBackAnswer> request = new JacksonRequest<SetFeedBackAnswer>(Request.Method.POST, feedBackUrl, setFeedBack,
				SetFeedBackAnswer.class, new Response.Listener<Result<SetFeedBackAnswer>>() {
			@Override
			public void onResponse(Result<SetFeedBackAnswer> result) {
				requestQueue.stop();
				if (result.getError() == null) {
					// A response without an error counts as success and reports true.
					activity.showErrorMessage(R.string.send_feedback);
					if (callBack != null) {
						callBack.onFeedBackResponse(true);
					}
				} else {
					activity.showErrorMessage(R.string.send_feedback_err);
					if (callBack != null) {
						callBack.onFeedBackResponse(false);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestQueue.stop();
				error.printStackTrace();
				// Transport failures show the generic HTTP error and report false, the same as a
				// server-side error.
				activity.showErrorHttp();
				if (callBack != null) {
					callBack.onFeedBackResponse(false);
				}
			}
		}, null, activity);
		requestQueue.add(request);
	}

	public interface CallBack {
		void onFeedBackResponse(boolean isOk);
	}
}
