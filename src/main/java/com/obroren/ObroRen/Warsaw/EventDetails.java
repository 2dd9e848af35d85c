/*
 * Shows one event in a portrait WebView. onCreate looks the event up by the eventId extra.
 * onResume then loads the event's HTML from Helpers.getHtml once, with relative URLs resolved
 * against the images folder of the content directory.
 */
package com.obroren.ObroRen.Warsaw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class EventDetails extends Activity {
	private SharedPreferences prefs = null;
	private boolean htmlLoaded = false;
	private WebView contentView = null;
	private CityEvent event = null; 
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helpers.setupActionBar(this);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.event_details);
		prefs = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// Requires the intent to carry extras; without them getExtras() is null and this line
		// throws.
		String eventId = getIntent().getExtras().getString("eventId");
		event = TravellerAudioGuideActivity.getContent(this).getEventByID(eventId);
		contentView = (WebView)findViewById(R.id.eventDetailsWebView);
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		contentView.setBackgroundColor(Color.TRANSPARENT);
		contentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onResume() {
		// htmlLoaded stops later resumes of the same instance from reloading the page. A new
		// activity instance starts with it false and loads again.
		if (!htmlLoaded) {
			String html = Helpers.getHtml(this, event);			
			contentView.loadDataWithBaseURL("file://" + MainActivity.CONTENT_DIR_PATH + "/images/", html, "text/html", "utf-8", "");
			htmlLoaded = true;
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
