/*
 * Shows one place, chosen by the "placeId" extra, as HTML in a WebView above an offline mapsforge
 * map centred on it. onCreate sets up the WebView and builds the map with markers for bars, for
 * hotels and restaurants if the preferences allow them, and for the guide's POIs. onResume loads
 * the HTML the first time only, then re-centres the map on the place. onPause and onDestroy pass
 * the lifecycle on to the map view.
 */
package com.obroren.ObroRen.Warsaw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obroren.ObroRen.Warsaw.osm.OSMCustomItemizedOverlay;
import com.obroren.ObroRen.Warsaw.osm.OSMOverlayItem;
import com.obroren.ObroRen.Warsaw.osm.OSMPlaceOverlayItem;

import java.io.File;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;

public class PlaceDetails extends Activity {
	private SharedPreferences prefs = null;
	/**
	 * Set once the HTML is loaded, so later onResume calls do not reload the page.
	 */
	private boolean htmlLoaded = false;
	private WebView contentView = null;
	private Place place = null;
	private MapView osmMapView = null;
	private OSMCustomItemizedOverlay itemizedOverlayOSM = null;
	
	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helpers.setupActionBar(this);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.place_details);
        
        prefs = getSharedPreferences(getPackageName() + "_preferences", Activity.MODE_PRIVATE);
                
		// Throws if the intent has no extras; the id is resolved against the guide content shared
		// through TravellerAudioGuideActivity.
		String placeId = getIntent().getExtras().getString("placeId");
		place = TravellerAudioGuideActivity.getContent(this).getPlaceByID(placeId);
        contentView = (WebView)findViewById(R.id.placeDetailsWebView);
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		contentView.setBackgroundColor(Color.TRANSPARENT);
		// The WebView is forced into a software layer; the call sits under the NewApi suppression
		// on this method.
		contentView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		
		initMap();		
	}

	@Override
	protected void onResume() {
		
		if (!htmlLoaded) {
			String html = Helpers.getHtml(this, place);
			// The base URL points at the images folder of the content directory, so relative image
			// paths in the generated HTML resolve to local files.
			contentView.loadDataWithBaseURL("file://" + MainActivity.CONTENT_DIR_PATH + "/images/",  html, "text/html", "utf-8", "");
			htmlLoaded = true;
		}
		
		if(osmMapView != null) {
			osmMapView.onResume();
			
				// Assumes the place has a hot point; a null hotPoint would throw here.
				Location hp = place.getHotPoint(); 
			    GeoPoint gp = new GeoPoint(hp.getLatitude(), hp.getLongitude());
				
			    osmMapView.setCenter(gp);
			    // The zoom is reset to 18 on every resume, so a zoom the user chose earlier is
			    // lost.
			    osmMapView.getController().setZoom(18);
			    
			    if(getResources().getBoolean(R.bool.isTablet)){
			    	SizableSlidingDrawer drawer = 
			    			(SizableSlidingDrawer)findViewById(R.id.drawerPlaces);
			    	if(drawer != null)
			    		drawer.open();	    		
			    }
		}
        super.onResume();
	}

	/**
	 * The flag passed to each item is true only for the place this screen shows, found through
	 * Place.equals, which compares ids.
	 */
	private void createOSMOverlayItems(GuideContent content) {
		// Bars are always added; hotels and restaurants only when their preferences, which default
		// to true, allow it.
		for(Place poi: content.getBars()){
			Location hp = poi.getHotPoint(); 
		    GeoPoint gp = new GeoPoint(hp.getLatitude(), hp.getLongitude());
		    OSMPlaceOverlayItem item = 
		    		new OSMPlaceOverlayItem(gp, this, poi, place.equals(poi));
			itemizedOverlayOSM.addOverlay(item);
		}
		if(prefs.getBoolean("prefShowHotels", true)){
	    	for(Place poi: content.getHotels()){	    		
				Location hp = poi.getHotPoint(); 
			    GeoPoint gp = new GeoPoint(hp.getLatitude(), hp.getLongitude());
			    OSMPlaceOverlayItem item = 
			    		new OSMPlaceOverlayItem(gp, this, poi, place.equals(poi));
			    
				itemizedOverlayOSM.addOverlay(item);
			}
	    }
	    if(prefs.getBoolean("prefShowRestaurants", true)){
	    	for(Place poi: content.getRestaurants()){
	    			    	
				Location hp = poi.getHotPoint(); 
			    GeoPoint gp = new GeoPoint(hp.getLatitude(), hp.getLongitude());
			    OSMPlaceOverlayItem item = 
			    		new OSMPlaceOverlayItem(gp, this, poi, place.equals(poi));
			    
				itemizedOverlayOSM.addOverlay(item);
			}
	    }
			
	}

	private void initMap() {	
    	try{
	        //OSM maps initialization
	        LinearLayout layout = (LinearLayout)findViewById(R.id.places_osmmap_view);
	        osmMapView = new MapView(this);        
			layout.addView(osmMapView);
			osmMapView.setBuiltInZoomControls(true);
			osmMapView.setClickable(true);
			
			osmMapView.setFocusable(true);				
			
			//set map file
			File mapFile = new File(MainActivity.CONTENT_DIR_PATH + "/content.map");
            // The map view is added to the layout even when content.map is missing; it then gets
            // no map file and no markers.
            if(mapFile.exists()){
            	osmMapView.setMapFile(mapFile);
            	
            	Bitmap orgBmp = BitmapFactory.decodeResource(getResources(), android.R.drawable.star_on);
        		// The system star icon is scaled to 60% of each side, with the int cast
        		// truncating, so 48 pixels becomes 28.
        		double scaleRatio = 0.6;
        		Drawable drawable = new BitmapDrawable(Bitmap.createScaledBitmap(
        				orgBmp, 
        				(int) (orgBmp.getWidth() * scaleRatio), 
        				(int) (orgBmp.getHeight() * scaleRatio), 
        				true));
        		drawable.setLevel(1);
        		
        		GuideContent content = TravellerAudioGuideActivity.getContent(this);
        		
            	// The overlay is created and filled with places only once, while it is still null.
            	if(itemizedOverlayOSM == null){
            		itemizedOverlayOSM = new OSMCustomItemizedOverlay(this, drawable);
                	itemizedOverlayOSM.setUnits(prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0"));
                	
                	osmMapView.getOverlays().add(itemizedOverlayOSM);
                	createOSMOverlayItems(content);
                	osmMapView.invalidate();
                	itemizedOverlayOSM.requestRedraw();            		
            	}
            	
            	// POI markers go into the same overlay as the places.
            	for(LocationDescriptor poi: content.getPOIs()) {					
					Location hp = poi.getHotPoint(); 
				    GeoPoint gp = new GeoPoint(hp.getLatitude(), hp.getLongitude());
				    OSMOverlayItem item = new OSMOverlayItem(poi.getName(), poi.getShortInfo(), gp, this, poi);
				    
					itemizedOverlayOSM.addOverlay(item);
				}
            }
            
		}catch(Exception ex){
			// Any failure while building the map is written to a file and swallowed, so the
			// activity still opens with its HTML content.
			Helpers.saveStackToFile(ex);
		}
    	
	}

	@Override
	protected void onPause() {
		if(osmMapView != null)
			osmMapView.onPause();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		if(osmMapView != null)
			osmMapView.destroy();
		super.onDestroy();
	}
}
