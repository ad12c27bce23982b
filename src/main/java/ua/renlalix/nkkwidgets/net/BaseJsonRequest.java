/*
 * Base for Volley requests that send an object serialized to JSON with Jackson and read the reply
 * back as a UTF-8 string, inflating it first when the server marks it as gzip. Subclasses
 * implement parseNetworkResponse by calling getResponseString for the body and
 * parseIgnoreCacheHeaders for the cache entry. That entry's lifetime comes from mWithCache,
 * mSoftTtl and mTtl rather than from the server's cache headers. Results and errors are not
 * delivered once the request is cancelled.
 */
package ua.renlalix.nkkwidgets.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.nkkwidgets.application.GATracker;
import ua.renlalix.nkkwidgets.pbmsg.MsgParam;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;

public abstract class BaseJsonRequest<T> extends JsonRequest<T> {

    private final String logTag = "HTTP";
    /**
     * Static switch shared by every request. When true, URLs, request bodies and response bodies
     * are written to the log.
     */
    public static boolean LOGS = false;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss:SS", Locale.getDefault());

    protected Context mContext;

    /**
     * Флаг для указания нужно ли использовать кэш
     */
    protected boolean mWithCache = false;

    /**
     * Флаг для включения Accept-Encoding: gzip
     */
    protected boolean mGzipEnabled = true;
    /**
     * Key appended to the cache key
     */
    protected String mKey;
    /**
     * Time to refresh client cache
     */
    protected long mSoftTtl = 1000 * 60 * 2;
    /**
     * Time to expire client cache
     */
    protected long mTtl = 1000 * 60 * 5;

    private Cache.Entry cacheEntry;

    public BaseJsonRequest(int method, String url, Object object,
                           Response.Listener<T> listener,
                           Response.ErrorListener errorListener, final String key,
                           Context context) {
        // The body is serialized once for the superclass. A failed serialization passes an empty
        // string instead of throwing, and the object is serialized a second time only for logging.
        super(method, url, createRequestJSON(object), listener, errorListener);

        this.mContext = context;
        // A null key becomes empty so that getCacheKey does not append the text "null".
        if (key == null) {
            this.mKey = "";
        } else {
            this.mKey = key;
        }
        // Replaces Volley's default policy with a 15000 ms timeout. That policy throws on the
        // second retry call, so a request gets at most two attempts.
        super.setRetryPolicy(new RetryPolicyJackson());
        if (LOGS) {
            Log.i(logTag, "URL = " + url);
            Log.i(logTag, createRequestJSON(object));
        }
    }

    /**
     * Returns false for a missing or empty header map, so a response without headers is read as
     * plain text.
     */
    private boolean hasGzipEncoding(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        if (headers == null || headers.isEmpty()) {
            return false;
        }

        return headers.containsKey("Content-Encoding")
                && headers.get("Content-Encoding").equalsIgnoreCase("gzip");
    }

    /**
     * Serializes with null fields omitted, so they are absent from the JSON rather than sent as
     * null. Any failure is printed and yields an empty string.
     */
    public static String createRequestJSON(Object object) {
        String jsonString = "";
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter json = new StringWriter();
        try {
            mapper.writeValue(json, object);
            jsonString = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Reports the text to the analytics tracker as a non-fatal exception hit.
     */
    public static void sendErrorToTracker(Context context, String exception) {
        GATracker.getTracker().send(new HitBuilders.ExceptionBuilder().
                setDescription(exception).
                setFatal(false).
                build());
    }

    /**
     * Inflates the whole gzip body into memory in 8192-byte chunks. A corrupt stream throws
     * IOException, which getResponseString swallows, leaving its result empty.
     */
    protected byte[] decompressResponse(byte[] bytes) throws IOException {
        ByteArrayInputStream byteArrayInputStream = null;
        GZIPInputStream gzipInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            byte[] buffer = new byte[8192];
            byteArrayOutputStream = new ByteArrayOutputStream();
            int len;
            while ((len = gzipInputStream.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            if (gzipInputStream != null) {
                gzipInputStream.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (!isCanceled()) {
            super.deliverError(error);
        }
        // The status report is sent even when the request was cancelled. It needs a network
        // response, so errors that carry none produce no report.
        if (PrivatBankMsg.getInstance() != null && PrivatBankMsg.getInstance().networkErrID != null && error.networkResponse != null) {
            PrivatBankMsg.getInstance().sendMsg(PrivatBankMsg.getInstance().networkErrID,
                    new MsgParam("CODE", String.valueOf(error.networkResponse.statusCode)),
                    new MsgParam("URL", getUrl()));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (!isCanceled()) {
            super.deliverResponse(response);
        }
    }

    public void disableGzip() {
        mGzipEnabled = false;
    }

    public void enableCache(boolean withCache) {
        this.mWithCache = withCache;
    }

    @Override
    public String getCacheKey() {
        // Builds the key from the superclass key followed by mKey, so requests to the same URL
        // with different keys get separate cache entries.
        return super.getCacheKey() + mKey;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params;
        params = new HashMap<String, String>();
        if (mGzipEnabled) {
            params.put("Accept-Encoding", "gzip");
        }
        return params;
    }

    /**
     * Inflates the body only when gzip was both requested and reported by the server. A failed
     * inflation leaves an empty string, and null is returned only if UTF-8 is unsupported. With
     * logging on, the body is pretty-printed with an indent of 5 when it parses as a JSON object.
     */
    protected String getResponseString(NetworkResponse networkResponse) {
        String result = "";
        try {
            if (mGzipEnabled && hasGzipEncoding(networkResponse)) {
                try {
                    result = new String(decompressResponse(networkResponse.data), "utf-8");
                } catch (IOException e) {
                }
            } else {
                result = new String(networkResponse.data, "utf-8");
            }
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
            return null;
        }
        if (LOGS) {
            try {
                Log.i(logTag, new JSONObject(result).toString(5));
            } catch (JSONException je) {
                Log.i(logTag, result);
                je.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds the cache entry from client-side lifetimes, taking only ETag and Date from the
     * server. Without caching, or after cancellation, both expiry times equal now, so the entry is
     * stale at once. Example: with caching on and the default values, a response stored at time t
     * needs a refresh after t+120000 ms and expires after t+300000 ms.
     */
    protected Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = headers.get("ETag");
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        final long now = System.currentTimeMillis();

        // Clears the flag permanently, so a cancelled request never produces a lasting cache
        // entry.
        if (isCanceled()) {
            mWithCache = false;
        }

        cacheEntry = new Cache.Entry();
        cacheEntry.data = response.data;
        cacheEntry.etag = serverEtag;
        cacheEntry.softTtl = mWithCache ? now + mSoftTtl : now;
        cacheEntry.ttl = mWithCache ? now + mTtl : now;
        cacheEntry.serverDate = serverDate;
        cacheEntry.responseHeaders = headers;

        return cacheEntry;
    }

    /**
     * Either overload turns caching on and converts seconds to milliseconds, for example 30
     * becomes 30000. The product is computed as an int, so values above 2147483 seconds wrap
     * around before being stored.
     */
    public void setCacheParams(int seconds) {
        setCacheParams(seconds, seconds);
    }

    public void setCacheParams(int softSeconds, int seconds) {
        this.mWithCache = true;
        this.mSoftTtl = 1000 * softSeconds;
        this.mTtl = 1000 * seconds;
    }
}
