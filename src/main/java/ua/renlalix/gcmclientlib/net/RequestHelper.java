/*
 * Builds the JSON request holding the "sid" and "gcm" values, and reads "sid" back from a JSON
 * reply.
 */
package ua.renlalix.gcmclientlib.net;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
	
	public static String createRequest(String sid, String gcm) throws JSONException {
		JSONObject obj =  new JSONObject();
		obj.put("sid", sid);
		obj.put("gcm", gcm);        
		return obj.toString();
	}
	
	/**
	 * Returns null when the text is not JSON or has no "sid"; the error is printed rather than
	 * thrown.
	 */
	public static String parseAnswerDMS(String jsonObject) throws IOException, JSONException {
		String sid;
		try {
			sid = new JSONObject(jsonObject).getString("sid");
		}
		catch (Exception e) {
			e.printStackTrace();
			sid = null;
		}
		return sid;
	}
	
}
