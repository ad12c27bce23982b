/*
 * Volley request that hands the decoded response body to the listener as a string, using the base
 * class's gzip and cache rules. The string may be null if UTF-8 decoding is unsupported.
 */
package ua.renlalix.nkkwidgets.net;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

public class StringRequest extends BaseJsonRequest<String> {

    public StringRequest(int method, String url, Object object,
                         Response.Listener<String> listener, Response.ErrorListener errorListener, String key, Context context) {
        super(method, url, object, listener, errorListener, key, context);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(getResponseString(response), parseIgnoreCacheHeaders(response));
    }

}
