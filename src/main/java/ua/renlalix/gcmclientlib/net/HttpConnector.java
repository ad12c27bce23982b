/*
 * Sends an HTTP or HTTPS request with timeouts and returns the response body as a UTF-8 string.
 * sendRequest builds the URL and gets a configured connection from openConnection. It writes a
 * JSON body for POST, reads the reply, and repeats the whole exchange after an IOException.
 */
package ua.renlalix.gcmclientlib.net;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnector {
	
	/**
	 * Per attempt, in milliseconds: 5 s to connect and 10 s to wait between reads.
	 */
	private static int connectTimeout = 5000;
	private static int readTimeout = 10000;

	static private URLConnection openConnection(String requestMethod, String uri, Context context) throws Exception {
		URL url = new URL(uri);
		HttpURLConnection connection;
		
		// The scheme is the text before the first colon. Both branches yield an HttpURLConnection.
		if(uri.substring(0, uri.indexOf(":")).equals("https")) {
			connection = (HttpsURLConnection) url.openConnection();
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		
		connection.setRequestMethod(requestMethod);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		
		// Only POST enables output and sets a JSON content type, matching the body that
		// sendRequest writes.
		if(requestMethod.equalsIgnoreCase("POST")) {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
		}
		
		return connection;
	}
    
    // Tries up to three times; the last IOException is rethrown.
    public static String sendRequest(String server, String method, String request, Context context, String getRequest) throws Exception {
        String httpRequest = server + (method == null ? "" : method);
        if (getRequest != null) 
        	httpRequest += getRequest;
        
    	// A null request body means GET, and any other value means POST.
    	String requestType = request == null ? "GET" : "POST";
		
		byte[] partToWrite = null;
		int lenPartToRead;
		String strResponse = "";
		OutputStream os;
		InputStream is;
		
		for (int i = 0; i < 3; i++)
		{
			try
			{
				HttpURLConnection urlConnection = (HttpURLConnection) openConnection(requestType, httpRequest, context);
				urlConnection.connect();
				if (request != null)
				{	
					os = new BufferedOutputStream(urlConnection.getOutputStream());
					partToWrite = request.getBytes("UTF-8");
					
					os.write(partToWrite);
					os.flush();
					os.close();
				}
				
		        is = new BufferedInputStream(urlConnection.getInputStream());
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				byte[] partToRead = new byte[1024*4];
			
				// read returns -1 at the end of the stream, which ends the loop; chunks of up to
				// 4096 bytes are gathered in memory.
				while((lenPartToRead = is.read(partToRead)) > 0){
					byteArrayOutputStream.write(partToRead, 0, lenPartToRead);
				}
				byteArrayOutputStream.flush();
			
				strResponse = new String(byteArrayOutputStream.toString("UTF-8"));
				return strResponse;
			}
			catch(IOException e)
			{
				// No other exception type is caught, so it leaves on the first attempt.
				if (i == 2) throw e;
			}
		}
		return strResponse;
    }
}
