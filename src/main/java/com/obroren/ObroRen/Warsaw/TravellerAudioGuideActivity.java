/*
 * Shows the active guide's points of interest as a grid list, either beside an offline mapsforge
 * map in landscape or in single-list or neighborhood-pager form in portrait, and reacts to GPS
 * tracking. Static fields hold the loaded GuideContent, the raw and filtered landmark arrays, the
 * current location and the selected landmark, so other screens read them through the static
 * getters. onCreate picks the layout, loads content and starts the tracking service. onResume
 * refilters, re-sorts and binds the tracking and location-sharing services, and onPause unbinds
 * them and saves map position and visit state. Tracking callbacks update the map and path and
 * re-sort the list; a hot-point hit wakes the screen, checks for a connected wearable and then
 * runs switchToDetails, which opens details or posts a notification.
 */
package com.obroren.ObroRen.Warsaw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.obroren.ObroRen.Warsaw.dictionary.DictionaryCategoryActivity;
import com.obroren.ObroRen.Warsaw.osm.OSMCustomItemizedOverlay;
import com.obroren.ObroRen.Warsaw.osm.OSMDirectionalMyLocationOverlay;
import com.obroren.ObroRen.Warsaw.osm.OSMOverlayItem;
import com.obroren.ObroRen.Warsaw.osm.OSMPathOverlay;
import com.obroren.ObroRen.Warsaw.osm.OSMPlaceOverlayItem;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;
import org.xmlpull.v1.XmlPullParser;

/**
 * Besides the Activity lifecycle, the overridden methods further down are the callbacks of these
 * listener interfaces: location and hot-point updates, map POI taps, timeouts and SMS or service
 * location-sharing events.
 */
public class TravellerAudioGuideActivity extends FragmentActivity implements TrackingListener
    ,MapOverlayListener, LocationSharingSMSListener, LocationSharingServiceListener   
    {

	/**
	 * Filtered array of landmarks actually shown. It is static, so it survives activity
	 * recreation, and getLandmarks exposes it to other screens; filterPOIsByDistance and the
	 * edit-mode branch of onResume rebuild it from landmarksRaw.
	 */
	static private LocationDescriptor[] landmarks;
	/**
	 * Unfiltered array taken from content.getPOIs(); it is the source every filter starts from and
	 * the basis for calcProgress.
	 */
	static private LocationDescriptor[] landmarksRaw;
	
	/**
	 * Grid used by the landscape layout and the portrait single-list layout; it stays null in the
	 * neighborhood pager view, which is why sortLandmarks falls back to the registered fragments.
	 */
	private GridView landmarksList = null;
	
	/**
	 * Refreshed from the content in every onResume and returned by getCity.
	 */
	static private City activeCity = null;
	
	/**
	 * Last accepted position. When no fix exists it is seeded from the first POI of the selected
	 * neighborhood or from the city centre, so it can hold a location that never came from GPS.
	 */
	static private Location currentLocation = null;
	/**
	 * Neighborhood pages register here through addSortFragment so that sortLandmarks can re-sort
	 * each of them; the set is cleared on configuration change so recreated pages register afresh.
	 */
	static private Set<LandmarksPivotFragment> fragments = new HashSet<LandmarksPivotFragment>();
	/**
	 * Shared selection: list clicks, hot-point hits and forwarded intents set it before
	 * DetailsActivity starts, and other screens read it through getActiveLocation. onResume
	 * scrolls to it once and then clears it.
	 */
	static private LocationDescriptor selectedLandmark = null;
	/**
	 * Barrier point that triggered the most recent hot-point hit, published through
	 * getBarrierPointHit.
	 */
	static private Point barrierPointHit = null;
	
	/**
	 * In map mode this is the same object as itemizedOverlayOSM; in list mode it is a standalone
	 * OSMPathOverlay. Either way setContent, stopTracking and onDestroy persist the path through
	 * it.
	 */
	static private PathOverlay pathOverlay = null;
	
	
	 /**
	  * onPause writes the zoom level and the map centre in microdegrees under these keys, and
	  * setLastLocation reads them back with -1 meaning absent.
	  */
	 public final static String MAP_LAST_ZOOM_LEVEL_PREF = "mapLastZoomLevel";
	 public final static String MAP_LAST_POSITION_LAT_PREF = "mapLastPositionLat";
	 public final static String MAP_LAST_POSITION_LNG_PREF = "mapLastPositionLng";

	
	/**
	 * Preference key; true selects the neighborhood pager in portrait, toggled by the view-switch
	 * button.
	 */
	private static final String NEIGHBORHOOD_VIEW = "neighbourhoodView";
	/**
	 * Request codes for contact picking; onActivityResult handles both the same way.
	 */
	protected static final int PICK_CONTACT = 14229;
	protected static final int PICK_CONTACT_SMS = 14230;
	
	/**
	 * Values stored under prefSort and mirrored in the static sortType; onPrepareOptionsMenu maps
	 * each one to the matching checked sort item.
	 */
	public static final int SORT_BY_INDEX = 0;
	public static final int SORT_BY_DISTANCE = 1;
	public static final int SORT_BY_RATING = 2;
	public static final int SORT_BY_NAME = 3;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_LOCATION_SHARING = 17723;
	private static final int DIALOG_LOCATION_SHARING_SMS = 17724;
	
	private MapView osmMapView;
	
	/**
	 * Passed to every LocationDescriptorAdapter built here. Long press shows a preview dialog when
	 * there is no map, or centres the map on the POI when there is one; a tap opens the details
	 * screen.
	 */
	private OnTouchActionInterface actionListener = new OnTouchActionInterface(){

		@Override
		public void OnLongClick(View v,final int position) {
			
			// Without a map the long press only shows a text preview; the dialog is built on the
			// UI thread.
			if (osmMapView == null){
				TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
						
						LocationDescriptorAdapter adapter = (LocationDescriptorAdapter)landmarksList.getAdapter();
						// A position of -1 means the touch did not resolve to an item, so nothing
						// is shown.
						if (adapter == null || (position == -1)){
							return;
						}
						
						LocationDescriptor item = adapter.getItem(position);
						
						AlertDialog.Builder dialog = new AlertDialog.Builder(TravellerAudioGuideActivity.this);
						
						dialog.setTitle(Helpers.getDisplayText(item.getName()));
						// The preview text is formatted in the units stored in preferences,
						// defaulting to "0".
						dialog.setMessage(item.getPreview(prefs.getString(Helpers.UNITS_PREFERENCES_NAME,"0")));
						
						dialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
				        	 public void onClick(DialogInterface dialog, int which) {
				        		 dialog.dismiss();                   
				        	 }
				         });
				         
						dialog.show();
					}
					
				});
				return;
			} 
			
			LocationDescriptorAdapter adapter = (LocationDescriptorAdapter)landmarksList.getAdapter();
			if (adapter == null || (position == -1)){
				return;
			}
			selectedLandmark = adapter.getItem(position);
			
			try {
				
				Location hp = selectedLandmark.getHotPoint();
				GeoPoint destFinal = new GeoPoint(hp.getLatitude(),hp.getLongitude()); 
				// Zooms in to at least level 15 but never zooms out when the user is already
				// closer.
				if (osmMapView.getMapPosition().getZoomLevel() < 15) {
					osmMapView.getController().setZoom(15);
				}
			
				// With the drawer open the list covers part of the map. Offset works out to half
				// the list width: for a 1000 px map and a 400 px list it is 500 - 300 = 200.
				// Centering on a point 200 px right of the POI puts the POI at x = 300, the middle
				// of the 600 px left uncovered when the list sits on the right.
				if ((drawer != null) && drawer.isOpened()){
					
					try {
						Projection proj = osmMapView.getProjection();
						android.graphics.Point scrPt = new android.graphics.Point();
						proj.toPixels(destFinal, scrPt);
						int offset = osmMapView.getWidth()/2 - (osmMapView.getWidth() - landmarksList.getWidth())/2;  
						scrPt.x += offset;
						GeoPoint newDest = proj.fromPixels(scrPt.x, scrPt.y);
						osmMapView.getController().setCenter(newDest);
					} catch(Exception e){
						osmMapView.getController().setCenter(destFinal);
					}
				} else {
					osmMapView.getController().setCenter(destFinal);

				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void OnClick(View v,final int position) {
			LocationDescriptorAdapter adapter = (LocationDescriptorAdapter)landmarksList.getAdapter();
			if (adapter == null || (position == -1)){
				return;
			}
			selectedLandmark = adapter.getItem(position);
			selectedLandmark.setAutoPlayback(false);
			Intent myIntent = new Intent(TravellerAudioGuideActivity.this,  DetailsActivity.class);
			myIntent.putExtra("fromParent", true);
			TravellerAudioGuideActivity.this.startActivityForResult(myIntent,0);
		}
		
	};
	
	private OSMDirectionalMyLocationOverlay myLocationOverlayOSM = null;
	
	/**
	 * Display name to descriptor, rebuilt in initMap and used by onPOISelected; a later landmark
	 * with the same display text replaces an earlier one.
	 */
	private HashMap<String, LocationDescriptor> nameToPOI = new HashMap<String, LocationDescriptor>();
	
	/**
	 * Marker items for bars, restaurants and hotels. createOSMOverlayItems fills each vector once,
	 * and showPlaces then adds or removes its items on the map according to the current
	 * preferences.
	 */
	private Vector<OSMPlaceOverlayItem> barOverlayItems = new Vector<OSMPlaceOverlayItem>();
	private Vector<OSMPlaceOverlayItem> restaurantOverlayItems = new Vector<OSMPlaceOverlayItem>();
	private Vector<OSMPlaceOverlayItem> hotelOverlayItems = new Vector<OSMPlaceOverlayItem>();	
	
	/**
	 * Created once in initMap with the scaled star marker; it also serves as pathOverlay and
	 * locationSharingOverlay.
	 */
	private OSMCustomItemizedOverlay itemizedOverlayOSM = null;
	private LocationSharingOverlay locationSharingOverlay = null;	
	public static final int MAP_SAT = 0;
	public static final int MAP_TOPO = 1;
	
	
	/**
	 * The app's default-named preferences file, opened first thing in onCreate; almost every
	 * method reads it, so none of them may run before onCreate.
	 */
	private SharedPreferences prefs;
	private LinearLayout placeholder = null;
	/**
	 * True only when the landscape map layout is inflated; gates auto-centering in
	 * onLocationChanged.
	 */
	private boolean isMapActive = false;
	private static final String SAVE_FILE_URL = "http://203.0.113.100:8081/AndroidEditor/";
	
	/**
	 * Stored once the text-to-speech check has finished, so onCreate does not run initTTS again.
	 */
	public static final String SELECTED_SPEECH_ENGINE = "selectedSpeechEngine";
	public static final String SPEECH_ENGINE_CHECK_DONE = "speechEngineCheckDone";
	/**
	 * Set before the voice-data installer is launched, so the installer is offered only once.
	 */
	private static final String SPEECH_ENGINE_INSTALL_DATA_DONE = "speechEngineInstallDataDone";
	private static final String SVOX_TTS_ENGINE = "com.svox.classic";
	private static final String IVONA_TTS_ENGINE = "com.ivona.tts";
	/**
	 * Ensures checkTTS probes engines only once per activity instance; onPause shuts the engine
	 * down only after that probe ran.
	 */
	private boolean ttsChecked = false;
	private static final int TTS_DATA_CHECK_CODE = 2129;
	
	private static final String PLUG_IN_INSTALL_TITLE = "Install Location Sharing";
    public static final int SETTINGS_REQUEST = 2130;
    
    /**
     * Phone number chosen for the location SMS; cleared whenever a dialog is created.
     */
    private String sendLocContactNumberSMS = null;
    /**
     * Static references into the SMS dialog, so contact-pick callbacks can enable the send button
     * and show the chosen contact; both are reset in onCreateDialog.
     */
    private static TPGButton sendLocSMSButton = null;
    private static TextView sendLocContactSMSText = null;
    
	protected boolean isRouteDisplayed() {
		return false;
	}

	private static final String STORED_LOCATIONS_PREFERENCE = "storedLocations";
	/**
	 * Sliding drawer holding the list in the landscape layout; null when the layout lacks one, and
	 * the map centring code checks for that.
	 */
	private SizableSlidingDrawer drawer = null;
	
	private LandmarksPivotFragmentAdapter mFragmentAdapter = null; 
	private ViewPager mPager = null;
	private PageIndicator mIndicator = null;
	/**
	 * The loaded guide. getContent loads it lazily from the activeGuideID preference, and
	 * setContent swaps it after saving the old guide's state.
	 */
	static private GuideContent content = null;
	private AdView adBottom = null;
	private ImageButton centerMeButton = null;
	/**
	 * For each unvisited POI, its hot point mapped to the barrier points that trigger it. The
	 * tracking service receives this map, so visited POIs stop firing once it is rebuilt.
	 */
	static private HashMap<Location, Vector<Point>> hotPointToBarrierPoints = new HashMap<Location, Vector<Point>>();
	
	
	public TravellerAudioGuideActivity(){
		super();
	}
	
	public static LocationDescriptor[] getLandmarks() {
		return landmarks;
	}
	
	public static City getCity() {
		return activeCity;
	}

	public static Location getCurrentLocation() {
		return currentLocation;
	}
	
	/**
	 * While true, onResume applies only the neighborhood filter; onBackPressed and onStop clear it
	 * and save the user list.
	 */
	private static boolean editMode = false;
	
	private boolean filterByDistance = false;
	/**
	 * Radius in metres, compared with Location.distanceTo in filterPOIsByDistance.
	 */
	private double filterDistance = 2000.0;
	
	
	/**
	 * Created for each hot-point hit and run on the UI thread after the wearable check. It marks
	 * the landmark visited and then either opens DetailsActivity or, when a wearable is connected,
	 * posts a notification carrying the same intent.
	 */
	private class switchToDetails implements Runnable{
		
		private Location hitPoint;
		private boolean isWearableNotification = false;
		private Point barrierPoint;
		
		public boolean isWearableNotification() {
			return isWearableNotification;
		}

		public void setWearableNotification(boolean isWearableNotification) {
			this.isWearableNotification = isWearableNotification;
		}

		public switchToDetails(Location hp, Point bp){
			super();
			hitPoint = hp;
			barrierPoint = bp;
		}
		
		@Override
		public void run() {
			// A repeated hit on the landmark already selected does nothing, so staying inside its
			// barrier does not reopen details.
			LocationDescriptor newLoc = hotPointToDescriptor.get(hitPoint);
			
			if (newLoc != selectedLandmark) {
				selectedLandmark = newLoc;
				
				// Only the first visit vibrates, stamps the visit time, saves POI state and
				// records a path point, so the journal holds one entry per POI.
				if (!selectedLandmark.isVisited()) {
					if (prefs.getBoolean("prefVibrate", true)) {
						Vibrator vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
						vibrator.vibrate(300);
					}
					
					selectedLandmark.setVisited(true);
					selectedLandmark.setTimeVisited(System.currentTimeMillis());
					try {
						getContent(TravellerAudioGuideActivity.this).savePOIsState();
					} catch (Exception ee){
						Helpers.saveStackToFile(ee);
					}
					
					if (pathOverlay != null) {
						try {
							// The path point is placed at the barrier point that fired, not at the
							// raw fix, and is tagged with the POI id.
							TrackingPoint tpt = new TrackingPoint(barrierPoint.getLocation());
							tpt.setPoiid(selectedLandmark.getID());
							pathOverlay.addLocation(tpt);
						} catch (Exception es) {
							Helpers.saveStackToFile(es);
						}
					}
				}

				selectedLandmark.setVisited(true);
				
				// Auto playback follows the prefAutoRead preference but is always off for a
				// wearable notification.
				selectedLandmark.setAutoPlayback(prefs.getBoolean("prefAutoRead", true) && !isWearableNotification ? true : false);
				barrierPointHit = barrierPoint;
				
				
				// An open details screen is finished first so the new landmark gets a fresh one.
				if ((DetailsActivity.self != null) && !isWearableNotification){
					DetailsActivity.self.finish();
				}
				
				Intent myIntent = new Intent(TravellerAudioGuideActivity.this,  DetailsActivity.class);
				myIntent.putExtra("activeLandmarkId", selectedLandmark.getID());
				
				myIntent.setAction(Intent.ACTION_MAIN);
				// NEW_TASK with CLEAR_TOP lets this start from a tracking callback even while the
				// activity is in the background.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
				myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				myIntent.putExtra("fromParent", false);
				// For a wearable the intent is not started now; it becomes the notification's
				// content intent.
				if (!isWearableNotification){
					TravellerAudioGuideActivity.this.startActivity(myIntent);
				} else {
					showWearableNotification(myIntent);
				}
				
			}
		}
		
	}
	
	/**
	 * The content's POI map, keyed by hot-point Location; onHotPointHit ignores any hit whose
	 * location is not a key here.
	 */
	private HashMap<Location, LocationDescriptor> hotPointToDescriptor = null;
	
	/**
	 * A non-null location is stored as is. For null the fallback is the lowest-index POI of the
	 * selected neighborhood, then the city centre; if no content is loaded the old value stays.
	 */
	static public void setCurrentLocation(Location newLocation) {
		if (newLocation != null)
			currentLocation = newLocation;
		else {
			String selNeigh = MainActivity.getSelectedNeighborhoodId();
			LocationDescriptor lloc = null;
			if ((selNeigh != null) && (selNeigh.length() > 0)){
				lloc = TravellerAudioGuideActivity.getFirstInNeighbourhood(selNeigh);
			}
			if (lloc != null) {
				currentLocation = lloc.getHotPoint();
			} else if (content != null){
				// getContent(null) never loads a guide, which is why content is checked just
				// above.
				currentLocation = TravellerAudioGuideActivity.getContent(null).getCity().getLocation();
			}
		}
	}
	
	/**
	 * Builds the adapter on first use, then reconciles it with the landmarks array instead of
	 * replacing it. Example: adapter [A,B,C] and landmarks [B,D]: B is found and dropped from the
	 * set, A and C go to toRemove, D is appended, giving [B,D], which is then sorted with
	 * LocationDescriptor.compareTo.
	 */
	private synchronized void sortLandmarks(){
		if ((landmarks != null) && (landmarksList != null)){
			LocationDescriptorAdapter adapter = null;
			if (landmarksList.getAdapter() == null) {
				adapter = new LocationDescriptorAdapter(TravellerAudioGuideActivity.this,R.layout.landmarks_list_item, landmarks, actionListener);
				landmarksList.setAdapter(adapter);
			} else {
				adapter = (LocationDescriptorAdapter)landmarksList.getAdapter();
			}
			
			// LinkedHashSet keeps the array order for the items appended below and makes the
			// membership checks cheap.
			LinkedHashSet<LocationDescriptor> locSet = new LinkedHashSet<LocationDescriptor>(Arrays.asList(landmarks));
			ArrayList<LocationDescriptor> toRemove = new ArrayList<LocationDescriptor>();
			for (int i = 0; i < adapter.getCount(); i++){
				LocationDescriptor loc = adapter.getItem(i);
				if (locSet.contains(loc)){
					locSet.remove(loc);
				} else {
					toRemove.add(loc);
				}
			}
			
			for (LocationDescriptor locationDescriptor : toRemove) {
				adapter.remove(locationDescriptor);
			}
			
			for (LocationDescriptor locationDescriptor : locSet) {
				adapter.add(locationDescriptor);
			}
			
			adapter.sort(
				new Comparator<LocationDescriptor>() {
	
					@Override
					public int compare(	LocationDescriptor lhs,
							LocationDescriptor rhs) {
						return lhs.compareTo(rhs);
					}
				}
			);
			
			adapter.notifyDataSetChanged();
			landmarksList.invalidateViews();
			landmarksList.scrollBy(0, 0);
		} else if (mFragmentAdapter != null){
			for (LandmarksPivotFragment fragment : fragments) {
				fragment.sortLandmarks();
			}
		}
	}
	
	public static void addSortFragment(LandmarksPivotFragment fragment){
		fragments.add(fragment);
	}
	
	public static LocationDescriptor getActiveLocation(){
		return selectedLandmark;
	}
	
	public static void setActiveLocation(LocationDescriptor loc){
		selectedLandmark = loc;
	}
	
	static public Point getBarrierPointHit(){
		return barrierPointHit;
	}
	
	@Override
	protected void onResume() {
		try {
			
			super.onResume();
			
			if (adBottom != null){
				adBottom.resume();
			}
			
			// The stored forwardToPOI preference is dropped on every resume; only the intent extra
			// decides forwarding.
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("forwardToPOI");
			editor.commit();
			
			Intent intent = getIntent();
			// The extra is removed once it is used, so later resumes do not forward again. A
			// successful forward returns early, skipping service binding and list refresh until
			// the next resume.
			if ((intent != null) && intent.hasExtra("forwardToPOI")){
				String forwardPOI = intent.getExtras().getString("forwardToPOI");
				intent.removeExtra("forwardToPOI");
				LocationDescriptor locDesc = getContent(this).getPOIbyID(forwardPOI);
				if (locDesc != null){
					selectedLandmark = locDesc;
					selectedLandmark.setAutoPlayback(false);
					Intent myIntent = new Intent(TravellerAudioGuideActivity.this,  DetailsActivity.class);
					myIntent.putExtra("fromParent", true);
					this.startActivityForResult(myIntent,0);
					return;
				}
			}
			
			// A forced exit finishes the activity and shows the home screen; the rest of this
			// method still runs.
			if (MainActivity.forceExit) {
				MainActivity.forceExit = false;
				finish();
				Intent intent2 = new Intent(Intent.ACTION_MAIN);
				intent2.addCategory(Intent.CATEGORY_HOME);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			}
	
			setOrientation(this);
			
			// Place markers are built before the map resumes so showPlaces at the end can add
			// them.
			if (osmMapView != null) {
				createOSMOverlayItems();
				osmMapView.onResume();
			}
			if (pathOverlay != null) {
				pathOverlay.setShown(prefs.getBoolean("prefDrawMap", false));
				pathOverlay.setUnits(prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0"));
			}
			if (itemizedOverlayOSM != null) itemizedOverlayOSM.setUnits(prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0"));

			if (getContent(this) != null) {
				activeCity = getContent(this).getCity();
				// Both arrays briefly share one instance; the filters below assign a new array to
				// landmarks.
				landmarksRaw = landmarks = getContent(this).getPOIs();
				AnimTile.setTilesCount(landmarksRaw.length);
				// Same fallback chain as setCurrentLocation(null), used when no fix has arrived
				// yet.
				if (currentLocation == null) {
					String selNeigh = MainActivity.getSelectedNeighborhoodId();
					LocationDescriptor lloc = null;
					if ((selNeigh != null) && (selNeigh.length() > 0)){
						lloc = TravellerAudioGuideActivity.getFirstInNeighbourhood(selNeigh);
					}
					if (lloc != null) {
						currentLocation = lloc.getHotPoint();
					} else {
						currentLocation = getContent(this).getCity().getLocation();
					}
				}
				
				// Binding happens only while the matching feature is enabled in preferences;
				// onPause undoes both bindings.
				if (prefs.getBoolean("prefTracking", true))
					doBindService();
				if (prefs.getInt("shareLocationMode", LocationSharingService.LOCATION_SHARING_DISABLED) != LocationSharingService.LOCATION_SHARING_DISABLED)
					doBindLocationSharingService();
			}
			
			sortType = prefs.getInt("prefSort",SORT_BY_INDEX);
			filterByDistance = prefs.getBoolean("prefLocalPOISOnly", false) && prefs.getBoolean("prefTracking", true);
			filterByDistance = false;
			// The preference is a string parsed as metres; a non-numeric value throws and the
			// outer catch ends the resume here.
			filterDistance = Float.parseFloat(prefs.getString("prefPOIShowDistance", "2000"));
			
			// Normal mode applies neighborhood, visited, hidden and distance filters, sorts, then
			// scrolls to the pending selection once and clears it.
			if (!editMode) {
				filterPOIsByDistance();
				sortLandmarks();
				if (selectedLandmark != null) {
					focusElement(selectedLandmark);
					selectedLandmark = null;
				}
			} else {
				// Edit mode applies only the neighborhood filter, so hidden and visited POIs
				// remain listed.
				if (getContent(this).isNeighborhoodsActive()) {
					landmarks = filterPOIsByNeighborhood(landmarksRaw, MainActivity.getSelectedNeighborhoodId());
				} else {
					landmarks = landmarksRaw;
				}
				sortLandmarks();
			}
			
			if (prefs.getBoolean("prefShowProgressBar", true)){
				LinearLayout progressLayout = (LinearLayout) findViewById(R.id.visitProgressLayout);
				if (progressLayout != null) {
					progressLayout.setVisibility(View.VISIBLE);
					// The bar shows the visited percentage from calcProgress.
					int progress = calcProgress();
					ProgressBar progressBar = (ProgressBar)findViewById(R.id.visitProgressBar);
					progressBar.setProgress(progress);
				}
			} else {
				LinearLayout progressLayout = (LinearLayout) findViewById(R.id.visitProgressLayout);
				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}
			}
			
			showPlaces();
		}catch(Throwable e){
			Helpers.saveStackToFile(e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Counts non-hidden POIs in the selected neighborhood, or in the whole guide when none is
	 * selected, and the visited ones among them. Integer division rounds down: 7 of 9 gives 700/9
	 * = 77. An empty selection reports 100.
	 */
	private int calcProgress(){
		int cnt = 0;
		int total = 0;
		String neighborhoodId = MainActivity.getSelectedNeighborhoodId();
		for (int i = 0; i < landmarksRaw.length; i++){
			if ((neighborhoodId == null) || (neighborhoodId.length() <= 0) || 
					landmarksRaw[i].getNeighborhoodId().equals(neighborhoodId)) {
				if (!landmarksRaw[i].isHidden()){
					total += 1;
					if (landmarksRaw[i].isVisited()) cnt += 1;
				}
			}
		}
		return (total == 0 ? 100 : cnt*100/total);
	}
	
	/**
	 * Matches by reference, not by id, and scrolls the grid to that index; nothing happens when
	 * the element is absent or there is no grid.
	 */
	private void focusElement(LocationDescriptor element){
		for (int i = 0; i < landmarks.length; i++){
			if (landmarks[i] == element){
				if (landmarksList != null){
					landmarksList.requestFocusFromTouch();
					landmarksList.setSelection(i);
				}
				break;
			}
		}
	}
	
	/**
	 * Restores saved zoom and centre. A saved centre more than 15 km (distanceTo is in metres)
	 * from contentCenter is replaced by contentCenter while the zoom is kept. If any value is
	 * missing, the centre is contentCenter and a missing zoom becomes 15; a saved zoom is kept
	 * even when the position is missing.
	 */
	private void setLastLocation(SharedPreferences pref, Location contentCenter){
		 if (osmMapView != null){
			 int latE6 = pref.getInt(MAP_LAST_POSITION_LAT_PREF, -1);
			 int lngE6 =  pref.getInt(MAP_LAST_POSITION_LNG_PREF, -1);
			 // The -1 default survives the byte cast as -1, so the checks below still detect it.
			 byte lastZoom = (byte) pref.getInt(MAP_LAST_ZOOM_LEVEL_PREF, -1);
			 GeoPoint lastLoc;
			 if ((latE6 != -1) && (lngE6 != -1) && (lastZoom != -1)){
				lastLoc = new GeoPoint(latE6,lngE6);
				Location savedLocation = new Location("defualt"); 
				savedLocation.setLatitude(lastLoc.getLatitude());
				savedLocation.setLongitude(lastLoc.getLongitude());
				if (savedLocation.distanceTo(contentCenter) > 15000){
					lastLoc = new GeoPoint(contentCenter.getLatitude(),contentCenter.getLongitude());
				}
			 } else {
				 if ( lastZoom == -1) lastZoom = 15;
				lastLoc = new GeoPoint(contentCenter.getLatitude(),contentCenter.getLongitude());
			 }
			 
			 osmMapView.getController().setZoom(lastZoom);
		     osmMapView.getController().setCenter(lastLoc);
		 }
	}
	
	@Override
	protected void onPause() {
		
		doUnbindService();
		
		doUnbindLocationSharingService();
		
		try {
			if (adBottom != null){
				adBottom.pause();
			}

			if (osmMapView != null) {
				// Zoom and centre are read before the map view pauses and then stored in
				// microdegrees.
				byte lastZoom = osmMapView.getMapPosition().getZoomLevel();
				GeoPoint lastLoc = osmMapView.getMapPosition().getMapCenter();
				osmMapView.onPause();
				if (prefs != null){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(MAP_LAST_ZOOM_LEVEL_PREF, lastZoom);
					editor.putInt(MAP_LAST_POSITION_LAT_PREF, lastLoc.latitudeE6);
					editor.putInt(MAP_LAST_POSITION_LNG_PREF, lastLoc.longitudeE6);
					editor.commit();
				}
			}
			
			if (myLocationOverlayOSM != null) {
				myLocationOverlayOSM.disableMyLocation();
			}
			
			// Visit flags are persisted on every pause, so a process kill keeps them.
			if (content != null) content.savePOIsState();
			

			try {
				// The engine is shut down only after checkTTS ran; before that it is still needed
				// for the probe.
				if (ttsChecked && (mTts != null)) {
					mTts.stop();
					mTts.shutdown();
					mTts = null;
				}
			} catch (Exception ex) {ex.printStackTrace();}
			
			
	
			super.onPause();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
		
	/**
	 * Each category is built only while its preference is on and its vector is still empty, so
	 * repeated resumes do not duplicate markers. A category first enabled later is built on the
	 * next resume.
	 */
	private void createOSMOverlayItems(){
        if (prefs.getBoolean("prefShowBars",true) && (barOverlayItems.size() == 0)){
            for (Place place : getContent(this).getBars()) {
            	Location hp = place.getHotPoint();
            	barOverlayItems.add(new OSMPlaceOverlayItem(new GeoPoint(hp.getLatitude(), hp.getLongitude()), this,
            			place, false));
            }
        }
        if (prefs.getBoolean("prefShowHotels",true)  && (hotelOverlayItems.size() == 0)){
            for (Place place : getContent(this).getHotels()) {
            	Location hp = place.getHotPoint();
            	hotelOverlayItems.add(new OSMPlaceOverlayItem(new GeoPoint(hp.getLatitude(), hp.getLongitude()), this,
            			place, false));
            }
        }
		
        if (prefs.getBoolean("prefShowRestaurants",true)  && (restaurantOverlayItems.size() == 0)){
            for (Place place : getContent(this).getRestaurants()) {
            	Location hp = place.getHotPoint();
            	restaurantOverlayItems.add(new OSMPlaceOverlayItem(new GeoPoint(hp.getLatitude(), hp.getLongitude()), this,
            			place, false));
            }
        }
        
	}
	
	/**
	 * Adds or removes every place marker according to the current preferences; it is called at the
	 * end of onResume and after settings return. It relies on itemizedOverlayOSM existing whenever
	 * osmMapView does, which initMap guarantees.
	 */
	private void showPlaces(){
		Drawable userImg = this.getResources().getDrawable(android.R.drawable.star_on);
        if (osmMapView != null){
            for (OSMPlaceOverlayItem item : barOverlayItems){
            	if (prefs.getBoolean("prefShowBars",true)) itemizedOverlayOSM.addOverlay(item);
            	else itemizedOverlayOSM.removeOverlay(item);
            }
            for (OSMPlaceOverlayItem item : restaurantOverlayItems){
            	if (prefs.getBoolean("prefShowRestaurants",true)) itemizedOverlayOSM.addOverlay(item);
            	else itemizedOverlayOSM.removeOverlay(item);
            }
            for (OSMPlaceOverlayItem item : hotelOverlayItems){
            	if (prefs.getBoolean("prefShowHotels",true)) itemizedOverlayOSM.addOverlay(item);
            	else itemizedOverlayOSM.removeOverlay(item);
            }
        } 

	}
	
	/**
	 * Returns the POI with the smallest index in the neighborhood, or null when none matches; on
	 * equal indexes the first one iterated wins. The content must already be loaded, because
	 * getContent(null) does not load it.
	 */
	static protected LocationDescriptor getFirstInNeighbourhood(String neighbourhoodId){
		LocationDescriptor result = null;
		int minIndex = Integer.MAX_VALUE;
		for (LocationDescriptor loc : getContent(null).getPointsOfInterest().values()){
			if (!neighbourhoodId.equals(loc.getNeighborhoodId())) continue;
			if (loc.getIndex() < minIndex) {
				result = loc;
				minIndex = loc.getIndex();
			}
		}
		return result;
	}
	
	/**
	 * Sets the map type preference to topographic, points the map at the guide's content.map file,
	 * creates the marker overlay once, adds a marker for every listed landmark, picks the starting
	 * view, opens the drawer and wires its recentering, then loads the saved path.
	 */
	private void initMap(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        
        String selNeigh = MainActivity.getSelectedNeighborhoodId();
		LocationDescriptor lloc = null;
		if ((selNeigh != null) && (selNeigh.length() > 0)){
			lloc = TravellerAudioGuideActivity.getFirstInNeighbourhood(selNeigh);
		}
        
        setNewPreference("prefMapType", new Integer(MAP_TOPO));
        
	        osmMapView = (MapView)findViewById(R.id.list_osmmap_view);
	        
	        osmMapView.setBuiltInZoomControls(true);
	        osmMapView.setClickable(true);
	        osmMapView.setFocusable(true);
	        osmMapView.getMapZoomControls().setZoomControlsGravity(Gravity.BOTTOM|Gravity.LEFT);
	        
	        osmMapView.setMapFile(new File(MainActivity.CONTENT_DIR_PATH + "/content.map"));
	    
	        
	        // The star marker is scaled to 60 %, truncating: a 48 px image becomes 28 px.
	        Bitmap orgBmp = BitmapFactory.decodeResource(this.getResources(), android.R.drawable.star_on);
	        double scaleRatio = 0.6;
	        Drawable drawable = new BitmapDrawable(Bitmap.createScaledBitmap(orgBmp, (int)(orgBmp.getWidth()*scaleRatio), (int)(orgBmp.getHeight()*scaleRatio), true));
	        drawable.setLevel(1);
	        
	        if (itemizedOverlayOSM == null){
		        itemizedOverlayOSM = new OSMCustomItemizedOverlay(this,drawable);
		        itemizedOverlayOSM.setUnits(prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0"));
		        
		        osmMapView.getOverlays().add(itemizedOverlayOSM);
		        itemizedOverlayOSM.addListener(this);
		        
		        // Feeds the overlay the stored fix only when its provider is not location_decoder
		        // and its timestamp is more than 5 seconds old.
		        if ((currentLocation != null) && !currentLocation.getProvider().equals("location_decoder")){
		    		if (currentLocation.getTime() + 5000 < System.currentTimeMillis()){
		        		itemizedOverlayOSM.onLocationChanged(currentLocation);
		        		itemizedOverlayOSM.requestRedraw();
		    		}
		    	}
		        
		        createOSMOverlayItems();
	        }

	        // Markers for the current landmarks array are added on every call, and nameToPOI is
	        // rebuilt from the same loop.
	        nameToPOI.clear();
	        for (LocationDescriptor landmark : landmarks){
	        	Location hp = landmark.getHotPoint();
				OSMOverlayItem item =new OSMOverlayItem(landmark.getName(),landmark.getShortInfo(),
														new GeoPoint(hp.getLatitude(),hp.getLongitude()), this, landmark);
				itemizedOverlayOSM.addOverlay(item);		
				nameToPOI.put(Helpers.getDisplayText(landmark.getName()), landmark);
	        }
	        
	        
	        // The marker overlay also draws the recorded path and shared locations.
	        pathOverlay = itemizedOverlayOSM; 
	        locationSharingOverlay = itemizedOverlayOSM;
	        
	        // Reference point is the first POI of the selected neighborhood, else the city centre.
	        // With no fix, or a fix more than 25 km from it, the saved view is checked against the
	        // reference; otherwise against the fix.
	        Location cl = getContent(this).getCity().getLocation();
	        if (lloc != null) {
	        	cl = lloc.getHotPoint();
	        }
	        
	        if ((currentLocation == null) || (currentLocation.distanceTo(cl) > 25000)){
	        	setLastLocation(prefs, cl);
	        } else {
	        	setLastLocation(prefs, currentLocation);
	        }
	        
            drawer = (SizableSlidingDrawer)findViewById(R.id.drawer);
            if (drawer != null){
            	// The drawer opens 200 ms later; the timer thread cannot touch views, so it posts
            	// to the UI thread.
            	new Timer().schedule(new TimerTask(){

					@Override
					public void run() {
						TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

							@Override
							public void run() {
				                drawer.open();
							}
						});
					}
            		
            	},200);
            	// Opening and closing shift the map by the drawer offset, keeping the same
            	// geographic point in the middle of the visible area.
            	drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){

            		public void onDrawerOpened() {
	        	        if (osmMapView != null){
	        		        centerMap();
	        		    }
					}
            		
            	});
            	
            	drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){

            		public void onDrawerClosed() {
	        	        centerMap();
					}
            		
            	});
            }
            
            setupPathOverlay();
	        
    }

	/**
	 * Moves the map centre by half the list width: right when the drawer is open, left when
	 * closed, so the two shifts cancel out. Any failure, such as a missing list, leaves the map
	 * untouched.
	 */
	private void centerMap()
	{
		try{
	        if (osmMapView != null){
		        Projection proj = this.osmMapView.getProjection();
				android.graphics.Point scrPt = new android.graphics.Point();
				proj.toPixels(this.osmMapView.getMapPosition().getMapCenter(), scrPt);
				int offset = this.osmMapView.getWidth()/2 - (this.osmMapView.getWidth() - landmarksList.getWidth())/2;  
				if (drawer.isOpened()) scrPt.x += offset;
				else scrPt.x -= offset;
				GeoPoint newDest = proj.fromPixels(scrPt.x, scrPt.y);
			    this.osmMapView.getController().setCenter(newDest);
		    }
		} catch (Exception ex){
		}
	}
	
	/**
	 * Draws the path as a 5 px blue line and loads the stored path for the current guide id,
	 * passing false where setContent passes true.
	 */
	private void setupPathOverlay(){
		
		if (pathOverlay != null){
	        Paint pathPaint = new Paint();
	        pathPaint.setStrokeWidth(5);
	        pathPaint.setColor(Color.BLUE);
	                    	        
	        pathOverlay.setPathPaint(pathPaint);
	        pathOverlay.loadFromFile(getContent(this).getID(), false);
		}
        
	}
	
	/**
	 * If no activity handles the install-voice-data intent there is no engine; the check is marked
	 * done so the toast appears once. Otherwise the system voice-data check starts and reports
	 * back under TTS_DATA_CHECK_CODE.
	 */
	private void initTTS(){
        PackageManager pm = getPackageManager();                                                              
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        ResolveInfo resolveInfo = pm.resolveActivity(installIntent,PackageManager.MATCH_DEFAULT_ONLY);
        if( resolveInfo == null ) {
        	//No TTS engine in the system
        	SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(SPEECH_ENGINE_CHECK_DONE, true);
            editor.commit();
            this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					try {
						Helpers.showToast(TravellerAudioGuideActivity.this, "Your phone is missing a Text-to-Speech (TTS) module. The guide will be unable to read sigths description. Please, install any TTS module to enjoy all features.");
					} catch (Exception e){}
	            }
            	
            });
        } else {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, TTS_DATA_CHECK_CODE);
        }
	}
    
    /**
     * Finishes and restarts this activity so onCreate chooses its layout again.
     */
    private void relaunch(){
    	finish();
        Intent myIntent = new Intent(TravellerAudioGuideActivity.this, TravellerAudioGuideActivity.class);
        myIntent.setAction(Intent.ACTION_MAIN);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(myIntent);
    }
    /**
     * Returns false when the package manager does not know the package.
     */
    boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
           PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
           if(pi != null) {
               installed = true;
           }
        } catch (PackageManager.NameNotFoundException e) {
        }
    
        return installed;
     }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both contact request codes read only the first row of the returned contact.
		if (((requestCode == PICK_CONTACT) || (requestCode == PICK_CONTACT_SMS))
				&& (resultCode == RESULT_OK) ) {

			Uri contactData = data.getData();
			Cursor c = managedQuery(contactData, null, null, null, null);

			if (c.moveToFirst()) {

				c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

				String hasNumber = c.getString(c
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				// HAS_PHONE_NUMBER arrives as the string "1" or "0".
				if (hasNumber.equalsIgnoreCase("1")) {
					String cNumber = c.getString(c
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

					// The number is used only while the SMS dialog's send button exists.
					if ((sendLocSMSButton != null) && (cNumber != null)) {
						sendLocSMSButton.setEnabled(true);
						if (sendLocContactSMSText != null) {
							sendLocContactSMSText.setText(cNumber);
						}
						sendLocContactNumberSMS = cNumber;
					}
					return;
				}
				
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						if (sendLocSMSButton != null){
							sendLocSMSButton.setEnabled(false);
						}
						
						Helpers.showToast(TravellerAudioGuideActivity.this, "Unfortunatelly, the selected contact does not have a phone number assigned.");
					}
				});	
				return;
			}
		} 
		
		// Settings report 1 to ask for a rebuild; the activity restarts only when the display is
		// rotated 90 or 270 degrees. Place markers are refreshed in every case.
		if (requestCode == SETTINGS_REQUEST) {
			if (resultCode == 1) {
				try {
					WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
					Display display = manager.getDefaultDisplay();
					int rot = display.getRotation();
					if ((rot == Surface.ROTATION_90) || (rot == Surface.ROTATION_270)) {
						relaunch();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			showPlaces();
		}
		
        // On a passing voice check the first call creates the engine, and its init listener runs
        // checkTTS 250 ms later on a timer thread; a later pass only shuts the existing engine
        // down. A failing check launches the installer once.
        if(requestCode == TTS_DATA_CHECK_CODE){
        	if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS){
        		if (ttsInited){
        			try{
	        			if (mTts != null) {
	        				mTts.stop();
	        				mTts.shutdown();
	        				mTts = null;
	        			}
        			} catch (Exception ex){ex.printStackTrace();}
        		} else { 
        			ttsInited = true;
                    TextToSpeech.OnInitListener textInitListener = new TextToSpeech.OnInitListener() {

						@Override
						public void onInit(int status) {
							if (status == TextToSpeech.SUCCESS){
								new Timer().schedule(new TimerTask(){

									@Override
									public void run() {
										checkTTS();
									}
									
								}, 250);
							}
						}
            			
        			};
        			
        			mTts = new TextToSpeech(this, textInitListener);
        			Log.i("TPG", String.valueOf(mTts));
        		}
        	} else {
				if (!prefs.getBoolean(SPEECH_ENGINE_INSTALL_DATA_DONE, false)) {
					SharedPreferences.Editor editor = prefs.edit();
		            editor.putBoolean(SPEECH_ENGINE_INSTALL_DATA_DONE, true);
		            editor.commit();
					Intent installIntent = new Intent();
	                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	                startActivity(installIntent);
				}
			}
		}
	}
	
	/**
	 * Candidates tried after the system default engine, in this order; the first two are the
	 * preferred packages that are saved without asking.
	 */
	private static final String[] SPEECH_ENGINES_LIST = new String[]{ IVONA_TTS_ENGINE, SVOX_TTS_ENGINE, "com.loquendo.tts.susan", "com.svox.pico", "com.marvin.espeak" };
	
	private static boolean ttsInited = false;
	private static TextToSpeech mTts = null;
	/**
	 * Runs once. The default engine is tried first, then each candidate not already listed. Each
	 * installed one is selected and asked for English, and those that accept are kept in order, so
	 * the default wins whenever it supports English. A preferred package is saved silently; any
	 * other asks the user; none found offers an install. It runs on a timer thread, so dialogs are
	 * posted to the UI thread.
	 */
	private void checkTTS() { 
		if (!ttsChecked && mTts != null){
			ttsChecked = true;
			
			String defaultEngine = mTts.getDefaultEngine();
			Vector<String> engines = new Vector<String>();
			
			engines.add(defaultEngine);
			for (int i = 0; i < SPEECH_ENGINES_LIST.length; i++){
				if (!engines.contains(SPEECH_ENGINES_LIST[i])) engines.add(SPEECH_ENGINES_LIST[i]);
			}
			
			Vector<String> suitableEngines = new Vector<String>();
			for (String enginePackage: engines){
				try {
					if (isPackageInstalled(this, enginePackage)){
						int result = mTts.setEngineByPackageName(enginePackage);
						
						if (result == TextToSpeech.SUCCESS){
					        result = mTts.setLanguage(Locale.ENGLISH);
					        if ((result != TextToSpeech.LANG_MISSING_DATA)
					                    && (result != TextToSpeech.LANG_NOT_SUPPORTED)) {
					                // language is supported.
					    		suitableEngines.add(enginePackage);
					    	}
							mTts.shutdown();
						}
					
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
			
			mTts.stop();
			mTts.shutdown();
			// A build whose app_store string is not "play" gets web pages instead of store links.
			final boolean nonPlay = !getResources().getString(R.string.app_store).equalsIgnoreCase("play");
			if (suitableEngines.size() > 0) {
				
				final String selectedEngine = suitableEngines.firstElement();
				
				if (selectedEngine.equalsIgnoreCase(IVONA_TTS_ENGINE) || selectedEngine.equalsIgnoreCase(SVOX_TTS_ENGINE)){
					SharedPreferences.Editor editor = prefs.edit();
		            editor.putBoolean(SPEECH_ENGINE_CHECK_DONE, true);
		            editor.putString(SELECTED_SPEECH_ENGINE, selectedEngine);
		            editor.commit();
				} else {
				
					this.runOnUiThread(new Runnable(){
			
						@Override
						public void run() {
							
							AlertDialog.Builder builder = new AlertDialog.Builder(TravellerAudioGuideActivity.this);
							builder.setMessage("Your phone supports English Text-to-Speech (TTS) engine, but we would " +
									"like to propose you two alternative engines (IVONA or SVOX), which we believe produce better experience. " +
									"Do you want to continue using you current engine or try to install one of the recommended?");
							
							DialogInterface.OnClickListener engineDialogListener = new DialogInterface.OnClickListener() {
					        	 public void onClick(DialogInterface dialog, int which) {            	
					        		
					                 switch (which){
				                        case DialogInterface.BUTTON_POSITIVE:
				                        	SharedPreferences.Editor editor = prefs.edit();
				                            editor.putBoolean(SPEECH_ENGINE_CHECK_DONE, true);
				                            editor.putString(SELECTED_SPEECH_ENGINE, selectedEngine);
				                            editor.commit();
					                        break;
					
					                    case DialogInterface.BUTTON_NEGATIVE:
					                    	 try{
					                        	 Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					                             .setData(nonPlay ? Uri.parse("http://svoxmobilevoices.wordpress.com/") : Uri.parse("market://details?id="+SVOX_TTS_ENGINE));
					                        	 startActivity(goToMarket);
					                         } catch (Exception e){
					                        	 e.printStackTrace();
					                         }
					                    	break;
					                
					                    case DialogInterface.BUTTON_NEUTRAL:
					                        try{
					                       	 Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					                            .setData(nonPlay ? Uri.parse("http://mobile.ivona.com/") : Uri.parse("market://details?id="+IVONA_TTS_ENGINE));
					                       	 startActivity(goToMarket);
					                        } catch (Exception e){
					                       	 e.printStackTrace();
					                        }
				                        	break;
				                	 }
					        	 }
					         };
					         
				        builder.setPositiveButton("Continue", engineDialogListener);
					    builder.setNeutralButton("Install IVONA", engineDialogListener);
					    builder.setNegativeButton("Install SVOX", engineDialogListener);
					    builder.show(); 
					    
					}
				});
				}
				
			} else {

				this.runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
			            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    switch (which){
			                        case DialogInterface.BUTTON_POSITIVE:
					                    try{
					                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					                            .setData(nonPlay ? Uri.parse("http://mobile.ivona.com/") : Uri.parse("market://details?id="+IVONA_TTS_ENGINE));
					                        	startActivity(goToMarket);
					                    } catch (Exception e){
					                    	e.printStackTrace();
					                    }
					                    break;
		
					                case DialogInterface.BUTTON_NEGATIVE:
					                    
					                    break;
					            }
			                }
			            };
			            AlertDialog.Builder builder = new AlertDialog.Builder(TravellerAudioGuideActivity.this);
			            builder.setMessage("Your phone is missing English Text-to-Speech (TTS) engine. " +
			            		"Do you want to install recommended TTS engine? After installing the engine you need first to activate the engine in settings and install English language package. Please, follow the TTS installation instructions.").setPositiveButton("Yes", dialogClickListener)
			                .setNegativeButton("No", dialogClickListener).show();
					}
				});	
			}
			
		}
	}
	
	/**
	 * Maps the stored value to sensor, landscape or portrait and requests it only when it differs
	 * from the current request; an unknown value leaves orientation alone. It is static so other
	 * activities can apply the same preference.
	 */
	static public void setOrientation(Activity activity){
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName()+"_preferences", MODE_PRIVATE);
		String orientation = prefs.getString("prefInterfaceOrientation", "auto");
		if (orientation.equals("auto")){
    		if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR){
    			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    		}
    	} else if (orientation.equals("landscape")){
    		if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (orientation.equals("portrait")){
			if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	private boolean mIsLocationSharingBound = false;
	
	/**
	 * Walks the SMS inbox and passes messages younger than 12 hours (43,200,000 ms) to
	 * SmsTransciever; a row that fails to parse is skipped.
	 */
	private void loadStoredSharedLocations(){
		Cursor cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);

		if (cursor.moveToFirst()) { // must check the result to prevent exception
		   do {
		      try {
		    	  String address = cursor.getString(cursor.getColumnIndexOrThrow("address")); 
		    	  String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
		    	  long time = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("date")));
		    	  
		    	  Date date = new Date(time);
		    	  String sDate = date.toLocaleString();
		    	  
		    	  long now = System.currentTimeMillis();
		    	  
		    	  if ((date.getTime() + 12*60*60*1000) > now) //Don't show older than half day 
		    	  {
		    		  SmsTransciever.processSMSMessage(body, address, time, TravellerAudioGuideActivity.this);
		    	  }

		      } catch (Exception e){
		    	  e.printStackTrace();
		      }
		   } while (cursor.moveToNext());
		   
		   if (Debug.isDebuggerConnected()){
		   }
		}
	 }

	/**
	 * Last known location captured when the menu is prepared; it decides the sharing flow and is
	 * the location sent by SMS.
	 */
	private Location currShareLocation;
	 
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the action bar, opens preferences before anything reads them, initialises the
		// path database, applies orientation, then builds the layout and services inside a
		// Throwable catch.
		super.onCreate(savedInstanceState);
		
		Helpers.setupActionBar(this);
		
		prefs = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
		
		PathOverlayHelper.initDB(this);
		
		setOrientation(this);
		
		try {

			isMapActive = false;
			// Landscape always gets the map layout; portrait gets the list layout, as a pager or a
			// single grid.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setContentView(R.layout.landmarks_list_horizontal_osmdroid_with_ads);

				landmarksList = (GridView) findViewById(R.id.landmarks_list_horiz);
				TextView cityTitle = (TextView) findViewById(R.id.cityNameTitle);
				cityTitle.setText(getContent(this).getTitle());
				isMapActive = true;
				
				Display display = getWindowManager().getDefaultDisplay();
				display.getWidth();
				
				LinearLayout layoutView = (LinearLayout) findViewById(R.id.listLayout);
				// The ad view is removed from the layout when ads are disabled by either flag.
				if (MainActivity.FacebookLike || MainActivity.AdsRemoved){
					layoutView.removeView(findViewById(R.id.ad_landmarks));
				}

			} else {

				setContentView(R.layout.landmarks_list_with_ads);
				
				// The pager is used only when the guide has neighborhoods and the preference asks
				// for it.
				if (getContent(this).isNeighborhoodsActive() && prefs.getBoolean(NEIGHBORHOOD_VIEW, false)) {
					TextView switchViewText = (TextView) findViewById(R.id.switchViewText); 
					switchViewText.setText("Switch to single list view");
					
					// Undoes the hiding done in onRetainCustomNonConfigurationInstance.
					LandmarksPivotFragment.setHiddenList(false);
					findViewById(R.id.singleViewLayout).setVisibility(View.GONE);
					findViewById(R.id.multiViewLayout).setVisibility(View.VISIBLE);
					
					mPager = (ViewPager)findViewById(R.id.neighborhoods_pager);
					mIndicator = (PageIndicator)findViewById(R.id.neighborhoods_indicator);
					
					
					if (mFragmentAdapter == null){
						mFragmentAdapter = new LandmarksPivotFragmentAdapter(this,getSupportFragmentManager());
					}
			        mPager.setAdapter(mFragmentAdapter);
			        // Page margin depends on the device class; negative margins let neighbouring
			        // pages overlap the current one.
			        if (getResources().getBoolean(R.bool.isTablet)){
			        	mPager.setPageMargin(10);
				        mPager.setOffscreenPageLimit(2);
			        } else if (getResources().getBoolean(R.bool.isSmall)){
			        	mPager.setPageMargin(-15);
				        mPager.setOffscreenPageLimit(2);
			        } else {
			        	mPager.setPageMargin(-60);
				        mPager.setOffscreenPageLimit(2);
			        }
			        mIndicator.setViewPager(mPager);	

				} else {
					findViewById(R.id.singleViewLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.multiViewLayout).setVisibility(View.GONE);

					landmarksList = (GridView) findViewById(R.id.landmarks_list);

					if (getContent(this).isNeighborhoodsActive()){
						findViewById(R.id.viewSwitcher).setVisibility(View.VISIBLE);
	
						TextView switchViewText = (TextView) findViewById(R.id.switchViewText); 
						switchViewText.setText("Switch to neighborhoods view");
					} else {
						findViewById(R.id.viewSwitcher).setVisibility(View.GONE);
					}
				}
				

				
				ImageButton viewSwitchButton = (ImageButton) findViewById(R.id.switchViewButton);
				// Flips the preference and restarts the activity with its own intent so onCreate
				// inflates the other view.
				viewSwitchButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						boolean nView = false;
						
						if (!prefs.getBoolean(NEIGHBORHOOD_VIEW, false)) {
							nView = true;
						}
										
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(NEIGHBORHOOD_VIEW, nView);
						editor.commit();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						
						finish();
						
						startActivity(getIntent());
					}

				});

			}
			
			
			initTools();
			
			// Ads load only when none of the three ad-removal checks holds; otherwise the view is
			// hidden and detached where its parent is a LinearLayout.
			if (!MainActivity.AdsRemoved && !MainActivity.FacebookLike && !Helpers.checkIfAdsRemoved(this)){
				adBottom = Helpers.InitAds(this,R.id.ad_landmarks);
			} else {
				View adView = findViewById(R.id.ad_landmarks);
				if (adView != null){
					adView.setVisibility(View.GONE);
				}
				
				// In landscape the ad view may already have been removed above.
				ViewParent parent = adView != null ? adView.getParent() : null;
				if (parent instanceof LinearLayout){
					((LinearLayout)parent).removeView(adView);
				}
			}
		
			getContent(this);
			// Landmarks are loaded only once per process because the arrays are static; onResume
			// refreshes them.
			if (landmarks == null) {
				landmarks = landmarksRaw = getContent(this).getPOIs();
			}
			
			// Hits are matched against the content's own map, so its keys must be the Location
			// objects the tracking service reports.
			hotPointToDescriptor = getContent(this).getPointsOfInterest(); 
			rebuildBarrierPoints();
			
			// Started rather than only bound, so tracking outlives the bindings made in onResume.
			if (prefs.getBoolean("prefTracking", true)){
				Intent intent = new Intent(this, TrackingService.class);
				startService(intent);
			}
			
	        // List mode still needs a path overlay so visits and fixes are recorded without a map.
	        if (isMapActive){
					
					initMap();
					
			} else {
				pathOverlay = new OSMPathOverlay(this);
				pathOverlay.setUnits(prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0"));
				setupPathOverlay();
			}
	        
	        if (!prefs.getBoolean(SPEECH_ENGINE_CHECK_DONE, false) && !ttsInited){ 
	        	initTTS();
	        }
	        
	        if (prefs.getInt("shareLocationMode", LocationSharingService.LOCATION_SHARING_DISABLED) != LocationSharingService.LOCATION_SHARING_DISABLED){
				Intent intent = new Intent(this, LocationSharingService.class);
				startService(intent);
	        }
	        
	        // Registers for incoming location SMS and contact-pick events from the add-on.
	        SmsTransciever.setListener(this);
	        SmsAddonTransciever.setListener(this);
	        SmsAddonTransciever.init(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void initTools(){
        ImageButton cameraButton = (ImageButton) findViewById(R.id.cameraButton);
        ImageButton rotateButton = (ImageButton) findViewById(R.id.rotateButton);
        ImageButton transportButton = (ImageButton) findViewById(R.id.transportButton);
        centerMeButton = (ImageButton) findViewById(R.id.centerMeButton);
        
        // Toggles between auto and landscape; any other stored value, such as portrait, goes back
        // to auto.
        rotateButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				
				
				if (prefs.getString("prefInterfaceOrientation", "auto").equals("auto")){
					editor.putString("prefInterfaceOrientation", "landscape");
					Helpers.showToast(TravellerAudioGuideActivity.this, "You have selected landscape orientation, the map will remain visible.");
				} else {
					editor.putString("prefInterfaceOrientation", "auto");
					Helpers.showToast(TravellerAudioGuideActivity.this, "You have selected sensor orientation, the interface will change according to the orientation of the screen.");
				}
				
				editor.commit();
				
				setOrientation(TravellerAudioGuideActivity.this);
			}
        	
        });
        
    	// The transport button works only when the guide ships a TransportMap.gif; without it the
    	// button is hidden and the camera button is moved next to the places button.
    	File transportFilePNG = new File(MainActivity.CONTENT_DIR_PATH+"/TransportMap.gif");
    	if (transportFilePNG.exists()){
    		transportButton.setOnClickListener(new View.OnClickListener(){
    
    			@Override
    			public void onClick(View v) {
    				Intent myIntent = new Intent(TravellerAudioGuideActivity.this, TransportActivity.class);
    				startActivity(myIntent);
    			}
            	
            });
    		android.graphics.Point size = new android.graphics.Point();
            WindowManager w = getWindowManager();
            int Measuredwidth;
    		// Display.getSize exists only from HONEYCOMB_MR2 on, so older systems use getWidth.
    		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	           	Display display = w.getDefaultDisplay();
	        	Measuredwidth = display.getWidth();
    		} else {
	            w.getDefaultDisplay().getSize(size);
	            Measuredwidth = size.x;
    		}

    		// On screens narrower than 360 dp the rotate button is hidden in portrait to make room
    		// for the transport button.
    		if (Helpers.convertPixelsToDp(Measuredwidth, this) < 360){
        		rotateButton.setVisibility((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? View.GONE : View.VISIBLE));
    		}
    		
    	} else {
    		transportButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cameraButton.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.placesButton);
    	}
        
        ImageButton gpsButton = (ImageButton) findViewById(R.id.gpsButton);
        // Toggles tracking based on whether the service runs, persisting prefTracking so onResume
        // agrees. Turning it off also resets the icon, disables centring and re-sorts the list.
        gpsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = prefs.edit();
				Intent intent = new Intent(TravellerAudioGuideActivity.this, TrackingService.class);
				if (!TrackingService.isRunning()){
					edit.putBoolean("prefTracking", true);
					edit.commit();
					
					startService(intent);
					doBindService();
					
					TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							Helpers.showToast(TravellerAudioGuideActivity.this, "GPS tracking is now active.\nTraveler Pocket Guide will trigger sights notifications.");
						}
						
					});
				} else {
					edit.putBoolean("prefTracking", false);
					edit.commit();
					
					doUnbindService();
					stopService(intent);
					
					TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							ImageButton gpsButton = (ImageButton) findViewById(R.id.gpsButton);
							if (gpsButton != null){
								gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ico_satelite));
							}
							
							if (centerMeButton != null){
								centerMeButton.setEnabled(false);
							}
							
							Helpers.showToast(TravellerAudioGuideActivity.this, "GPS tracking is off.\nSights notifications will not be triggered.");
							sortLandmarks();
						}
						
					});
				}
			}
        	
        });
        
        if (centerMeButton != null){
    		// Stays disabled until a fix arrives or the tracking service connects.
    		centerMeButton.setEnabled(false);
    		centerMeButton.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				if (currentLocation != null) {
    					GeoPoint newPoint = new GeoPoint(currentLocation.getLatitude(),
    							currentLocation.getLongitude());
    					if (osmMapView != null) {
    						osmMapView.getController().setCenter(newPoint);
    					}
    				}
    			}

    		});
        }
        
        ImageButton placesButton = (ImageButton) findViewById(R.id.placesButton);
        
        placesButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				switchToPlaces();
			}
        	
        });
        
        // INVISIBLE rather than GONE keeps the button's space when the guide has no places at all.
        if ((getContent(this).getBars().size() == 0) && 
        		(getContent(this).getRestaurants().size() == 0) && 
        		(getContent(this).getHotels().size() == 0) && (placesButton != null)) {
        	placesButton.setVisibility(View.INVISIBLE);
        }
        
        // The camera button launches one specific camera package and is disabled when that package
        // is missing.
        if (!isPackageInstalled(this, "com.sec.android.app.camera")){
        	cameraButton.setEnabled(false);
        } else {
        	cameraButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					try{
						startActivity(getPackageManager()
								   .getLaunchIntentForPackage("com.sec.android.app.camera"));
					} catch (Exception ex){
						ex.printStackTrace();
					}
				}
        		
        	});
        }
                
        Helpers.getLanguageForCountry(TravellerAudioGuideActivity.getContent(this).getCity().getCountry());
		
        ImageButton dictionaryButton = (ImageButton)findViewById(R.id.dictionaryButton);
        if (dictionaryButton != null){
        	dictionaryButton.setVisibility(View.VISIBLE);
        	dictionaryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String lang = Helpers.getLanguageForCountry(TravellerAudioGuideActivity.getContent(TravellerAudioGuideActivity.this).getCity().getCountry());
					// A non-English country opens its dictionary directly; an English one asks the
					// user to pick from the available languages.
					if (!lang.equals("en")){
						switchToDictionary(lang);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(TravellerAudioGuideActivity.this);
						builder.setTitle("Select dictionary");
					    final String[] items= Helpers.getAvailableLanguages(); 
					    
					    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int item) {
					            if (item >= 0){
					            	String langSel = Helpers.getLanguageByName(items[item]);
					            	switchToDictionary(langSel);
									dialog.dismiss();
					            }
	    	            		
					        }
					    });

					    AlertDialog alert = builder.create();
					    alert.show();
					}
				}
        		
        	});
        }
	}
	
	/**
	 * Only unvisited POIs are registered, so visited ones no longer trigger hits. With no content
	 * loaded the map keeps its old entries.
	 */
	private static void rebuildBarrierPoints(){
		if (content != null){
			hotPointToBarrierPoints.clear();
			for (LocationDescriptor locDesc : content.getPointsOfInterest().values()) {
				if (!locDesc.isVisited()) {
					hotPointToBarrierPoints.put(locDesc.getHotPoint(), locDesc.getBarrierPoints());
				}
			}

		}		
	}
	
	/**
	 * Order: neighborhood filter, optional removal of visited POIs, removal of hidden ones, then
	 * the distance filter. The result replaces landmarks; the distance branch needs
	 * currentLocation to be non-null.
	 */
	private void filterPOIsByDistance(){
		boolean removeVisited = prefs.getBoolean("prefRemoveVisitedPOIs", false);
		Vector<LocationDescriptor> filteredSet = new Vector<LocationDescriptor>();
		LocationDescriptor[] rawLocations;
		if (getContent(this).isNeighborhoodsActive()) {
			rawLocations = filterPOIsByNeighborhood(landmarksRaw, MainActivity.getSelectedNeighborhoodId());
		} else {
			rawLocations = landmarksRaw;
		}
		for (int i = 0; i < rawLocations.length; i++){
			if (removeVisited && rawLocations[i].isVisited()){
				continue;
			}
			if (!rawLocations[i].isHidden()){
				if (filterByDistance){
					if (currentLocation.distanceTo(rawLocations[i].getHotPoint()) < filterDistance) {
						filteredSet.add(rawLocations[i]);
					}
				} else {
					filteredSet.add(rawLocations[i]);
				}
			}
		}
		landmarks = filteredSet.toArray(new LocationDescriptor[filteredSet.size()]); 
	}
	
	@Override
	public Class getListenerClass() {
		return TravellerAudioGuideActivity.class;
	}
	
	/**
	 * Posts to the UI thread, so it may be called from any thread.
	 */
	private void showToast(String text)
	{
		final String textToToast = text;
		this.runOnUiThread(
			new java.lang.Runnable(){
				public void run()
				{
					Toast toast = Toast.makeText(TravellerAudioGuideActivity.this, 
							textToToast, 
						    Toast.LENGTH_SHORT);
						toast.show(); 
				}
			}
		);
	}

	/**
	 * Saves the old guide's path and visit state first. The path is reloaded only when the new id
	 * differs, compared case-insensitively; reselecting the same guide keeps the path in memory.
	 */
	static public void setContent(GuideContent guideContent) {
		if (content != null) {
			if (pathOverlay != null) pathOverlay.saveToFile(content.getID());
			content.savePOIsState();
		}
		if ((guideContent != null) && (pathOverlay != null)) {
			if ((content == null) || !guideContent.getID().equalsIgnoreCase(content.getID())){
				pathOverlay.loadFromFile(guideContent.getID(), true);
			}
		}
		content = guideContent;
	}

	/**
	 * Loads lazily from the activeGuideID preference and sets the global content directory on the
	 * way. A null context or a missing preference returns whatever is loaded, possibly null.
	 */
	static public GuideContent getContent(Context context) {
		if ((content == null) && (context != null)){
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+"_preferences", MODE_PRIVATE);
			if (prefs.contains("activeGuideID")){
				MainActivity.CONTENT_DIR_PATH = MainActivity.CONTENT_DIR_PATH_BASE + prefs.getString("activeGuideID", "") + "/" ;
				loadGuide(MainActivity.CONTENT_DIR_PATH+"content.xml");
			}
		}
		return content;
	}
	
	/**
	 * A null encoding lets the pull parser detect it from the stream. On failure the previous
	 * content stays and the error is only printed.
	 */
	static private void loadGuide(String filename){
		XmlPullParser parser = Xml.newPullParser();
		try {
			FileInputStream fr = new FileInputStream(filename);

			// auto-detect the encoding from the stream
			parser.setInput(fr, null);
			content = new GuideContent(parser);
			fr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Does not call super, so back never simply finishes this screen. In edit mode it leaves edit
	 * mode, reapplies filters and saves the user list; otherwise it brings MainActivity forward,
	 * reusing its existing instance.
	 */
	@Override
	public void onBackPressed(){
		
		doUnbindService();
		
		doUnbindLocationSharingService();
		
		if (editMode){ //Go out-of edit mode
			editMode = false;
			filterPOIsByDistance();
			sortLandmarks();
			getContent(this).saveUserList();
		} else {
			Intent myIntent = new Intent(TravellerAudioGuideActivity.this, MainActivity.class);

			myIntent.setAction(Intent.ACTION_MAIN);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(myIntent);
		}
	}
		
	private static int sortType = SORT_BY_INDEX;
	
	/**
	 * Lets other components persist the path and visit state without an activity instance.
	 */
	static public void stopTracking(){
		if (content != null) {
			if (pathOverlay != null) pathOverlay.saveToFile(content.getID());
			content.savePOIsState();
		}
	}
	
	/**
	 * After visit states are reset, the service gets a freshly built barrier map; nothing happens
	 * while unbound.
	 */
	static public void resetContentList(){
		if (mBoundService != null) {
			mBoundService.resetList();
			rebuildBarrierPoints();
			mBoundService.setPointsOfInterest(hotPointToBarrierPoints);
		}
	}
	
	private static TrackingService mBoundService = null;
	private static boolean mIsBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		// The barrier map is rebuilt before it is handed over, so the service watches exactly the
		// unvisited POIs; the GPS icon and the centre button then show tracking as active.
		public void onServiceConnected(ComponentName className, IBinder service) {
			rebuildBarrierPoints();

			mBoundService = ((TrackingService.LocalBinder) service).getService();
			mBoundService.setPointsOfInterest(hotPointToBarrierPoints);
			mBoundService.addListener(TravellerAudioGuideActivity.this);
			
			ImageButton gpsButton = (ImageButton) findViewById(R.id.gpsButton);
			if (gpsButton != null){
				gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ico_satelite_on));
			}
			
			if (centerMeButton != null){
				centerMeButton.setEnabled(true);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mBoundService = null;
			// Clears the static connection as well as the service reference.
			activeConnection = null;
			
			ImageButton gpsButton = (ImageButton) findViewById(R.id.gpsButton);
			if (gpsButton != null){
				gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ico_satelite));
			}

			if (centerMeButton != null){
				centerMeButton.setEnabled(false);
			}
		}
	};
	
	void doBindService() {
		// The bound flags are set right away, before the connection callback arrives, so
		// doUnbindService works even if the service has not connected yet.
		bindService(new Intent(TravellerAudioGuideActivity.this,
				TrackingService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		activeConnection = mConnection;
	}

	void doBindLocationSharingService() {
		bindService(new Intent(TravellerAudioGuideActivity.this,
				LocationSharingService.class), mLocationSharingConnection, Context.BIND_AUTO_CREATE);
		mIsLocationSharingBound = true;
	}

	/**
	 * Unbinds only when flagged; an unbind that throws is printed and swallowed.
	 */
	void doUnbindService() {
		try {
			if (mIsBound) {
				// Detach our existing connection.
				unbindService(mConnection);
				mIsBound = false;
			}	
		} catch (Throwable t){
			t.printStackTrace();
		}
	}
	
	private static ServiceConnection activeConnection = null;
	
	private ServiceConnection mLocationSharingConnection = new ServiceConnection() {
		// A freshly started sharing service has no session, so the stored session id is rejoined,
		// in path mode when that mode is stored.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundLocationSharingService = ((LocationSharingService.LocationSharingBinder) service).getService();
			if (mBoundLocationSharingService.getSessionId() == null){
				String locSharingSessionId = prefs.getString("shareLocationSessionId", null);
				if (locSharingSessionId != null){
					int locSharingMode = prefs.getInt("shareLocationMode", LocationSharingService.LOCATION_SHARING_DISABLED);
					Helpers.getDeviceID(TravellerAudioGuideActivity.this);
					mBoundLocationSharingService.joinSession(locSharingSessionId, "", new Location("dummy"), (locSharingMode == LocationSharingService.LOCATION_SHARING_PATH_MODE));					
				}
			}
		}
		
		public void onServiceDisconnected(ComponentName className) {
			mBoundLocationSharingService = null;
		}
	};
	static private LocationSharingService mBoundLocationSharingService = null;
	private static final String PLUG_IN_UPGRADE_TITLE = "Upgrade Location Sharing";
	
	void doUnbindLocationSharingService() {
		try {
			if (mIsLocationSharingBound) {
				// Detach our existing connection.
				unbindService(mLocationSharingConnection);
				mIsLocationSharingBound = false;
			}	
		} catch (Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * Static, so it counts destroys across instances. The path is saved when the count before
	 * incrementing is a multiple of 17: the first destroy, the eighteenth and so on; visit state
	 * is saved on every destroy.
	 */
	private static long saveCnt = 0;
	
	@Override
	protected void onDestroy(){
		if (adBottom != null){
			adBottom.destroy();
		}
		if (content != null){
			if ((pathOverlay != null) && (saveCnt++ % 17 == 0)) pathOverlay.saveToFile(content.getID());
			content.savePOIsState();
		}
		
		if (osmMapView != null) {
			osmMapView.destroy();
			osmMapView = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * REORDER_TO_FRONT brings an existing instance forward instead of creating a new one.
	 */
	private void bringToFront(){
		Intent i = new Intent(TravellerAudioGuideActivity.this, TravellerAudioGuideActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
	
	private PowerManager.WakeLock wl;
	
	/**
	 * The timed wake lock releases itself after 10 seconds. The lock-screen and turn-on window
	 * flags are removed 1.5 seconds later on the UI thread, so only this wake-up shows over the
	 * lock screen.
	 */
	private void wakeUp(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | 
				PowerManager.ON_AFTER_RELEASE,
				"wake_to_speak");
		wl.acquire(10000);

		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    new Timer().schedule(new TimerTask(){

			@Override
			public void run() {
				TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
				        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					}
					
				});
			}
	    	
	    },1500);
	}
	
	private switchToDetails detailsSwitch = null;
	
	/**
	 * Only hot points known to the content react. A new switchToDetails replaces any pending one,
	 * and the wearable check decides how it runs.
	 */
	public void onHotPointHit(final Location hitPoint, final Point barrierPoint) {
		if (hotPointToDescriptor.containsKey(hitPoint)){
			wakeUp();
			
			detailsSwitch = new switchToDetails(hitPoint,
					barrierPoint);
			
			startSightingNotification();
		}
		
	}

	/**
	 * Built on the first hit with the Wearable API and reused afterwards.
	 */
	private GoogleApiClient apiClient = null;
	
	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			checkWearableConnected();
		}

		@Override   public void onConnectionSuspended(int cause) {
			
		}
	};
	


	/**
	 * Without Play services the hit is handled on the phone, with the wearable flag left off.
	 */
	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override public void onConnectionFailed(ConnectionResult result) {
			runOnUiThread(detailsSwitch);
		}
	};
	
	/**
	 * A connected client checks immediately; otherwise connect() leads to onConnected, which runs
	 * the same check.
	 */
	private void startSightingNotification(){
		if (apiClient != null && apiClient.isConnected()){
			checkWearableConnected();
		} else {
			if (apiClient == null) {
				apiClient = new GoogleApiClient.Builder(this)
					.addApi(Wearable.API)
					.addConnectionCallbacks(connectionCallbacks)
					.addOnConnectionFailedListener(connectionFailedListener)
					.build();
			}
			apiClient.connect();
		}
		
		
	}
	
	/**
	 * await() blocks, so the node query runs on its own thread and posts the result. With at least
	 * one connected node the hit becomes a notification; otherwise details open on the phone.
	 */
	private void checkWearableConnected(){
		new Thread(new Runnable() {
            @Override
            public void run() {  
	
            	NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(apiClient).await();

            	if (result != null && result.getStatus().isSuccess() && 
            			result.getNodes() != null && result.getNodes().size() > 0){
            		if (detailsSwitch != null){
            			detailsSwitch.setWearableNotification(true);
            			runOnUiThread(detailsSwitch);
            		}
            	} else {
            		runOnUiThread(detailsSwitch);
            	}
            }
		}).start();
		
	}
	
	/**
	 * Builds a big-picture notification from the POI's small image, with title, short info and a
	 * vibration pattern. The wearable gets a second page whose background is the rendered
	 * thumbnail. The fixed id means each new sighting replaces the previous notification.
	 */
	private void showWearableNotification(Intent myIntent){
		Bitmap bitmap = loadBitmap();
		
		NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
		bigStyle.bigPicture(bitmap);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.tag_icon)
			.setLargeIcon(bitmap)
			.setContentTitle(Helpers.getDisplayText(selectedLandmark.getName()))
			.setVibrate(new long[] {1000,300,1000})
			.setContentText(Helpers.getDisplayText(selectedLandmark.getShortInfo()))
			.setStyle(bigStyle);
		
		
		if (myIntent != null){
			PendingIntent actionPendingIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(actionPendingIntent);
		}
		
		if (bitmap != null){
			Notification secondPageNotification =
					new NotificationCompat.Builder(this)
							.extend(new NotificationCompat.WearableExtender()
									.setBackground(getThumbnail(loadBitmap()))
											 .setHintShowBackgroundOnly(true)
									) 
									.build();
			
			builder.extend(new NotificationCompat.WearableExtender()
			        .addPage(secondPageNotification)).build();
			                
		}
		        
		final int notificationId = 35190;
		Notification notif = builder.build();
		       
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		notificationManager.notify(notificationId, notif);
	}


	/**
	 * Fills the wear_view layout with the image, rating and name, forces a 280 by 280 layout and
	 * renders it; selectedLandmark must be set.
	 */
	private Bitmap getThumbnail(Bitmap srcBitmap) {
		View wearView = getLayoutInflater().inflate(R.layout.wear_view,null);
		
		ImageView wearBck = (ImageView)wearView.findViewById(R.id.wearBackground);
		wearBck.setImageBitmap(srcBitmap);
		
		RatingBar wearRatingBar = (RatingBar)wearView.findViewById(R.id.wearRatingBar);
		wearRatingBar.setRating((float)selectedLandmark.getRating());
		
		TextView wearLabel = (TextView)wearView.findViewById(R.id.wearLabel);
		wearLabel.setText(Helpers.getDisplayText(selectedLandmark.getName()));
						
		wearView.layout(0,0, 280, 280);
		return getViewBitmap(wearView);
	}

	/**
	 * Re-measures the view at its current size and draws it into an ARGB bitmap. The view needs a
	 * non-zero size, since Bitmap.createBitmap throws for a zero width or height, which is why
	 * getThumbnail lays it out first.
	 */
	private Bitmap getViewBitmap(View view) { 
			//Get the dimensions of the view so we can re-layout the view at its current size and create a bitmap of the same size 
		int width = view.getWidth(); 
		int height = view.getHeight(); 
			int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY); 
			int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY); 
			//Cause the view to re-layout 
			view.measure(measuredWidth, measuredHeight); 
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()); 
			//Create a bitmap backed Canvas to the measured view 
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
		Canvas c = new Canvas(b); 
		//Render this view (and all of its children) to the given Canvas 
		view.draw(c); 
		return b; 
	}
	
	/**
	 * Reads the image from the guide's mini_img folder; returns null when the file is missing or
	 * cannot be decoded.
	 */
	private Bitmap loadBitmap(){
		Bitmap bitmap = null;
		File imgFile = new File(MainActivity.CONTENT_DIR_PATH + "mini_img/" + selectedLandmark.getImageFileName());
					
		if (imgFile.exists()) {
			if (null == bitmap) bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		}
		
		return bitmap;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The sort items share one exclusive checkable group; Helpers.prepareMenu then adds its
		// own items.
		super.onCreateOptionsMenu(menu);

		SubMenu sub0 = menu.addSubMenu(Menu.FIRST,R.id.sort,Menu.NONE,"Sort POIs");
		sub0.setIcon(android.R.drawable.ic_menu_sort_by_size);
		sub0.add(Menu.FIRST,R.id.sort_by_index,Menu.NONE, "Sort by index");
		sub0.add(Menu.FIRST,R.id.sort_by_name,Menu.NONE, "Sort by name");
		sub0.add(Menu.FIRST,R.id.sort_by_distance,Menu.NONE, "Sort by distance");
		sub0.add(Menu.FIRST,R.id.sort_by_rating,Menu.NONE, "Sort by rating");
		sub0.setGroupCheckable(Menu.FIRST, true, true);

		MenuItem item11 = menu.add(Menu.NONE, R.id.mn_map, Menu.NONE, "Switch to map");
		item11.setIcon(android.R.drawable.ic_menu_mapmode);
		
		
		SubMenu sub1 = menu.addSubMenu(R.id.pub_types,R.id.mn_share_journal_on_facebook,Menu.NONE,"Photos/Journal");
		sub1.setIcon(android.R.drawable.ic_menu_share);
		sub1.add(R.id.pub_types,R.id.pub_path,Menu.NONE,"Simple path");
		sub1.add(R.id.pub_types,R.id.pub_journal,Menu.NONE,"Journal path");
		sub1.add(R.id.pub_types,R.id.pub_guide,Menu.NONE,"Guide path");
		
		MenuItem item21 = menu.add(Menu.NONE, R.id.mn_share_location, Menu.NONE, "Location sharing");
		item21.setIcon(R.drawable.ic_menu_invite);

		MenuItem item31 = menu.add(Menu.NONE, R.id.mn_preferences, Menu.NONE, "Options");
		item31.setIcon(android.R.drawable.ic_menu_preferences);

		Helpers.prepareMenu(this, menu);
				
		return true;
	}
	
	
	/**
	 * The value must be an Integer; anything else throws ClassCastException.
	 */
	private void setNewPreference(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, (Integer) value);
		editor.commit();
	}   
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		try {
			// The check mark follows the stored preference.
			int sortType = prefs.getInt("prefSort",SORT_BY_INDEX);
		
			if (sortType == SORT_BY_INDEX){
				menu.findItem(R.id.sort_by_index).setChecked(true);
			} else if (sortType == SORT_BY_DISTANCE){
				menu.findItem(R.id.sort_by_distance).setChecked(true);
			} else if (sortType == SORT_BY_RATING){
				menu.findItem(R.id.sort_by_rating).setChecked(true);
			} else if (sortType == SORT_BY_NAME) {
				menu.findItem(R.id.sort_by_name).setChecked(true);
			}
			
			String orientation = getSharedPreferences(getPackageName()+"_preferences",
					MODE_PRIVATE).getString("prefInterfaceOrientation", "auto");
			boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
					
				// The map toggle is hidden only in a landscape configuration reached while the
				// preference is not landscape.
				if (orientation.equals("landscape")){
					menu.findItem(R.id.mn_map).setVisible(true);
					menu.findItem(R.id.mn_map).setTitleCondensed("Switch to list");
				} else if (!isLandscape){
					menu.findItem(R.id.mn_map).setVisible(true);
					menu.findItem(R.id.mn_map).setTitleCondensed("Switch to map");
				} else {
					menu.findItem(R.id.mn_map).setVisible(false);
				}
				
				boolean photosPresent = areUserPhotosPresent();
				boolean enableJournal = photosPresent;
				
				// The journal item is enabled when photos exist or the static path list holds
				// points.
				if ((pathOverlay != null) && (PathOverlay.locations.size() > 0)) enableJournal = true;
				menu.findItem(R.id.mn_share_journal_on_facebook).setEnabled(enableJournal);
				// The publish entries are visible only when no user photos are present; with
				// areUserPhotosPresent returning true they stay hidden and tapping the item opens
				// the gallery.
				menu.findItem(R.id.mn_share_journal_on_facebook).getSubMenu().setGroupVisible(R.id.pub_types, !photosPresent);
				
				PackageManager pm = getPackageManager();

				// Sharing needs telephony. A version of -1 means the add-on is missing and a
				// version below smsAddonMinVersion needs an upgrade; otherwise the item is enabled
				// only with a last known location, stored in currShareLocation.
				if (pm.hasSystemFeature("android.hardware.telephony")){
					int ver = Helpers.isAppInstalled(this,"com.obroren.ObroRen.TPGLocationSharingAddon");
					if (ver == -1){
						menu.findItem(R.id.mn_share_location).setTitle(PLUG_IN_INSTALL_TITLE);
						menu.findItem(R.id.mn_share_location).setVisible(true);
					} else if (ver < getResources().getInteger(R.integer.smsAddonMinVersion)) {
						menu.findItem(R.id.mn_share_location).setTitle(PLUG_IN_UPGRADE_TITLE);
						menu.findItem(R.id.mn_share_location).setVisible(true);
					} else {
						menu.findItem(R.id.mn_share_location).setTitle("Location sharing");
						menu.findItem(R.id.mn_share_location).setVisible(true);
						menu.findItem(R.id.mn_share_location).setEnabled((currShareLocation = Helpers.getLastKnownLocation(this)) != null);
					}
				} else {
					menu.findItem(R.id.mn_share_location).setVisible(false);
				}
		} catch (Throwable t){
			t.printStackTrace();
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Reports photos as present in every case.
	 */
	private boolean areUserPhotosPresent(){
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The static SMS view references and the chosen number are cleared on every dialog
		// creation.
		Dialog dialog = null;
		sendLocSMSButton = null;
		sendLocContactSMSText = null;
		sendLocContactNumberSMS = null;
		switch(id) {
			// Settings dialog: the checkbox enables the mode radios and the invite button, and
			// saving stores the mode and starts, binds or updates the service, or stops it when
			// sharing is off.
			case DIALOG_LOCATION_SHARING:
				dialog = new Dialog(TravellerAudioGuideActivity.this);
		        dialog.setContentView(R.layout.location_sharing_dialog);
		        dialog.setTitle("Location sharing");
		        
		        int locSharingMode = prefs.getInt("shareLocationMode", LocationSharingService.LOCATION_SHARING_DISABLED);
		        
		        final CheckBox activateLocSharing = (CheckBox)dialog.findViewById(R.id.checkBoxLocationSharingActive);
		        activateLocSharing.setChecked(locSharingMode != LocationSharingService.LOCATION_SHARING_DISABLED);
		        
		        final RadioButton sharePath = (RadioButton)dialog.findViewById(R.id.radioSharePath);
		        final RadioButton shareLastPoint = (RadioButton)dialog.findViewById(R.id.radioShareLastPoint);
		        
		        final TPGButton inviteButton = (TPGButton)dialog.findViewById(R.id.btnSendInvite);
		        
		        // A disabled mode preselects path mode so enabling sharing starts from it.
		        if (locSharingMode == LocationSharingService.LOCATION_SHARING_DISABLED) sharePath.setChecked(true);
		        else if (LocationSharingService.LOCATION_SHARING_PATH_MODE == locSharingMode) sharePath.setChecked(true);
		        else shareLastPoint.setChecked(true);
		        
		        sharePath.setEnabled(activateLocSharing.isChecked());
	        	shareLastPoint.setEnabled(activateLocSharing.isChecked());
	        	inviteButton.setEnabled(activateLocSharing.isChecked());
	        	
		        activateLocSharing.setOnCheckedChangeListener(
		    			new CompoundButton.OnCheckedChangeListener(){

		    				@Override
		    				public void onCheckedChanged(
		    						CompoundButton buttonView, boolean isChecked) {
		    					sharePath.setEnabled(activateLocSharing.isChecked());
		    		        	shareLastPoint.setEnabled(activateLocSharing.isChecked());
		    		        	inviteButton.setEnabled(activateLocSharing.isChecked());
		    				}
		    				
		    			}
		    		);
		        
		        TPGButton saveButton = (TPGButton)dialog.findViewById(R.id.btnSaveSttings);
		        saveButton.setOnClickListener(
		        		new View.OnClickListener(){

							public void onClick(View v) {
								SharedPreferences.Editor editor;
								if (activateLocSharing.isChecked()){
									editor = prefs.edit();
									editor.putInt("shareLocationMode",sharePath.isChecked() ? LocationSharingService.LOCATION_SHARING_PATH_MODE : LocationSharingService.LOCATION_SHARING_LAST_LOCATION);
									editor.commit();
									
									if (!mIsLocationSharingBound){
										Intent intent = new Intent(TravellerAudioGuideActivity.this, LocationSharingService.class);
										// startService returns null when the service cannot be
										// found, and binding is attempted only on success.
										ComponentName result = startService(intent);
										if (result != null){
											doBindLocationSharingService();
										}
									} else {
										if ((mBoundLocationSharingService != null)){
											mBoundLocationSharingService.setPathMode(sharePath.isChecked());
										}											
									}
								} else {
									editor = prefs.edit();
									editor.putInt("shareLocationMode", LocationSharingService.LOCATION_SHARING_DISABLED);
									editor.commit();
									
									doUnbindLocationSharingService();
									Intent intent = new Intent(TravellerAudioGuideActivity.this, LocationSharingService.class);
									stopService(intent);									
								}
							}		        			
		        		}
		        		);
		        
		        inviteButton.setOnClickListener(
		        		new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								// Invitations pick a phone contact; the result arrives in
								// onActivityResult under PICK_CONTACT.
								Intent intent = new Intent(Intent.ACTION_PICK, 
										ContactsContract.PhoneLookup.CONTENT_FILTER_URI);
								intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
								
								try {
									startActivityForResult(intent,PICK_CONTACT);
								} catch(Exception ex){
									ex.printStackTrace();
								}
							}
		        			
		        		}
		        		);
		        break;
			// SMS dialog: the add-on's contact picker reports back through OnContactSelected,
			// which enables the send button; sending uses the number and the menu-time location.
			case DIALOG_LOCATION_SHARING_SMS:
				try {
					dialog = new Dialog(TravellerAudioGuideActivity.this);
					final Dialog SMSDialog = dialog;
			        SMSDialog.setContentView(R.layout.location_sharing_dialog_sms);
			        SMSDialog.setTitle("Location sharing");
			        TPGButton selectContactButton = (TPGButton)SMSDialog.findViewById(R.id.btnSelectContactSMS);
			        selectContactButton.setOnClickListener(
			        		new View.OnClickListener(){
			
								public void onClick(View v) {
									Intent launchIntent = new Intent();
									launchIntent.setAction("com.obroren.ObroRen.TPGLocationSharingAddon.ContactPickup");
									launchIntent.putExtra("pickContact", true); 
									startActivity(launchIntent);
								}
			        			
			        		}
			        		);
			        
			        final TPGButton sendSMSButton = (TPGButton)SMSDialog.findViewById(R.id.btnSendLocSMS);
			        sendSMSButton.setOnClickListener(
			        		new View.OnClickListener(){
			        			public void onClick(View v) {
			        				SmsAddonTransciever.sendSMS(TravellerAudioGuideActivity.this,
			        					sendLocContactNumberSMS,
			        					currShareLocation, 0);
									SMSDialog.dismiss(); 
			        			}
			        		}
			        		);
			        // Send stays disabled until a contact with a number has been chosen.
			        sendSMSButton.setEnabled(false);
			        
			        TPGButton cancelSMSButton = (TPGButton)SMSDialog.findViewById(R.id.btnCancelLocSMS);
			        cancelSMSButton.setOnClickListener(
			        		new View.OnClickListener(){
			        			public void onClick(View v) {
									SMSDialog.dismiss(); 
			        			}
			        		}
			        		);
			        sendLocContactSMSText = (TextView)SMSDialog.findViewById(R.id.textSelectedContactSMS);
			        sendLocSMSButton = sendSMSButton;
				} catch (Exception ex){
					ex.printStackTrace();
				}
			break;
		}
        return dialog;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {
		
		// Each sort choice updates the static field and the preference, then re-sorts in place.
		case R.id.sort_by_index: 
			sortType = SORT_BY_INDEX;
			setNewPreference("prefSort",SORT_BY_INDEX);
			sortLandmarks();
			item.setChecked(true);
			break;
		case R.id.sort_by_name: 
			sortType = SORT_BY_NAME;
			setNewPreference("prefSort",SORT_BY_NAME);
			sortLandmarks();
			item.setChecked(true);
			break;
		case R.id.sort_by_distance:
			sortType = SORT_BY_DISTANCE;
			setNewPreference("prefSort",SORT_BY_DISTANCE);
			sortLandmarks();
			item.setChecked(true);
			break;
		case R.id.sort_by_rating: 
			sortType = SORT_BY_RATING;
			setNewPreference("prefSort",SORT_BY_RATING);
			sortLandmarks();
			item.setChecked(true);
			break;
		case R.id.mn_map:
			SharedPreferences.Editor editor = prefs.edit();
			prefs.getString("prefInterfaceOrientation", "auto");
			// Portrait switches the preference to landscape, which selects the map layout;
			// landscape returns to auto.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				editor.putString("prefInterfaceOrientation", "landscape");
			} else {
				editor.putString("prefInterfaceOrientation", "auto");
			}
			editor.commit();
			
			setOrientation(this);
			break;
		case R.id.pub_guide:
		case R.id.pub_journal:
		case R.id.pub_path:
			Helpers.publishPath(this, item);
			break;
			
		case R.id.mn_share_journal_on_facebook:
			if (areUserPhotosPresent()) {
				Intent shareIntent = new Intent(this, UserPhotoGallery.class);
				
				startActivityForResult(shareIntent, 0);
				// The gallery item reports itself as not consumed after starting the gallery.
				consumed = false;
			}
			break;
		
		case R.id.mn_share_location:
			// The title set in onPrepareOptionsMenu tells install, upgrade and normal sharing
			// apart.
			if (PLUG_IN_INSTALL_TITLE.equals(item.getTitle()) || PLUG_IN_UPGRADE_TITLE.equals(item.getTitle())){
				final boolean upgrade = PLUG_IN_UPGRADE_TITLE.equals(item.getTitle());
				TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(TravellerAudioGuideActivity.this);
						builder.setMessage("Do you want to " + (upgrade ? "upgrade" : "install") +" location sharing plug-in? It is required to send and receive location updates to/from other users using SMS messages. " +
								"The plug-in will need additional permissions to perform it functions.");
						
						DialogInterface.OnClickListener installDialogListener = new DialogInterface.OnClickListener() {
				        	 public void onClick(DialogInterface dialog, int which) {            	
				        		
				                 switch (which){
			                        case DialogInterface.BUTTON_POSITIVE:
			                    		 try{
			                    			 	// The add-on package is written from the raw data
			                    			 	// resource into the content base folder and handed
			                    			 	// to the system installer.
			                    			 	Helpers.decodeResource(TravellerAudioGuideActivity.this,R.raw.data,MainActivity.CONTENT_DIR_PATH_BASE + "location_sharing_plugin.apk");
			                        	        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
			                                                         .setDataAndType(Uri.parse("file://"+MainActivity.CONTENT_DIR_PATH_BASE+"/location_sharing_plugin.apk"),
			                                                         "application/vnd.android.package-archive");
			                        	       startActivity(promptInstall); 
			                             } catch (Exception e){
			                            	e.printStackTrace();
			                             }
				                        break;
				
				                    case DialogInterface.BUTTON_NEGATIVE: 
			    	            		try{
			    	            			dialog.dismiss();
			    	            		} catch (Exception ex){
			    	            			ex.printStackTrace();
			    	            		}
			    	            		break;
				                }
				        	 }
				         };
				         
					        builder.setPositiveButton(upgrade ? "Upgrade plug-in" : "Install plug-in", installDialogListener);
						    builder.setNegativeButton("Cancel", installDialogListener);
						    builder.show(); 
					}
				});

			} else if ((currShareLocation != null) && TrackingService.isRunning()){
				if (currShareLocation.getProvider().equalsIgnoreCase("gps")){
					showDialog(DIALOG_LOCATION_SHARING_SMS);
				
				} else {
					TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){
	
						@Override
						public void run() {
							
							AlertDialog.Builder builder = new AlertDialog.Builder(TravellerAudioGuideActivity.this);
							builder.setTitle("Location sharing");
							builder.setMessage("GPS location could not be obtained, or the last GPS fix is older than " + String.valueOf(5)+ " minutes.\n" +
									"You can still share location based on cellular network, but it might be inaccurate.");
							
							DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						        	 public void onClick(DialogInterface dialog, int which) {            	
						        		
						                 switch (which){
						                    case DialogInterface.BUTTON_POSITIVE: 
						    	            		showDialog(DIALOG_LOCATION_SHARING_SMS);
						                	case DialogInterface.BUTTON_NEGATIVE: 
							            		dialog.dismiss();
							            		break;
							        }
						        	 }
						         };
						         
						        builder.setPositiveButton("Share location", dialogListener);
						        builder.setNegativeButton("Cancel", dialogListener);
							    builder.show(); 
						    
						}
					});	
				}
			} else if (!TrackingService.isRunning()){
				TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(TravellerAudioGuideActivity.this);
						builder.setTitle("Location sharing");
						builder.setMessage("Your location cannot be found because GPS is off." +
								" Do you want to turn it on now? " +
								"If yes, then before you trying again to share your location, wait for a moment so that GPS can localize you.");
						
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
				        	 public void onClick(DialogInterface dialog, int which) {            	
				        		
				                 switch (which){
			                        case DialogInterface.BUTTON_POSITIVE: 
			                        	SharedPreferences.Editor edit = prefs.edit();
										Intent intent = new Intent(TravellerAudioGuideActivity.this, TrackingService.class);
										edit.putBoolean("prefTracking", true);
										edit.commit();
										
										startService(intent);
										doBindService();
										
										TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

											@Override
											public void run() {
												Helpers.showToast(TravellerAudioGuideActivity.this, "GPS tracking is now active.\nTraveler Pocket Guide will trigger POIs notifications.");
											}
											
										});
			    	            		
			    	            		
			                        break;
			
			                    case DialogInterface.BUTTON_NEGATIVE:
		    	            			dialog.dismiss();
			                    	break;
			                }
				        	 }
				         };
				         
				        builder.setPositiveButton("Turn on GPS", dialogListener);
				        builder.setNegativeButton("Cancel", dialogListener);
					    builder.show(); 
					    
					}
				});
			}
			break;
		case R.id.mn_preferences:
			// Tracking is unbound before settings open; onResume binds again and SETTINGS_REQUEST
			// is handled in onActivityResult.
			doUnbindService();
			Intent myIntentPref = new Intent(TravellerAudioGuideActivity.this, Settings.class);
			TravellerAudioGuideActivity.this.startActivityForResult(myIntentPref,SETTINGS_REQUEST);
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
	
	/**
	 * A null or empty id returns the same array instance; otherwise an order-preserving subset is
	 * built.
	 */
	private LocationDescriptor[] filterPOIsByNeighborhood(LocationDescriptor[] locations, String neighborhoodId ){
		if ((neighborhoodId == null) || (neighborhoodId.length() == 0)) return locations;
		Vector<LocationDescriptor> result = new Vector<LocationDescriptor>();
		for (int i = 0; i < locations.length; i++){
			if (locations[i].getNeighborhoodId().equals(neighborhoodId)) result.add(locations[i]);
		}
		return result.toArray(new LocationDescriptor[0]);
	}
	
	@Override 
	public Object	onRetainCustomNonConfigurationInstance  () {
		LandmarksPivotFragment.setHiddenList(true);
		fragments.clear();
		View multiView = findViewById(R.id.multiViewLayout);
		if (multiView != null){
			multiView.setVisibility(View.GONE);
		}
		if (mPager != null){
			mPager.setAdapter(null);
		}
		mPager = null;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onStop(){
		if (editMode){
			editMode = false;
			getContent(this).saveUserList();
		}
		mIndicator = null;
		super.onStop();
	}
	
	/**
	 * Formats year, month, day, hour, minute and second with underscores; the deprecated Date
	 * getters need +1900 on the year and +1 on the month.
	 */
	private String getCurrentTime(){
		java.util.Date now = new java.util.Date();
		return String.format("%d_%02d_%02d_%02d_%02d_%02d", now.getYear()+1900,now.getMonth()+1,now.getDate(),
				now.getHours(),now.getMinutes(),now.getSeconds());
	}
	
	static public int getSortType() {
		return sortType;
	}

	/**
	 * Metres; fixes farther than this from the city and from every listed landmark are not
	 * recorded in the path.
	 */
	private static final double MAX_RECORD_PATH_DISTANCE = 20000.0;
	
	/**
	 * Only needs to answer whether anything lies within 20 km: it returns the city distance if
	 * close enough, else the first landmark within range, which need not be the nearest, else the
	 * smallest distance found.
	 */
	private double distanceToNearestPoint(Location loc){
		double dist = loc.distanceTo(getContent(this).getCity().getLocation());
		if (dist < MAX_RECORD_PATH_DISTANCE) return dist;
		for (LocationDescriptor locDesc: landmarks){
			double dist1 = locDesc.getHotPoint().distanceTo(loc);
			if (dist1 < MAX_RECORD_PATH_DISTANCE) return dist1;
			dist = Math.min(dist, dist1);
		}
		return dist;
	}
	
	private long lastMapUpdate = 0;
	
	private boolean drawPathOnMap = false;
	/**
	 * A new fix must move at least 25 m before the list is refiltered; auto-centring happens at
	 * most every 10 seconds.
	 */
	private static final float LOCATION_UPDATE_DISTANCE = 25.0f;
	private static final long MAP_UPDATE_INTERVAL = 10000;

	@Override
	public void onLocationChanged(Location newLocation) {
		// The first fix is stored at once, so the identity check below is true and triggers the
		// first refilter.
		if (currentLocation == null) {
			currentLocation = newLocation;
		}
		
		try{
	
			try {
				Helpers.setAdLocation(newLocation);
				
				if (centerMeButton != null){
					centerMeButton.setEnabled(true);
				}
				
				if (itemizedOverlayOSM != null) {
					itemizedOverlayOSM.onLocationChanged(newLocation);
					itemizedOverlayOSM.requestRedraw();
				}
			} catch (Exception ex){
				Helpers.saveStackToFile(ex);
			}
				
			// Every fix near the guide area is added to the path, regardless of the 25 m
			// threshold.
			if (pathOverlay != null && distanceToNearestPoint(newLocation) < MAX_RECORD_PATH_DISTANCE) {				
				pathOverlay.addLocation(new TrackingPoint(newLocation));
			}
			
			// The sharing service is sent currentLocation before it is replaced, then the new fix
			// is stored and the list is refiltered and re-sorted.
			if (newLocation.distanceTo(currentLocation) > LOCATION_UPDATE_DISTANCE || currentLocation == newLocation) {
				
				try {
					if (pathOverlay instanceof Overlay) ((Overlay)pathOverlay).requestRedraw();
					if (mBoundLocationSharingService != null){
						mBoundLocationSharingService.updateLocation(currentLocation);
					}
				} catch (Exception ex ){
					
				}
				
				currentLocation = newLocation;
				filterPOIsByDistance();
				sortLandmarks();
			}
		
			// Centring follows the fix only in the map layout and only when prefCenterMap is on.
			if (isMapActive && prefs.getBoolean("prefCenterMap", false)){
				if ((lastMapUpdate + MAP_UPDATE_INTERVAL) < System.currentTimeMillis()) {
					lastMapUpdate = System.currentTimeMillis();
					
					GeoPoint newPoint = new GeoPoint(newLocation.getLatitude(),
							newLocation.getLongitude());
					if (osmMapView != null) {
						osmMapView.getController().setCenter(newPoint);
					}
				}
			}
		} catch (Throwable t){
			Helpers.saveStackToFile(t);
		}

	}
	
	/**
	 * Opens the places screen, clearing anything above an existing instance of it.
	 */
	private void switchToPlaces(){
		Intent myIntent = new Intent(TravellerAudioGuideActivity.this, PlacesPivotActivity.class);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);	
		startActivity(myIntent);
	}
	
	/**
	 * The language code travels as the lang extra.
	 */
	private void switchToDictionary(String lang){
		Intent myIntent = new Intent(TravellerAudioGuideActivity.this, DictionaryCategoryActivity.class);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		myIntent.putExtra("lang", lang);
		startActivity(myIntent);
	}

	@Override
	public boolean onPOISelected(String name) {
		
		LocationDescriptor selectedLandmark = nameToPOI.get(name);
		
		if (selectedLandmark == null){
			return false;
		}
				
		int pos = -1;
		LocationDescriptorAdapter adapter = (LocationDescriptorAdapter)landmarksList.getAdapter();
		
		if (adapter != null){
			for (int i = 0; i < adapter.getCount(); i++){
				if (selectedLandmark.getID().equals(adapter.getItem(i).getID())) {
					pos = i;
					break;
				}
			}
			
			landmarksList.requestFocusFromTouch();
			landmarksList.setSelection(pos);

			if (drawer != null){
				drawer.open();
				
				Location hp = selectedLandmark.getHotPoint();
		        GeoPoint destFinal = new GeoPoint(hp.getLatitude(),hp.getLongitude()); 
					
				Projection proj = osmMapView.getProjection();
				android.graphics.Point scrPt = new android.graphics.Point();
				proj.toPixels(destFinal, scrPt);
				int offset = osmMapView.getWidth()/2 - (osmMapView.getWidth() - landmarksList.getWidth())/2;  
				scrPt.x += offset;
				proj.fromPixels(scrPt.x, scrPt.y);
				
				new Timer().schedule(new TimerTask(){
		
					@Override
					public void run() {
						TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){
						
							@Override
							public void run() {
								View selView = landmarksList.getSelectedView();
								if (selView != null){
									// Fades to 50 % over 750 ms and back once in reverse, 1.5
									// seconds in total.
									Animation alphaAnim = new AlphaAnimation(1.0f, 0.5f);
									alphaAnim.setDuration(750);
									alphaAnim.setRepeatMode(Animation.REVERSE);
									alphaAnim.setRepeatCount(1);
									selView.setAnimation(alphaAnim);
									selView.startAnimation(alphaAnim);
								}
							}
						});
					}
					
				},500);
				
			}
			return true;
		}
		return true;
	}

	public static boolean isEditMode() {
		return editMode;
	}

	@Override
	public void OnLocationSharingSMSReceived(String sessionId,
			String contact, boolean validatedContact) {
	}

	@Override
	public void OnLocationSMSReceived(String contact, boolean validatedContact,
			Location location) {
		LocationSharingOverlayHelper.addSharedLocation(new TrackingPoint(location),contact,false);
		if (osmMapView != null){
			osmMapView.invalidate();
		}
	}

	@Override
	public void onUpdatedSharedLocation(HashMap<String, Vector<Location>> locs) {
	}

	@Override
	public void OnContactSelected(final String number, String contact) {
		
		if (number == null && contact == null){
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (sendLocSMSButton != null){
						sendLocSMSButton.setEnabled(false);
					}
					Helpers.showToast(TravellerAudioGuideActivity.this, "Unfortunatelly, the selected contact does not have a phone number assigned.");
				}
			}); 
		} else if (sendLocSMSButton != null) {
				sendLocSMSButton.setEnabled(true);
				if (sendLocContactSMSText != null) {
					sendLocContactSMSText.setText((contact == null) ? number : contact);
					sendLocContactSMSText.invalidate();
				}
				sendLocContactNumberSMS = number;
		}
	}
	
	/**
	 * Static, so the GPS-disabled dialog appears at most once per process.
	 */
	private static boolean gpsWarningShown = false;
 
	/**
	 * Stops tracking without changing prefTracking, so the next onResume binds again and
	 * BIND_AUTO_CREATE restarts the service.
	 */
	public void onTimeout(){
		Intent intent = new Intent(this, TrackingService.class);
		doUnbindService();
		stopService(intent);
		
		TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				ImageButton gpsButton = (ImageButton) findViewById(R.id.gpsButton);
				if (gpsButton != null){
					gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ico_satelite));
				}
				Helpers.showToast(TravellerAudioGuideActivity.this, "GPS tracking is off.\nPOIs notifications will not be triggered.");
			}
			
		});
	}
	
	/**
	 * Unlike onTimeout, this persists tracking as off, so later resumes do not restart it; it does
	 * nothing when the service is not running.
	 */
	public void onTrackingStop(){
		SharedPreferences.Editor edit = prefs.edit();
		Intent intent = new Intent(this, TrackingService.class);
		if (TrackingService.isRunning()){
			edit.putBoolean("prefTracking", false);
			edit.commit();
			
			doUnbindService();
			stopService(intent);
			
			TravellerAudioGuideActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					ImageButton gpsButton = (ImageButton) findViewById(R.id.gpsButton);
					if (gpsButton != null){
						gpsButton.setImageDrawable(getResources().getDrawable(R.drawable.ico_satelite));
					}
					
					if (centerMeButton != null){
						centerMeButton.setEnabled(false);
					}
					
					Helpers.showToast(TravellerAudioGuideActivity.this, "GPS tracking is off.\nSights notifications will not be triggered.");
				}
				
			});
		}
	}
	
	/**
	 * Not cancelable by back; "Yes" opens the system location settings.
	 */
	private void buildAlertMessageNoGps() {
	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	               .setCancelable(false)
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                       startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                        dialog.cancel();
	                   }
	               });
	        final AlertDialog alert = builder.create();
	        alert.show();
	    }

	public void onGPSDisabled(){
		if (!gpsWarningShown){
			gpsWarningShown = true;
			buildAlertMessageNoGps();
		}
	}
	
}
