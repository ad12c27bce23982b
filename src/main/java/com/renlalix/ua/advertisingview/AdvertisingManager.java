/*
 * Fetches an ad from a remote service no more than once every two minutes, hands it to a single
 * registered listener, and sends feedback GET requests. init creates one process-wide instance,
 * and getInstance returns it, throwing until init has run. loadAdvertising checks connectivity and
 * the last saved update time in the default shared preferences, builds a SHA-1 request key and
 * URL, and queues a Volley string request. Its response is parsed into an Advertising and passed
 * to the listener, and only then is the update time saved. One request queue serves the ad
 * request, the feedback requests and the image loader.
 */
package com.renlalix.ua.advertisingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingManager {
    private static AdvertisingManager instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Single slot: addListener replaces any earlier listener, so only the last one registered
     * receives ads.
     */
    private AdvertisingListener listener;
    private Context context;

    /**
     * Only the first call creates the instance, and later calls are ignored whatever context they
     * pass.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AdvertisingManager(context);
        }
    }

    public static synchronized AdvertisingManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(AdvertisingManager.class.getSimpleName() +
                    " is not initialized, call init(..) method in Application first.");
        }

        return instance;
    }

    private AdvertisingManager(Context context) {
        // The application context is kept rather than the caller's, so the long-lived instance
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(this.context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap>
                    cache = new LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }
        });
    }

    /**
     * Returns the ImageLoader backed by a small in-memory LRU cache of up to 10 bitmaps.
     * @return the shared ImageLoader
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void addListener(AdvertisingListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, so loadAdvertising returns before any request is
        // built.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns without a request whenever the device is offline, less than two minutes have passed
     * since the last saved update, or hashing or encoding fails.
     */
    public void loadAdvertising(final String id, String channel, String bankId, String md5Bank) {

        if (!isNetworkAvailable()) {
            return;
        }

        // 2 * 60 * 1000 = 120000 ms. With no saved time the stored default of 0 makes the
        // difference huge, so the first load always goes ahead.
        if (System.currentTimeMillis() - getLastUpdateTime() < 2* 60 * 1000) {
            return;
        }

        // Any locale language other than ru is sent as UA.
        String lang = Locale.getDefault().getLanguage().equalsIgnoreCase("ru") ? "RU" : "UA";

        // Example: id a1, bankId b, lang UA and channel c give A1BUAC. This string feeds only the
        // key, while the URL carries the values as passed.
        String requestParams = (id + bankId + lang + channel).toUpperCase();

        // Request key: SHA-1 over md5Bank followed by the upper-cased request parameters
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return;
        }
        // md5Bank is encoded with the platform default charset, while requestParams below uses UTF-8.
        mdEnc.update(md5Bank.getBytes());
        byte[] digest = new byte[0];
        try {
            digest = mdEnc.digest(requestParams.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        StringBuilder hexString = new StringBuilder();
        // Each byte becomes two hex digits. Adding 0x100 forces three digits and substring(1)
        // drops the leading 1, so 0x0A gives 266, then 10a, then 0a, and 0xFF gives 511, then 1ff,
        // then ff. The 20-byte SHA-1 digest yields 40 characters.
        for (byte aDigest : digest) {
            hexString.append(Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1));
        }
        String key = hexString.toString();

        String url;
        try {
            // The server base comes from a system property, with a default. Only id goes through
            // URLEncoder; channel and bankId are appended as given.
            url = new StringBuffer(System.getProperty("kopilka.server", "https://crm.example") + "/service/Incut?")
                    .append("channel=").append(channel).append("&")
                    .append("id=").append(URLEncoder.encode(id, "UTF-8")).append("&")
                    .append("lang=").append(lang).append("&")
                    .append("bank=").append(bankId).append("&")
                    .append("type=MB").append("&")
                    .append("OS=android").append("&")
                    .append("key=").append(key).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        if (AdvertisingView.LOG) {
            Log.i(AdvertisingView.LOG_TAG, url);
        }
        // Volley delivers the response on the main thread, so the listener can update views
        // directly.
        StringRequest advertisingRequest = new StringRequest(
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final  String responseStr) {
                        parseAdvertising(responseStr);
                    }

                    public void parseAdvertising(String responseStr) {
                        // With no listener or an empty body nothing is used and the update time is
                        // not saved, so the next call is not throttled.
                        if (listener == null || responseStr.isEmpty()) return;
                        JSONObject object;
                        try {
                            object = new JSONObject(responseStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        if (AdvertisingView.LOG) {
                            try {
                                Log.i(AdvertisingView.LOG_TAG, object.toString(5));
                            } catch (JSONException ignored) {
                            }
                        }
                        Advertising advertising = new Advertising();
                        // optString returns an empty string for a missing key, so every field of a
                        // parsed ad is non-null.
                        advertising.icon = object.optString("icon");
                        advertising.title = object.optString("title");
                        advertising.text = object.optString("text");
                        advertising.link = object.optString("link");
                        advertising.onclick = object.optString("onclick");
                        advertising.onload = object.optString("onload");
                        listener.onLoadAdvertising(advertising);
                        // The time is saved only after the listener runs. A failed request or bad
                        // JSON leaves the old time, so the next load may try again at once.
                        saveUpdateTime();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError e) {

                    }
                }
                );
        requestQueue.add(advertisingRequest);
    }

    /**
     * Sends a GET to the given URL, such as an ad's onload or onclick value, and only logs the
     * response; nothing is returned to the caller.
     */
    public void feedbackFunction(String feedbackUrl) {
        if (AdvertisingView.LOG) {
            Log.i(AdvertisingView.LOG_TAG, feedbackUrl);
        }
        StringRequest feedbackRequest = new StringRequest(
                feedbackUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final  String feedbackResponse) {
                        parseFeedback(feedbackResponse);
                    }

                    public void parseFeedback(String response) {
                        if (AdvertisingView.LOG) {
                            Log.i(AdvertisingView.LOG_TAG, response);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                    }
                }
        );
        requestQueue.add(feedbackRequest);
    }

    private long getLastUpdateTime() {
        // Returns 0 when no time has been saved yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("UpdateTime", 0);
    }

    private void saveUpdateTime() {
        // commit writes synchronously, so the next throttle check sees the new time.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("UpdateTime", System.currentTimeMillis()).commit();
    }


    /**
     * Implemented by AdvertisingView and called once for each parsed response.
     */
    public interface AdvertisingListener {
        public void onLoadAdvertising(Advertising advertising);
    }
}
