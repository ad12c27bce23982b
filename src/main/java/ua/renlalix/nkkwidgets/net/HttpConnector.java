/*
 * Sends a blocking HTTP request with HttpURLConnection and returns the whole response body as a
 * UTF-8 string. sendRequest uses POST when a JSON body is given and GET otherwise, and appends an
 * optional query string. Each attempt opens a fresh connection through openConnection, with the
 * shared 5000 ms connect timeout and 30000 ms read timeout. An attempt that throws IOException is
 * repeated up to three attempts in total, and the third failure is rethrown to the caller.
 */
package ua.renlalix.nkkwidgets.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnector {
    private static int connectTimeout = 5 * 1000;
    private static int readTimeout = 30 * 1000;
    /**
     * Set to true here, so URLs, bodies, timestamps and responses are logged.
     */
    private static boolean logEnabled = true;

    private static URLConnection openConnection(String method, String urlString, boolean useContentTypeJson) throws IOException {
        HttpURLConnection urlConnection;
        final URL url = new URL(urlString);

        // Compares the text before the first colon with "https" case-sensitively. Both branches
        // yield an HttpURLConnection; the cast only checks the runtime type.
        if (urlString.substring(0, urlString.indexOf(":")).equals("https"))
            urlConnection = (HttpsURLConnection) url.openConnection();
        else
            urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod(method);
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);
        // Output is enabled for every method except GET, and sendRequest uses GET only when there
        // is no body.
        urlConnection.setDoOutput(!method.equals("GET"));

        // The flag only sets the request Content-Type header.
        if (useContentTypeJson)
            urlConnection.setRequestProperty("Content-Type", "application/json");

        return urlConnection;
    }

    public static String sendRequest(String urlString, String json, boolean useContentTypeJson, String paramstring) throws IOException {
        String result = "";

        String methodendpoint = urlString;

        // The parameter string is appended verbatim, so it must already be URL-encoded.
        if (paramstring != null)
            methodendpoint += "?" + paramstring;

        String method = "GET";

        if (json != null)
            method = "POST";

        // The loop ends normally only through the break after a full read, so the returned string
        // always comes from a successful attempt. HttpURLConnection throws IOException from
        // getInputStream for error status codes, so those responses are retried too.
        for (int i = 0; i < 3; i++) {
            try {
                if (logEnabled)
                    Log.i("HTTP", "URL: " + methodendpoint);
                if (logEnabled)
                    Log.i("HTTP", json == null ? paramstring : json);

                HttpURLConnection urlConnection = (HttpURLConnection) openConnection(method, methodendpoint, useContentTypeJson);

                if (logEnabled)
                    Log.i("HTTP", "Start_connection: " + new SimpleDateFormat("mm:ss:SS", Locale.getDefault()).format(new Date(System.currentTimeMillis())));

                urlConnection.connect();

                if (json != null) {
                    // The body is written after connect and before getInputStream, which is the
                    // order a POST needs here.
                    OutputStream outputStream = urlConnection.getOutputStream();

                    outputStream.write(json.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                }

                if (logEnabled)
                    Log.i("HTTP", "Start_input: " + new SimpleDateFormat("mm:ss:SS", Locale.getDefault()).format(new Date(System.currentTimeMillis())));

                InputStream inputStream = urlConnection.getInputStream();

                if (logEnabled)
                    Log.i("HTTP", "Finish_input: " + new SimpleDateFormat("mm:ss:SS", Locale.getDefault()).format(new Date(System.currentTimeMillis())));

                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];

                int inLen;
                // Copies the stream in 4096-byte chunks until end of stream.
                while ((inLen = inputStream.read(buf)) > 0) {
                    responseBytes.write(buf, 0, inLen);
                }

                responseBytes.flush();

                result = responseBytes.toString("UTF-8");

                if (logEnabled)
                    Log.i("HTTP", new SimpleDateFormat("mm:ss:SS ", Locale.getDefault()).format(new Date(System.currentTimeMillis())) + result);

                break;
            } catch (IOException e) {
                if (i == 2)
                    throw e;
            }
        }

        return result;
    }

}
