/*
 * Sends the request on AsyncTask's background thread and writes the preference on the main thread
 * in onPostExecute. doInBackground turns any exception into null, so onPostExecute only has to
 * tell a returned sid from null.
 */
package ua.renlalix.gcmclientlib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ua.renlalix.gcmclientlib.Constants;
import ua.renlalix.gcmclientlib.GCMClient;
import ua.renlalix.gcmclientlib.net.HttpConnector;
import ua.renlalix.gcmclientlib.net.RequestHelper;

/**
 * Posts {sid, gcm} to the registration url. An answer with a "sid" stores it under Constants.DMS,
 * which tells GCMClient.registration that the server already knows this registration id; any
 * failure leaves the pref unset, so the next registration() tries again.
 */
public class RegitrationDMSTask extends AsyncTask<Void, Void, String> {

	private Context context;
	private String sid;
	private String url;
	private String regId;

	public RegitrationDMSTask(Context context, String sid, String url, String regId) {
		// Only the application context is kept, so the task holds no activity while the request
		// runs.
		this.context = context.getApplicationContext();
		this.sid = sid;
		this.url = url;
		this.regId = regId;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			String answer = HttpConnector.sendRequest(url, null, RequestHelper.createRequest(sid, regId), context, null);
			// Whatever parseAnswerDMS returns is later stored as is; only null counts as a
			// failure.
			return RequestHelper.parseAnswerDMS(answer);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String dms) {
		Log.i(Constants.TAG, "DMS registration " + (dms != null ? "done" : "failed"));
		if (dms != null) {
			// commit writes synchronously, so the value is on disk once this returns.
			GCMClient.getGCMPreferences(context).edit().putString(Constants.DMS, dms).commit();
		}
	}
}
