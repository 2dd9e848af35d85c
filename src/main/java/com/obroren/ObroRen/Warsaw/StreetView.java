/*
 * Shows an HTML page, passed in the "streetViewHtml" intent extra, in a full-window WebView with
 * JavaScript and DOM storage enabled. The activity closes at once when the intent has no extras.
 * Links clicked in the page open inside the same WebView rather than being handed to another app.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class StreetView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras == null) {
			finish();
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			String streetViewHtml = extras.getString("streetViewHtml");
			setContentView(R.layout.street_view);
			WebView webView = (WebView) findViewById(R.id.streetWebView);
			WebSettings webSettings = webView.getSettings();
			// To enable use of localStorage in the Google Maps
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			// for horizontal orientation, there is a problem with too much
			// zoom, So we decrease it to the minimum possible...
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Only the exact text "zoom : 2" is rewritten; any other spacing or zoom value in
				// the HTML is left unchanged.
				streetViewHtml=streetViewHtml.replace("zoom : 2", "zoom : 0");
			}
			// Overlay scrollbars inside the content.
			webView.setFocusable(false);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.loadDataWithBaseURL(null, streetViewHtml, "text/html",
					"UTF-8", null);
			webView.setWebViewClient(new MyWebViewClient());
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

}
