package ua.renlalix.gcmclientlib.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ua.renlalix.gcmclientlib.Constants;
import ua.renlalix.gcmclientlib.R;

/**
 * Showing text if notification type 4 
 */
public class WebViewActivity extends ActionBarActivity {

	private WebView webView;



	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		Bundle bundle = getIntent().getExtras();
		String data = bundle.getString(Constants.ARG_WEBVIEW_HTML_TEXT);
		String title = bundle.getString(Constants.ARG_WEBVIEW_TITLE_TEXT);
		if(title != null) setTitle(title);
		if (savedInstanceState == null) {
			if (bundle != null && data != null) {
				if (data.startsWith("http://") || data.startsWith("https://")) {
					// Returning true consumes every link navigation, so taps on links inside the
					// loaded page do nothing.
					webView.setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return true;
						}
					});
					webView.loadUrl(data);
				} else {
					webView.setWebChromeClient(new WebChromeClient());
					if (Build.VERSION.SDK_INT >= 8) {
						// Base64 lets loadData take the HTML unchanged. With plain data,
						// characters such as '#' and '%' would need escaping.
						byte[] encodedBytes = Base64.encodeToString(data.getBytes(), Base64.DEFAULT).getBytes();
						data = new String(encodedBytes);
						webView.loadData(data, "text/html; charset=utf-8", "base64");
					} else {
						// android.util.Base64 is unavailable before API 8, so the raw HTML is
						// loaded with an XML declaration prepended instead.
						StringBuffer buffer = new StringBuffer();
						buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
						buffer.append(data);
						data = buffer.toString();
						webView.loadData(data, "text/html; charset=UTF-8", null);
					}
				}
			}
		} else {
			// Restores the page and its history from the state that onSaveInstanceState stored.
			webView.restoreState(savedInstanceState);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

}
