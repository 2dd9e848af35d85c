/*
 * Runs the main screen of a city guide: it shows the active guide's city page in a WebView and
 * offers starting and stopping location tracking, ad removal, ratings and guide selection.
 * onCreate counts app starts, binds the in-app billing service and works out the ad state, then
 * onResume either forwards to TravellerAudioGuideActivity or runs initView on a worker thread.
 * initView parses the guide's content.xml, fetches weather and exchange rates in parallel with a
 * bounded wait, renders HTML through an XSLT and loads it on the UI thread. Static fields hold the
 * parsed guide, its rendered HTML, weather and rates, and share them with other screens. The
 * serialization listener writes that state back into the guide XML, and the billing and Like
 * callbacks set the flags that suppress ads.
 */
package com.obroren.ObroRen.Warsaw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.appbrain.AppBrain;
import com.obroren.ObroRen.Warsaw.util.Security;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends Activity {
	private static final String RATE_APP_DONE = "ratedAppPref";
	private static final String ADS_REMOVER_PACKAGE = "com.obroren.obroren.ads.remover";
	private static final String ADS_REMOVED_PREF = "adsRemovedPref";
	private static final String FACEBOOK_LIKE_PREF = "FacebookLike";
	private static final String LIKE_CONFIRMED = "LikeOK";
	/**
	 * The 1000L literal keeps the product in long arithmetic: 1000*3600*24*60 = 5,184,000,000 ms
	 * (60 days), which is more than the int maximum of 2,147,483,647.
	 */
	private static final long FACEBOOK_LIKE_TIMEOUT = 1000L * 3600L * 24L * 60L;
	public static final String APP_NAME = "Traveler Pocket Guide";
	private static final String STARTS_COUNT_PREF_NAME = "startsCount";
	private static final String DISPLAY_RATING_REQUEST_COUNTER = "ratingDisplayCounter";
	private static final String AUTOSTART_EXTRA = "autostart";
	private static final String WEATHER_CACHE_PREFERENCE_KEY = "lastWeatherUpdate";
	private static final String WEATHER_LOCATION_CACHE_PREFERENCE_KEY = "lastWeatherLocation";
	/**
	 * Generated once when the class is loaded, so each process sends a different developer payload
	 * with its purchase request.
	 */
	private static final String purchaseVendorToken = UUID.randomUUID()
			.toString();
	/**
	 * The same product id is used to look up the price, to match owned purchases and to request a
	 * purchase.
	 */
	protected static final String SKU_PREMIUM = "ads_removal";
	private static final int IN_APP_PURCHASE_REQUEST = 1001;
	private static final int FACEBOOK_LIKE_DIALOG = 2098;
	/**
	 * CONTENT_DIR_PATH starts equal to this base; initView then appends the active guide id and a
	 * slash, so all guide files resolve under a per-guide subfolder.
	 */
	public static String CONTENT_DIR_PATH_BASE = Environment
			.getExternalStorageDirectory() + "/TAGdata/";
	public static String CONTENT_DIR_PATH = Environment
			.getExternalStorageDirectory() + "/TAGdata/";
	public static final String ACTIVE_GUIDE_ID = "activeGuideID";
	public static final String FORWARD_TO_LANDMARKS = "forwardToLandmarks";
	private static final int RATING_DIALOG_MAIN = 34664;
	/**
	 * Cancelled whenever tracking is found stopped or is stopped from the start/stop button.
	 */
	public static final int NOTIFICATION_ID = 144135286;

	/**
	 * Shared cache of the last weather result; initView refetches when it is null or empty, and
	 * invalidateContent resets it.
	 */
	private static Vector<WeatherPrediction> weatherPredictions = null;
	/**
	 * Parsed guide shared with TravellerAudioGuideActivity; null until initView loads it or after
	 * invalidateContent.
	 */
	private static GuideContent content = null;
	/**
	 * Set in onCreate and used as the Context when static code such as invalidateContent stops
	 * services, so it is null until an instance has been created.
	 */
	private static MainActivity self = null;
	/**
	 * Installed at most once per process, because this static survives across activity instances.
	 */
	private static Thread.UncaughtExceptionHandler globalHandler = null;
	/**
	 * True while less than 60 days have passed since the stored Like timestamp; onCreate
	 * recomputes it and the Like callbacks set it.
	 */
	public static boolean FacebookLike = false;
	/**
	 * Number of previous starts as read in onCreate, before the stored counter is incremented.
	 */
	private static long startsCnt = 0L;
	public static List<ExchangeRate> exRates = null;
	private static final String FB_LIKE_IFRAME = "<iframe src=\"//www.facebook.com/plugins/likebox.php?href=https%3A%2F%2Fwww.facebook.com%2Fexamplepage&amp;width=292&amp;height=62&amp;show_faces=false&amp;colorscheme=light&amp;stream=false&amp;show_border=false&amp;header=false\" scrolling=\"no\" frameborder=\"0\" style=\"border:none; overflow:hidden; width:292px; height:62px;\" allowTransparency=\"true\"></iframe>";

	/**
	 * waitObject guards requestsCnt; initView sets the count to 2 and each worker thread
	 * decrements it and notifies under this lock.
	 */
	private static Object waitObject = new Object();
	private static int requestsCnt = 0;
	private SharedPreferences prefs = null;
	public static boolean forceExit = false;
	/**
	 * Rendered city page cached across instances; null or empty makes initView rebuild it, and
	 * resetHtml or invalidateContent clears it.
	 */
	private static String htmlString = null;
	/**
	 * Starts empty rather than null because the serializer writes it directly as a tag value.
	 */
	private static String selectedNeighborhoodId = "";
	private static TripPlan selectedTrip = null;
	private ImageView countryIcon = null;
	private TextView guideTitle = null;
	/**
	 * True between onResume and onPause; delayed timer tasks check it so they do not show dialogs
	 * while the screen is not in front.
	 */
	private boolean isViewActive = false;
	/**
	 * Set once a buy intent has been requested; onPrepareOptionsMenu then disables the Remove Ads
	 * item.
	 */
	private boolean purchaseInProgress = false;
	/**
	 * Mirrors the billing service connection: it is set on connect and cleared on disconnect.
	 */
	private boolean billingOK = false;

	/**
	 * Adds the screen's own state to the guide XML whenever content is serialized: the title image
	 * of the first POI, the selected neighborhood, and weather and rate blocks. The exceptions are
	 * only printed, so a failure part way through leaves whatever tags were already written.
	 */
	private static GuideContentSerializationListener serializationListener = new GuideContentSerializationListener() {
		@Override
		public void serializeContent(XmlSerializer ser) {
			try {
				Helpers.addTag(ser, "TitleImage", content.getPOIbyIndex(0)
						.getImageFileName());
				Helpers.addTag(ser, "SelectedNeighborhoodId",
						selectedNeighborhoodId);
				// The wrapper element is written only when there is at least one entry, so the XML
				// holds no WeatherPredictions element at all when weather is missing.
				if (weatherPredictions != null && weatherPredictions.size() > 0) {
					ser.startTag("", "WeatherPredictions");
					for (WeatherPrediction wp : weatherPredictions) {
						wp.serialize(ser);
					}
					ser.endTag("", "WeatherPredictions");
				}
				if (exRates != null && exRates.size() > 0) {
					ser.startTag("", "ExRates");
					for (ExchangeRate rate : exRates) {
						rate.serialize(ser);
					}
					ser.endTag("", "ExRates");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Loaded from ADS_REMOVED_PREF in onCreate and set by commitBuy after a verified or already
	 * owned purchase.
	 */
	public static boolean AdsRemoved = false;
	/**
	 * initButtons looks up poisButton from R.id.showListButton and listButton from
	 * R.id.showPOIsButton; listButton is the one that starts and stops tracking.
	 */
	private TPGButton poisButton = null;
	private TPGButton listButton = null;
	/**
	 * Holds the last dialog built by onCreateDialog; onLike and the JS alert handler dismiss
	 * whatever it currently refers to.
	 */
	private Dialog dialog = null;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; every billing call
	 * depends on that window.
	 */
	private IInAppBillingService mService;
	/**
	 * Public key passed to Security.verifyPurchase to check the signature of returned purchase
	 * data.
	 */
	private String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmSP3l6j6M5XhobIC9+FJTzcmkW+M0tkyRCaAdu8yFmzybn4xzfNj6L+w3ffNjpD4Y8hVyXsTHL+ocYiMrpC8wtTC8mwaFmlh7t0Vrg7Zh4dRKZmPUzQiFLvgLuqIGdlEoXjxbwDzEsbq5K1B4nvsnKRzEpC98QRvxXtOM+nz+pe7oom+E7n0lURZxk0GI/ND0aE61QvjxOEk5e46rrsTqDgKdhC7MbZspsu9GwuwPhsIKvorsvJBHRrSe+LxRN6uiyzAc+J9UIamovxKa490wMCKaPjTZKiqL8w8+mCpnr9BxtHSkJM/x3n/f+SyYBsCmhKVGCs6YdDjsyJZiY85eQIDAQAB";
	/**
	 * Filled from the store's SKU details; while it is empty the offer text leaves out the price
	 * in parentheses.
	 */
	private String adsRemovePrice = "";
	/**
	 * Becomes true only when the SKU details list contains SKU_PREMIUM, and is cleared as soon as
	 * the offer dialog is shown.
	 */
	private boolean showAdsRemoverOffer = false;

	@Override
	protected void onStart() {
		// Calendar.getInstance gives the current moment and only year, month and day are
		// overwritten, so the cutoff keeps today's time of day.
		Calendar firstDayCookies = Calendar.getInstance();
		firstDayCookies.set(2015, Calendar.SEPTEMBER, 29);
		if (System.currentTimeMillis() > firstDayCookies.getTimeInMillis()) {

			// Kept in a separate "localPreferences" file, apart from the main preferences that
			// invalidation and other settings use.
			final SharedPreferences settings = getSharedPreferences(
					"localPreferences", MODE_PRIVATE);
			// The flag is cleared only by the Close button, so dismissing the dialog with Back
			// shows the notice again on the next start.
			if (settings.getBoolean("isFirstRun", true)) {
				new AlertDialog.Builder(this)
						.setTitle("Cookies")
						.setMessage(R.string.cookies_message)
						.setNeutralButton("Close",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										settings.edit()
												.putBoolean("isFirstRun", false)
												.commit();
									}
								}).show();
			}
		}
		super.onStart();
	}
	
	
	
	
	@Override
	protected void onResume() {
		isViewActive = true;
		Intent intent = this.getIntent();
		// The extra is removed before forwarding so that coming back to this screen does not
		// forward again.
		if (intent != null && intent.getExtras() != null&& intent.getExtras().getBoolean(FORWARD_TO_LANDMARKS, false)) {
			intent.removeExtra(FORWARD_TO_LANDMARKS);
			Intent myIntent = new Intent(this, TravellerAudioGuideActivity.class);
			this.startActivityForResult(myIntent, 0);			
			super.onResume();
		} else {
			// Any app_store value other than "play", compared case-insensitively, counts as a
			// non-Play build.
			boolean not_play = !getString(R.string.app_store).equalsIgnoreCase("play");
			
			String forwardPOI = prefs.getString("forwardToPOI", null);
			// A stored POI is forwarded only on non-Play builds and only while the tracking
			// service runs.
			if (forwardPOI != null && not_play && TrackingService.isRunning()) {
				Intent myIntent = new Intent(this, TravellerAudioGuideActivity.class);
				myIntent.putExtra("forwardToPOI", forwardPOI);
				this.startActivityForResult(myIntent, 0);
			}
			forceExit = false;
			try {
				// Buttons are looked up on the UI thread first because initView, started next on a
				// worker thread, uses poisButton and listButton.
				this.initButtons();

				// initView does file parsing and waits up to 5 seconds for network results, so it
				// runs off the UI thread.
				new Thread(new Runnable() {
					public void run() {
						initView();
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Content loaded by an earlier initView is already present here, so the buttons can be
			// enabled at once; on a first start the worker has usually not finished and the
			// welcome message is not attempted.
			if (prefs.contains(ACTIVE_GUIDE_ID) && MainActivity.content != null) {
				listButton.setEnabled(true);
				poisButton.setEnabled(true);
				this.initButtons();
				this.showWelcomeMessage();
			}
			super.onResume();
		}
	}

	/**
	 * Refreshes the two main buttons from current state and can be called repeatedly. The icon
	 * shows whether the active guide is the build's default guide: with init_guide_id "a" and
	 * activeGuideID "b" the default icon is used, while an empty init_guide_id or a matching id
	 * gives tag_icon. The label follows TrackingService.isRunning.
	 */
	private void initButtons() {
		poisButton = (TPGButton) findViewById(R.id.showListButton);
		listButton = (TPGButton) findViewById(R.id.showPOIsButton);
		if (getResources().getBoolean(R.bool.isTablet)) {
			poisButton.setPostProcessingScalling(0.85f);
			listButton.setPostProcessingScalling(0.85f);
		}

		String defGuide = getString(R.string.init_guide_id);
		if (defGuide.length() > 0 && !defGuide.equals(prefs.getString("activeGuideID", ""))) {
			listButton.setBitmap(R.drawable.tag_icon_default, TPGButton.ICON_ON_LEFT);
		} else {
			listButton.setBitmap(R.drawable.tag_icon, TPGButton.ICON_ON_LEFT);			
		}
		// Tablets get a one-line label and phones a two-line label; the same pairs are set again
		// in the click handler.
		if (TrackingService.isRunning()) {
			if (getResources().getBoolean(R.bool.isTablet)) {
				listButton.setText("Stop Guide");
			} else {
				listButton.setText("Stop\nGuide");
			}
			listButton.invalidate();
		} else {
			if (getResources().getBoolean(R.bool.isTablet)) {
				listButton.setText("Start Guide");
			} else {
				listButton.setText("Start\nGuide");
			}
			listButton.invalidate();
		}
		poisButton.invalidate();
		listButton.invalidate();
	}

	/**
	 * commit writes synchronously, so the new value is stored before the guide activity started
	 * right afterwards reads preferences.
	 */
	private void setTracking(boolean state) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("prefTracking", state);
		editor.commit();
	}

	/**
	 * On Play builds, and only while showWelcomeText is still true, a welcome dialog is scheduled
	 * 7 seconds later. Otherwise the ad-removal offer is shown when a price was found, on Play
	 * builds, once startsCnt is above 3. Because startsCnt holds the count read before onCreate
	 * increments it, that means the fifth launch and later (first launch reads 0, fifth reads 4).
	 */
	private void showWelcomeMessage() {
		boolean not_play = !getString(R.string.app_store).equalsIgnoreCase("play");
		if (prefs.getBoolean("showWelcomeText", true) && content != null && !not_play) {
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread; the flag is cleared only if the screen is still
					// active, so leaving within 7 seconds keeps the welcome for a later visit.
					if (!isViewActive)
						return;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("showWelcomeText", false);
					editor.commit();

					// Dialogs must be built on the UI thread, so the timer hands this work over.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// a guide chosen meanwhile may still be loading
							if (content == null)
								return;
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MainActivity.this);
							builder.setTitle("Welcome");
							String forCityStr = "Did you know that Traveler Pocket Guide is available not only for "
									+ content.getCity().getName()
									+ "?\n"
									+ "Multiple other cities are supported too! You may download new guides at any time from the Select City Guide menu.";
							builder.setMessage(forCityStr);

							DialogInterface.OnClickListener viewGuidesListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										dialog.dismiss();
										break;
									case DialogInterface.BUTTON_POSITIVE:
										Intent myIntent = new Intent(
												MainActivity.this,
												GuidesListing.class);
										MainActivity.this.startActivityForResult(
												myIntent, 0);
										break;
									}
								}
							};

							builder.setPositiveButton("View City Guides",
									viewGuidesListener);
							builder.setNegativeButton("Dismiss",
									viewGuidesListener);
							builder.show();
						}
					});
				}
			};
			// Each call creates its own Timer with a single task.
			new Timer().schedule(tt, 7000);
		} else {
			if (showAdsRemoverOffer && startsCnt > 3 && !not_play) {
				showBuyAdsRemoval();
			}
		}
	}

	/**
	 * Shows the ad-removal dialog after 500 ms on the UI thread, and only if the screen is active.
	 * The text and buttons depend on the build and the Like state: the positive Remove Ads button
	 * exists only on Play builds, Like us appears only if no Like was ever recorded, and Cancel is
	 * always present. Both the menu item and showWelcomeMessage call it.
	 */
	private void showBuyAdsRemoval() {
		TimerTask ttAdsRemoval = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isViewActive) {
							boolean non_play = !getResources().getString(R.string.app_store).equalsIgnoreCase("play");
							// Cleared so that showWelcomeMessage does not offer it again in this
							// process; the menu item can still open it.
							showAdsRemoverOffer = false;
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setTitle("Remove those Ads!");
							String sellAppStr = "Now you can remove the advertisments from the "
									+ APP_NAME 
									+ " app.\n\n"
									+ APP_NAME 
									+ " Ads Remover is now available for a modest non-refundable fee "
									+ ((adsRemovePrice != null && adsRemovePrice.length() > 0) ? "("+ adsRemovePrice+ ") " :"")
									+ "in the marketplace!";
							// A stored Like timestamp of 0 means no Like was ever recorded, and
							// nothing here resets it once set, so the Like alternative is offered
							// only until the first recorded Like.
							if (prefs.getLong(FACEBOOK_LIKE_PREF, 0) == 0) {
								sellAppStr += "\n\n"
										+ "Alternatively, you may Like us on Facebook and so remove ads for next 60 days.";
							}
							// Non-Play builds replace the whole text with the Like offer, matching
							// the missing Remove Ads button.
							if (non_play ) {
								sellAppStr = "Like us on Facebook and so remove ads for next 60 days.";
							}
							builder.setMessage(sellAppStr);

							DialogInterface.OnClickListener buyListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {

									case DialogInterface.BUTTON_POSITIVE:

										// With billing connected, a buy intent for SKU_PREMIUM is
										// requested with API version 3 and the per-process
										// payload. A response code of 0 launches the store's
										// purchase flow, whose result comes back to
										// onActivityResult under IN_APP_PURCHASE_REQUEST; other
										// codes are only logged.
										if (billingOK) {
											if (mService != null && billingOK) {
												purchaseInProgress = true;
												try {
													Bundle buyIntentBundle = 
															mService.getBuyIntent(3, 
																	getPackageName(),
																	SKU_PREMIUM,
																	"inapp",
																	purchaseVendorToken);
													int resultStatus = buyIntentBundle
															.getInt("RESPONSE_CODE");
													if (resultStatus == 0) {
														PendingIntent pendingIntent = buyIntentBundle
																.getParcelable("BUY_INTENT");
														startIntentSenderForResult(
																pendingIntent.getIntentSender(),
																IN_APP_PURCHASE_REQUEST,
																new Intent(),
																Integer.valueOf(0),
																Integer.valueOf(0),
																Integer.valueOf(0));
													} else if (resultStatus == 0) {
														commitBuy();
														Helpers.showToast(
																MainActivity.this,
																"You already own ad free version of "+ APP_NAME+ ". The ads will be removed now");
													} else {
														Log.d("TPG", "Error purchasing: "
																+ String.valueOf(resultStatus));
													}
												} catch (RemoteException e) {
													e.printStackTrace();
												} catch (IntentSender.SendIntentException e) {
													e.printStackTrace();
												}
											} else {
												Helpers.showToast(
														MainActivity.this,
														"Problem setting up In-app Billing, check if you are connected to internet.");
											}
										} else {
											// Without billing, the separate ads remover package is
											// opened in the store, with the URI scheme chosen by
											// the app_store build value.
											boolean non_play = !getResources().getString(R.string.app_store).equalsIgnoreCase("play");
											Intent goToMarket = new Intent(
													Intent.ACTION_VIEW)
													.setData(non_play ? Uri
															.parse("samsungapps://ProductDetail/"+ 
																	ADS_REMOVER_PACKAGE)
															: Uri.parse("market://details?id="
																	+ ADS_REMOVER_PACKAGE));
											try {
												startActivity(goToMarket);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										break;

									case DialogInterface.BUTTON_NEUTRAL:
										// Opens the managed Like dialog built in onCreateDialog.
										showDialog(FACEBOOK_LIKE_DIALOG);

										dialog.dismiss();
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										dialog.dismiss();
										break;
									}
								}
							};
							if (!non_play ) {
								builder.setPositiveButton("Remove Ads!", buyListener);
							}
							if (prefs.getLong(FACEBOOK_LIKE_PREF, 0) == 0) {
								builder.setNeutralButton("Like us!", buyListener);
							}
							builder.setNegativeButton("Cancel", buyListener);
							builder.show();
						}
					}
				});
			}
		};
		new Timer().schedule(ttAdsRemoval, 500);
	}

	@Override
	protected void onPause() {
		this.isViewActive = false;
		super.onPause();
	}

	public static void setContent(GuideContent contentToSet) {
		content = contentToSet;
	}

	/**
	 * Returns up to the forecast days parsed from a cached weather file and also stores the result
	 * in the static weatherPredictions. The cache at cacheDir/weather.xml counts only if it
	 * exists, its saved timestamp plus WEATHER_CACHE_VALIDITY_PERIOD is still in the future, and
	 * the saved location string equals this request. Otherwise it is deleted and downloaded again
	 * with a 3000 ms timeout. Being offline, a failed download or any exception while downloading
	 * returns an empty vector instead of throwing; read or parse errors of the file do propagate.
	 */
	public static synchronized Vector<WeatherPrediction> fetchWeather(Context context, Location loc)
			throws IOException, XmlPullParserException {
		SharedPreferences prefs = context.getSharedPreferences(context
				.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		Vector<WeatherPrediction> result = new Vector<WeatherPrediction>();
		File cacheWeather = new File(context.getCacheDir().getAbsolutePath()
				+ "/weather.xml");

		String requestUrlStr = String
				.format("http://api.worldweatheronline.com/free/v1/weather.ashx?key=YOUR_WEATHER_API_KEY&q=%s&num_of_days=3&format=xml",
						loc.getLatitude() + "," + loc.getLongitude());
		boolean validCache = false;
		// Built as "lat,lon" from the doubles, for example "52.23,21.01"; the string must match
		// exactly, so any change in coordinates forces a new download.
		String requestLoc = loc.getLatitude() + "," + loc.getLongitude();
		if (cacheWeather.exists()) {
			validCache = true;
			long lastUpdate = prefs.getLong(WEATHER_CACHE_PREFERENCE_KEY, 0);
			// A missing timestamp reads as 0, so 0 plus the validity period lies in the past and
			// the cache is treated as stale.
			if ((lastUpdate + WeatherPrediction.WEATHER_CACHE_VALIDITY_PERIOD) < System.currentTimeMillis())
				validCache = false;

			String lastLocation = prefs.getString(
					WEATHER_LOCATION_CACHE_PREFERENCE_KEY, "");
			if (!lastLocation.equals(requestLoc))
				validCache = false;
		}
		if (!validCache) {
			if (cacheWeather.exists())
				cacheWeather.delete();
			try {
				if (!Helpers.isConnected(context)) {
					result = new Vector<WeatherPrediction>();
					// The empty result is still stored, so callers see a non-null empty vector;
					// initView treats empty like null and will try again.
					weatherPredictions = result;
					return result;
				}
				if (!Helpers.downloadFile(requestUrlStr,
						cacheWeather.getAbsolutePath(), 3000)) {
					result = new Vector<WeatherPrediction>();
					weatherPredictions = result;
					return result;
				}
			} catch (Exception e) {
				result = new Vector<WeatherPrediction>();
				weatherPredictions = result;
				return result;
			}
		}
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
				cacheWeather));
		try {
			// Create a new XmlPullParser based on the InputStream
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(bis, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// Check for the start tags
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					// Each start tag named weather, in any letter case, becomes one prediction
					// constructed from the parser at that position.
					if (tagName.equalsIgnoreCase("weather")) {
						WeatherPrediction wp = new WeatherPrediction(parser);
						result.add(wp);
					}
					break;

				default:
					break;
				}
				eventType = parser.next();
			}
		} finally {
			// The stream is closed in finally, so a parse exception still releases the file before
			// it propagates to the caller.
			bis.close();
		}

		// The try wraps the whole loop, so the first failed icon download also skips the icons
		// after it; predictions are returned either way.
		try {
			for (WeatherPrediction weatherPrediction : result) {
				if (!new File(weatherPrediction.getWeatherIconFileName())
						.exists()) {
					Helpers.downloadFile(weatherPrediction.getWeatherIconUrl(),
							weatherPrediction.getWeatherIconFileName(), 5000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Time and location are saved only after a successful parse, and the next call compares
		// its request against them.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(WEATHER_CACHE_PREFERENCE_KEY,
				System.currentTimeMillis());
		editor.putString(WEATHER_LOCATION_CACHE_PREFERENCE_KEY, requestLoc);
		editor.commit();
		weatherPredictions = result;
		return result;
	}

	/**
	 * Downloads a zip archive and unpacks it into CONTENT_DIR_PATH with a 900 ms connect timeout.
	 * The old folder is deleted and images recreated only once a first entry has been read, so an
	 * empty archive leaves the existing content in place. Any exception stops extraction and is
	 * only printed, which can leave a partly written folder.
	 */
	private void downloadContent(String urlStr) {
		try {
			URL requestURL = new URL(urlStr);
			URLConnection conn = requestURL.openConnection();
			conn.setConnectTimeout(900);
			ZipInputStream zis = new ZipInputStream(conn.getInputStream());

			ZipEntry zipentry = zis.getNextEntry();

			if (zipentry != null) {
				Helpers.deleteRecursive(new File(CONTENT_DIR_PATH));
				(new File(CONTENT_DIR_PATH + "images")).mkdirs();
			}
			byte[] buf = new byte[1024];
			while (zipentry != null) {
				// for each entry to be extracted
				String entryName = zipentry.getName();
				int n;

				File newFile = new File(entryName);
				String directory = newFile.getParent();
				if (directory == null) {
					if (newFile.isDirectory())
						break;
				}

				// Entry paths are resolved against the content folder, and entries whose canonical
				// path falls outside it are skipped without being written.
				File outFile = new File(CONTENT_DIR_PATH + entryName);
				if (!isInsideDirectory(new File(CONTENT_DIR_PATH), outFile)) {
					zis.closeEntry();
					zipentry = zis.getNextEntry();
					continue;
				}

				FileOutputStream fileoutputstream = new FileOutputStream(
						outFile);

				// read returns -1 at the end of the current entry, which ends the copy for that
				// file.
				while ((n = zis.read(buf, 0, 1024)) > -1) {
					fileoutputstream.write(buf, 0, n);
				}

				fileoutputstream.close();
				zis.closeEntry();
				zipentry = zis.getNextEntry();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
	 * the base so a sibling such as "/x/g10/a" does not pass for base "/x/g1". For example, with
	 * base "/x/g1" the entry "../g2/f" resolves to "/x/g2/f", does not start with "/x/g1/" and is
	 * rejected.
	 */
	private static boolean isInsideDirectory(File baseDir, File file)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Drops every cached piece of the current guide, here and in the guide activity, path overlay
	 * and descriptor caches, and stops the tracking and location sharing services. It uses self as
	 * the Context, so an instance must already have run onCreate.
	 */
	public static void invalidateContent() {
		htmlString = null;
		weatherPredictions = null;
		content = null;
		selectedNeighborhoodId = "";
		TravellerAudioGuideActivity.setContent(null);
		TravellerAudioGuideActivity.resetContentList();
		// The shared locations list is cleared under its own lock because other code synchronizes
		// on the same object.
		synchronized (PathOverlay.locations) {
			PathOverlay.locations.clear();
		}
		LocationDescriptorAdapter.emptyCache();
		PathOverlayHelper.resetDB();
		stopService(self, TrackingService.class);
		stopService(self, LocationSharingService.class);
	}

	private static void stopService(Context context, Class serviceClass) {
		Intent intent = new Intent(context, serviceClass);
		context.stopService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On non-Play builds the Select City Guide item is left out.
		boolean not_play = !getString(R.string.app_store).equalsIgnoreCase("play");

		// Added hidden; onPrepareOptionsMenu removes it when there is no content or the user has
		// already rated.
		menu.add(Menu.NONE, R.id.rate_main, Menu.NONE, "Rate Guide!")
				.setIcon(R.drawable.rate_star_big_half).setVisible(false);
		if (!not_play ) {
			menu.add(Menu.NONE, R.id.select_guide, Menu.NONE, "Select City Guide")
					.setIcon(android.R.drawable.ic_menu_gallery);
		}
		menu.add(Menu.NONE, R.id.main_preferences, Menu.NONE, "Options")
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, R.id.help_main, Menu.NONE, "About").setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, R.id.rate_app, Menu.NONE, "Rate this App!")
				.setIcon(R.drawable.rate_app_star);
		menu.add(Menu.NONE, R.id.remove_ads_main, Menu.NONE, "Remove Ads!")
				.setIcon(R.drawable.lang_sings_32);
		Helpers.prepareMenu(this, menu);
		return true;
	}

	/**
	 * Runs before each menu display. Remove Ads is removed when ads are already removed or when a
	 * non-Play build has a recorded Like; otherwise it is disabled while a purchase is in
	 * progress. Rate this App disappears once RATE_APP_DONE is stored.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (TravellerAudioGuideActivity.getContent(this) == null
				|| TravellerAudioGuideActivity.getContent(this).isUserRated())
			menu.removeItem(R.id.rate_main);
		boolean non_play = !getResources().getString(R.string.app_store).equalsIgnoreCase("play");
		if (AdsRemoved ||  (non_play && prefs.getLong(FACEBOOK_LIKE_PREF, 0) > 0)) {
			menu.removeItem(R.id.remove_ads_main);
		} else {
			menu.findItem(R.id.remove_ads_main).setEnabled(purchaseInProgress ? false: true);
		}
		if (prefs.getBoolean(RATE_APP_DONE, false))
			menu.removeItem(R.id.rate_app);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.rate_main:
			showDialog(RATING_DIALOG_MAIN);
			break;

		case R.id.select_guide:
			Intent myIntent = new Intent(this, GuidesListing.class);
			this.startActivityForResult(myIntent, 0);
			break;

		case R.id.main_preferences:
			Intent myIntentPref = new Intent(this, Settings.class);
			startActivity(myIntentPref);
			break;

		case R.id.help_main:
			Intent myIntentInfo = new Intent(this, InfoActivity.class);
			this.startActivityForResult(myIntentInfo, 0);
			break;

		case R.id.rate_app:
			showRateDialog();
			break;
		case R.id.remove_ads_main:
			showBuyAdsRemoval();
			break;


		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}


	/**
	 * Opens the guide listing after 100 ms from a Timer thread; NEW_TASK with CLEAR_TOP starts it
	 * as a launcher-style entry, which is needed when starting outside the UI flow.
	 */
	private void selectGuide() {
		TimerTask ttSelectGuide = new TimerTask() {
			@Override
			public void run() {
				Intent myIntent = new Intent(MainActivity.this, GuidesListing.class);
				myIntent.setAction(Intent.ACTION_MAIN);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(myIntent);
			}
		};
		new Timer().schedule(ttSelectGuide, 100);
	}

	/**
	 * Pixel height from the deprecated Display.getHeight; the Like web view is sized to a fifth of
	 * it.
	 */
	private int getScreenHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}

	/**
	 * Builds the two managed dialogs by id. The Activity calls this once per id and reuses the
	 * result on later showDialog calls, and each build overwrites the dialog field, so that field
	 * refers to whichever dialog was created last. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case FACEBOOK_LIKE_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.facebook_like_dialog);
			dialog.setTitle("Like us on Facebook!");

			final Dialog fbDialog = dialog;
			Button dismissButton = (Button) dialog
					.findViewById(R.id.dismissFBLikeDialog);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fbDialog.dismiss();
				}
			});

			WebView likeWebView = (WebView) dialog
					.findViewById(R.id.webviewFBLikeDialog);
			android.view.ViewGroup.LayoutParams params = likeWebView
					.getLayoutParams();
			// Keeps the layout's width and sets the height to a fifth of the screen, for example
			// 1920 px gives 384 px.
			likeWebView.setLayoutParams(new LinearLayout.LayoutParams(params.width,
					getScreenHeight() / 5));
			likeWebView.setVerticalScrollBarEnabled(false);
			likeWebView.setHorizontalScrollBarEnabled(false);
			likeWebView.setWebViewClient(new LikeWebviewClient());
			likeWebView.setWebChromeClient(new MyChromeClient());
			likeWebView.getSettings().setJavaScriptEnabled(true);

			// Despite its name this gets the HTML text of the raw facebook resource, loaded with
			// the page's base URL so that relative links in it resolve against that page.
			String url = getFacebookLikeUrl();
			likeWebView.loadDataWithBaseURL("http://www.facebook.com/examplepage",
					url, "text/html", "utf-8",
					null);
			break;
		case RATING_DIALOG_MAIN:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.rating_dialog);
			dialog.setTitle("Rate the Guide");

			final Dialog ratingDialog = dialog;
			final Button ratingButton = (Button) dialog
					.findViewById(R.id.ratingButtonDialog);
			final RatingBar ratingBarDialog = (RatingBar) dialog
					.findViewById(R.id.ratingBarDialog);
			// The rating bar starts at 5 stars.
			ratingBarDialog.setRating(5f);
			ratingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ratingDialog.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							float rating = ratingBarDialog.getRating();
							// A non-negative result from updateRating counts as sent; the rating
							// is stored locally and marked as given whatever the server result
							// was.
							if (Helpers.updateRating(MainActivity.this, 0,
									rating) >= 0) {
								Helpers.showToast(MainActivity.this,
										"Rating was successfully updated.");
							} else {
								Helpers.showToast(MainActivity.this,
										"The rating could not be transmitted to the server.");
							}
							TravellerAudioGuideActivity.getContent(
									MainActivity.this).setRating(rating);
							TravellerAudioGuideActivity.getContent(
									MainActivity.this).setUserRated(true);
							TravellerAudioGuideActivity.getContent(
									MainActivity.this).saveRatings();
						}
					});
				}
			});
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Public on the object registered as jsaccessor. After 250 ms it records the first Like time
	 * on the UI thread, sets FacebookLike and dismisses the current dialog.
	 */
	public void onLike() {
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the first Like is stored, so later Likes do not restart the 60-day
						// window counted from it.
						if (prefs.getLong(FACEBOOK_LIKE_PREF, 0) == 0) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong(FACEBOOK_LIKE_PREF,
									System.currentTimeMillis());
							editor.commit();
							FacebookLike = true;
						}
						if (dialog != null)
							dialog.dismiss();
					}
				});
			}
		};
		new Timer().schedule(tt, 250);
	}


	public void onUnLike() {
	}



	/**
	 * Reads the raw resource line by line and joins the lines with newlines; an IOException
	 * returns whatever was read so far.
	 */
	private String getFacebookLikeUrl() {
		InputStream inputStream = getResources().openRawResource(
				R.raw.facebook);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder text = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text.toString();
	}

	/**
	 * Steps run in order: portrait lock, action bar, AppBrain setup, the crash handler once per
	 * process, the start counter, the layout and buttons, then binding the billing service. After
	 * that, either the landmarks forward is handled or the ad state is loaded.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Helpers.setupActionBar(this);
		AppBrain.init(this);
		if (globalHandler == null) {
			globalHandler = new DefaultUncaughtExceptionHandler(this);
			Thread.setDefaultUncaughtExceptionHandler(globalHandler);
		}
		prefs = getSharedPreferences(getPackageName() + "_preferences",
				MODE_PRIVATE);
		// On the first run the default is the static startsCnt, 0 in a new process, so the stored
		// counter becomes 1.
		startsCnt = prefs.getLong(STARTS_COUNT_PREF_NAME, startsCnt);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(STARTS_COUNT_PREF_NAME, startsCnt + 1);
		editor.commit();

		try {
			setContentView(R.layout.main);
			this.initButtons();
			// The package is set explicitly so the bind intent targets only the store app's
			// billing service; newer platform versions reject implicit service intents.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		countryIcon = (ImageView) findViewById(R.id.countryIcon);
		guideTitle = (TextView) findViewById(R.id.guideTitle);

		Intent intent = this.getIntent();
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().getBoolean(FORWARD_TO_LANDMARKS, false)) {
			// The forwarding path skips loading AdsRemoved and FacebookLike, so they keep their
			// defaults or earlier static values.
			intent.removeExtra(FORWARD_TO_LANDMARKS);
			self = this;
			Intent myIntent = new Intent(this, TravellerAudioGuideActivity.class);
			this.startActivityForResult(myIntent, 0);
		} else {
			self = this;
			AdsRemoved = prefs.getBoolean(ADS_REMOVED_PREF, false);
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			}
			long lastTimeLiked = prefs.getLong(FACEBOOK_LIKE_PREF, 0);
			// Example: liked at time T gives true until T plus 60 days and false after; a value of
			// 0 (never liked) gives false.
			FacebookLike = System.currentTimeMillis() < lastTimeLiked
					+ FACEBOOK_LIKE_TIMEOUT;
			boolean not_play = !getResources().getString(R.string.app_store).equalsIgnoreCase("play");
			// On Play builds without any ad removal, an installed ads remover app is launched with
			// the autostart extra; isAppInstalled returns -1 when it is missing.
			if (!not_play && !AdsRemoved && !FacebookLike
					&& !Helpers.checkIfAdsRemoved(this)) {
				int adsRemoverInstalled = Helpers.isAppInstalled(this,
						ADS_REMOVER_PACKAGE);
				if (adsRemoverInstalled > -1) {

					Intent launchIntent = getPackageManager()
							.getLaunchIntentForPackage(ADS_REMOVER_PACKAGE);
					launchIntent.putExtra(AUTOSTART_EXTRA, Boolean.TRUE);
					this.startActivity(launchIntent);
				}
			}
		}
	}

	/**
	 * Runs on the worker thread started by onResume and does the UI work through runOnUiThread. It
	 * resolves the active guide folder, loads or reuses the parsed content, gathers weather and
	 * rates if the HTML must be built, renders it and wires the buttons. Without an active guide
	 * or its content.xml it shows the blank page and opens guide selection. It also counts down
	 * the rating-request counter.
	 */
	private void initView() {
		if (prefs.contains(ACTIVE_GUIDE_ID)) {
			// For example, a base of ".../TAGdata/" with guide id "g1" gives ".../TAGdata/g1/";
			// the static is shared, so other screens see the new folder.
			MainActivity.CONTENT_DIR_PATH = MainActivity.CONTENT_DIR_PATH_BASE
					+ prefs.getString(ACTIVE_GUIDE_ID, "") + "/";

			File contentFile = new File(CONTENT_DIR_PATH + "content.xml");
			if (!contentFile.exists()) {
				runOnUiThread(new Runnable() {
					@SuppressLint("JavascriptInterface")
					@Override
					public void run() {
						setBlankPage();
						selectGuide();
					}
				});
								
				return;
			}
			// Content already held by the guide activity is reused; otherwise content.xml is
			// parsed and shared back so both screens hold the same object.
			MainActivity.content = TravellerAudioGuideActivity.getContent(this);
			if (MainActivity.content == null) {

				// The descriptor cache is emptied before parsing so entries from a previously
				// loaded guide are not reused.
				LocationDescriptorAdapter.emptyCache();
				XmlPullParser parser = Xml.newPullParser();
				try {
					FileInputStream fr = new FileInputStream(CONTENT_DIR_PATH
							+ "content.xml");
					parser.setInput(fr, null);

					MainActivity.content = new GuideContent(parser);
					fr.close();
					TravellerAudioGuideActivity.setContent(MainActivity.content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// If parsing failed, content stays null and the title, weather and rates steps are
			// skipped; the HTML step below then gets an empty page back from getHtml.
			if (MainActivity.content != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						guideTitle.setText(content.getCity().getName());
						countryIcon
								.setImageBitmap(Helpers.getCountryFlag(
										MainActivity.this,
										content.getCity().getCountry()));
					}
				});

				// Attaches the listener that writes the title image, neighborhood, weather and
				// rate tags for this screen.
				MainActivity.content
						.setSerializationListener(serializationListener);

				if (MainActivity.htmlString == null
						|| MainActivity.htmlString.length() == 0) {
					// Set to 2 before either worker starts, so a worker that finishes quickly
					// cannot decrement before the count exists.
					requestsCnt = 2;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Weather is fetched for the guide city's location, not for the
								// device position.
								if (weatherPredictions == null
										|| weatherPredictions.size() == 0)
									weatherPredictions = fetchWeather(
											MainActivity.this,
											MainActivity.content.getCity()
													.getLocation());
							} catch (IOException e) {
								e.printStackTrace();
							} catch (XmlPullParserException e) {
								e.printStackTrace();
							}
							synchronized (waitObject) {
								requestsCnt--;
								waitObject.notify();
							}
						}
					}).start();
					new Thread(new Runnable() {
						@Override
						public void run() {

							try {
								exRates = Helpers
										.getRates(
												MainActivity.this,
												Helpers.getUserCurrencyCode(MainActivity.this),
												Helpers.getGuideCurrencyCode(MainActivity.content
														.getCity().getCountry()));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							synchronized (waitObject) {
								requestsCnt--;
								waitObject.notify();
							}
						}
					}).start();
					try {
						long ts = System.currentTimeMillis();
						// Waits up to 5000 ms in total for both workers. left is recomputed after
						// each wake-up, and the loop stops at left <= 0, so wait never gets 0,
						// which would mean waiting with no limit. Example: weather done after 1200
						// ms leaves 3800 ms for the rates; if they are still missing at 5000 ms
						// the page is built without them.
						synchronized (waitObject) {
							long left = 5000 + ts - System.currentTimeMillis();
							while (requestsCnt > 0 && left > 0) {
								waitObject.wait(left);
								left = 5000 + ts - System.currentTimeMillis();
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// getHtml serializes the content, including whatever weather and rates are present at
			// this moment, and runs the transform on this worker thread.
			if (MainActivity.htmlString == null
					|| MainActivity.htmlString.length() == 0) {
				htmlString = getHtml(this);
			}
			runOnUiThread(new Runnable() {
				@SuppressLint("JavascriptInterface")
				@Override
				public void run() {
					listButton.setEnabled(true);
					poisButton.setEnabled(true);
					final WebView webview = (WebView) findViewById(R.id.webViewCityDetails);
					WebSettings ws = webview.getSettings();
					ws.setJavaScriptEnabled(true);
					webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					webview.addJavascriptInterface(MainActivity.this, "jsaccessor");
					// The base URL points at the guide's images folder, so relative image paths in
					// the generated HTML load from there; CONTENT_DIR_PATH already ends in a
					// slash, hence the double slash.
					webview.loadDataWithBaseURL("file://" + CONTENT_DIR_PATH
							+ "/images/", htmlString, "text/html", "utf-8", "");
				}
			});

			poisButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				// Opening the guide while tracking is stopped stores prefTracking as false.
				if (!TrackingService.isRunning())
					setTracking(false);
				Intent myIntent = new Intent(MainActivity.this,
							TravellerAudioGuideActivity.class);
					MainActivity.this.startActivityForResult(myIntent, 0);
				}
			});

			listButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles tracking: when stopped, it stores prefTracking true, clears the
					// current location and opens the guide activity; when running, it stores
					// false, stops tracking and the service, and removes the notification. The
					// label changes to match.
					if (!TrackingService.isRunning()) {
						setTracking(true);
						TravellerAudioGuideActivity.setCurrentLocation(null);
						Intent myIntent = new Intent(MainActivity.this,
								TravellerAudioGuideActivity.class);
						MainActivity.this.startActivityForResult(myIntent, 0);
						if (getResources().getBoolean(R.bool.isTablet)) {
							listButton.setText("Stop Guide");
						} else {
							listButton.setText("Stop\nGuide");
						}
						listButton.invalidate();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setTracking(false);
								TravellerAudioGuideActivity.stopTracking();
								// self can be null before any onCreate has run, so this activity
								// is used instead.
								stopService(self != null ? self : MainActivity.this, TrackingService.class);
								cancelNotification(MainActivity.this, NOTIFICATION_ID);
								if (getResources().getBoolean(R.bool.isTablet)) {
									listButton.setText("Start Guide");
								} else {
									listButton.setText("Start\nGuide");
								}
								listButton.invalidate();
							}
						});
					}
				}
			});

			// Removes a notification left over from a tracking session that is no longer running.
			if (!TrackingService.isRunning())
				cancelNotification(this, NOTIFICATION_ID);

		} else {
			runOnUiThread(new Runnable() {
				@SuppressLint("JavascriptInterface")
				@Override
				public void run() {
					if (getResources().getBoolean(R.bool.isTablet)) {
						poisButton.setPostProcessingScalling(0.85f);
						listButton.setPostProcessingScalling(0.85f);
					}
					setBlankPage();
					selectGuide();
				}
			});
		}
		// The counter starts at 5 and drops by one on each initView run: 5, 4, 3, 2, 1, 0. At 0 it
		// moves to -1 only when connected, and after that neither branch matches.
		int rateCnt = prefs.getInt(DISPLAY_RATING_REQUEST_COUNTER, 5);
		if (rateCnt > 0) {
			rateCnt--;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(DISPLAY_RATING_REQUEST_COUNTER, rateCnt);
			editor.commit();
		} else if (rateCnt == 0) {
			if (Helpers.isConnected(this)) {
				rateCnt--;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(DISPLAY_RATING_REQUEST_COUNTER, rateCnt);
				editor.commit();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}

	}

	/**
	 * Touches views, so it must run on the UI thread; callers post it with runOnUiThread. Both
	 * buttons are disabled until a guide is present.
	 */
	@SuppressLint("JavascriptInterface")
	private void setBlankPage() {

		guideTitle.setText("Download guide");
		countryIcon.setImageBitmap(Helpers.getCountryFlag(this, "europe"));
		poisButton.setEnabled(false);
		listButton.setEnabled(false);
		String blankContent = null;
		try {
			blankContent = Helpers.loadResourceAsString(this,
					R.raw.blank_page);
		} catch (IOException e) {
			e.printStackTrace();
		}

		WebView webview = (WebView) findViewById(R.id.webViewCityDetails);
		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.addJavascriptInterface(this, "jsaccessor");
		webview.loadData(blankContent, "text/html", "utf-8");
	}

	
	/**
	 * The positive button opens the store listing, using samsung_app_link or app_link depending on
	 * the build. If that fails, it shows a toast and stores RATE_APP_DONE, which makes
	 * onPrepareOptionsMenu drop the Rate this App item.
	 */
	private void showRateDialog() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Rate this App!");
		DialogInterface.OnClickListener ratingListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Resources res = MainActivity.this.getResources();
						boolean non_play = !res.getString(R.string.app_store).equalsIgnoreCase("play");
						Uri link = non_play ? Uri.parse(res
								.getString(R.string.samsung_app_link)) : Uri
								.parse(res.getString(R.string.app_link));
						intent.setData(link);
						startActivity(intent);
					} catch (Throwable tr) {
						runOnUiThread(new Runnable() {
							public void run() {
								Helpers.showToast(MainActivity.this,
										"Could not start the App Store, sorry.");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean(RATE_APP_DONE, true);
								editor.commit();
							}
						});
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				}
			}
		};
		builder.setMessage("Hi! If you really enjoy using this application, then please consider rating it in the App Store. "
				+ "Good ratings will increase visibility of this app and give others the chance to find it out. It will also give "
				+ "our team further motivation to keep developing new features. In any case, thanks!");
		builder.setPositiveButton("Rate the app!", ratingListener);
		builder.setNegativeButton("Skip", ratingListener);
		builder.show();
	}

	/**
	 * Public on the object exposed to the page as jsaccessor. The new id is stored before getHtml
	 * runs because the serializer writes it into the transformed XML; the page is then reloaded
	 * and the current location cleared. A null id changes nothing.
	 */
	public void onNeighborhoodChange(String selectedNeighborhood) {
		if (selectedNeighborhood != null) {
			selectedNeighborhoodId = selectedNeighborhood.toString();
			htmlString = getHtml(this);
			WebView webview = (WebView) findViewById(R.id.webViewCityDetails);
			webview.loadDataWithBaseURL("file://" + CONTENT_DIR_PATH
					+ "/images/", htmlString, "text/html", "utf-8", "");
			TravellerAudioGuideActivity.setCurrentLocation(null);
		}
	}

	public static void cancelNotification(Activity activity, int id) {
		NotificationManager notificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	/**
	 * Finishes the activity and then either goes to the home screen or shows an AppBrain
	 * interstitial. The chance of the interstitial is 1 in rate, taken from the remote
	 * InterstitialRate setting with 7 as default and kept at 7 when parsing fails; for example,
	 * rate 7 shows it when nextInt(7) returns 0, about one back press in seven. Any ad removal or
	 * an active Like always goes home.
	 */
	@Override
	public void onBackPressed() {
		// The speech service is stopped only when tracking is not running.
		if (!TrackingService.isRunning()) {
			stopService(self, SpeechService.class);
		}
		forceExit = true;
		finish();
		int rate = 7;
		try {
			String prefStr = AppBrain.getSettings().get("InterstitialRate", "7");
			rate = Integer.parseInt(prefStr);
		} catch (Exception ex) {
		}
		Random rand = new Random();
		if (rand.nextInt(rate) != 0 || AdsRemoved || FacebookLike
				|| Helpers.checkIfAdsRemoved(this)) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			AppBrain.getAds().showInterstitial(this);
		}
	}

	public static void resetHtml() {
		htmlString = null;
	}


	/**
	 * Transforms the content's XML document with the main_transform XSLT, decodes the result and
	 * stores it in htmlString as well as returning it. Any exception, including a null content, is
	 * only printed, so the previous htmlString is returned, or "" if there was none.
	 */
	public static String getHtml(Context context) {
		try {
			Source xsltSource = new StreamSource(context.getResources()
					.openRawResource(R.raw.main_transform));
			Source xmlSource = new StreamSource(new StringReader(
					MainActivity.content.getXmlDocument(true)));

			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			trans.transform(xmlSource, result);
			htmlString = Helpers.decodeXmlString(writer.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return (htmlString != null ? htmlString : "");
	}

	public static GuideContentSerializationListener getSerializationListener() {
		return serializationListener;
	}

	public static String getSelectedNeighborhoodId() {
		return selectedNeighborhoodId;
	}
	
	
	public static TripPlan getSelectedTrip() {
		return selectedTrip;
	}

	/**
	 * Unbinding only when mService is set means a disconnected or never connected binding is left
	 * alone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	/**
	 * For the purchase request, the returned data is checked against base64EncodedPublicKey. Ads
	 * are removed only when the flow returned RESULT_OK and the signature verifies; a JSON parse
	 * failure shows a toast and leaves the ad state unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IN_APP_PURCHASE_REQUEST) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			boolean signatureOK = Security.verifyPurchase(
					base64EncodedPublicKey, purchaseData, dataSignature);
			if (resultCode == RESULT_OK&& signatureOK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String devToken = jo.getString("developerPayload");
					Helpers.showToast(this,"Thank you for your purchase. Ads will be removed now, you might need to restart the app.");
					commitBuy();
				} catch (JSONException e) {
					Helpers.showToast(this, "Failed to parse purchase data.");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets the static flag and persists it. prefs is loaded again if it is null, because this can
	 * run from billing callbacks.
	 */
	private void commitBuy() {
		AdsRemoved = true;
		if (prefs == null) {
			prefs = getSharedPreferences(getPackageName() + "_preferences",
					MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(ADS_REMOVED_PREF, true);
		editor.commit();
	}

	/**
	 * Requests store details for SKU_PREMIUM; a response code of 0 with a matching entry stores
	 * its price and enables the offer. Remote and JSON errors only print, leaving the offer off.
	 */
	private void queryForAvailableItems() {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(SKU_PREMIUM);

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try {
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> response_list = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : response_list) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					String price = object.getString("price");
					if (sku.equals(SKU_PREMIUM)) {
						adsRemovePrice = price;
						showAdsRemoverOffer = true;
						break;
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs when billing connects and ads are not removed. If the owned purchases include
	 * SKU_PREMIUM, in any letter case, the purchase is committed and a toast shown; otherwise the
	 * price is queried so the offer can be shown. The inner catch lets the price query still run
	 * after a failed purchase lookup.
	 */
	private void checkPurchase() {
		try {
			boolean valuabaleBuy = false;
			try {
				Bundle ownedItems = mService.getPurchases(3, getPackageName(),"inapp", null);

				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

					// The purchase data and SKU lists are parallel, so index i refers to the same
					// purchase in both.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = (String) purchaseDataList.get(i);
						String sku = (String) ownedSkus.get(i);
						if (SKU_PREMIUM.equalsIgnoreCase(sku)) {
							commitBuy();
							Helpers.showToast(this, "You already own ad free version of "+ APP_NAME +". The ads will be removed now");
							valuabaleBuy = true;
							break;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (!valuabaleBuy)
				queryForAvailableItems();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the stack trace to a file and prints it, then posts a toast to the UI thread, sleeps
	 * there 2 seconds so it can be seen, and ends the process with System.exit(0).
	 */
	private class DefaultUncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler {
		private Context context = null;

		public DefaultUncaughtExceptionHandler(Context context) {
			this.context = context;
		}

		@Override
		public void uncaughtException(Thread thread, final Throwable ex) {
			Helpers.saveStackToFile(ex);
			ex.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Helpers.showToast(context,
							"Unfortunately, an exception unhandled was thrown and application must close now. Sorry.");
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					System.exit(0);
				}
			});
		}

	}

	/**
	 * Connecting sets billingOK and wraps the binder; if ads are not yet removed it checks
	 * existing purchases, which also loads the price. Disconnecting clears both fields so the buy
	 * path falls back to the store page.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingOK = false;
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingOK = true;
			mService = IInAppBillingService.Stub.asInterface(service);
			if (!AdsRemoved)
				checkPurchase();
		}
	};

	/**
	 * Once a page other than the base like page finishes loading, the view is set to wrap content.
	 * When the plugin's close-popup page finishes, the like HTML is loaded again and the
	 * fifth-of-screen height restored, returning the dialog to its first state.
	 */
	private class LikeWebviewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("TPG", "onPageFinished url: " + url);

			if (!url.startsWith("http://www.facebook.com/examplepage")) {
				android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
				view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			if (url.startsWith("http://www.facebook.com/plugins/close_popup.php")) {
				String str = getFacebookLikeUrl();
				view.loadDataWithBaseURL("http://www.facebook.com/examplepage", str,
						"text/html", "utf-8",
						null);
				android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
				view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,getScreenHeight() / 5));

			} else {
				super.onPageFinished(view, url);
			}
		}
	}

	/**
	 * Handles popups and alerts from the Like page. New windows get a child WebView with
	 * JavaScript that uses this same client, passed back through the WebViewTransport in the
	 * message. Alerts are logged and cancelled without showing anything; an alert starting with
	 * LIKE_CONFIRMED, while a dialog exists, records the first Like time and closes the dialog.
	 */
	final class MyChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			WebView childView = new WebView(view.getContext());
			WebSettings settings = childView.getSettings();
			settings.setJavaScriptEnabled(true);
			childView.setWebChromeClient(this);

			childView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					true);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childView);
			resultMsg.sendToTarget();
			Log.d("TPG", "onCreateWindow");
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Log.i("TPG", message);
			// Cancelling completes the alert at once, so the page does not wait for a dialog to
			// close.
			result.cancel();
			if (message.startsWith(LIKE_CONFIRMED) && dialog != null) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (prefs.getLong(FACEBOOK_LIKE_PREF, 0) == 0) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong(FACEBOOK_LIKE_PREF,
									System.currentTimeMillis());
							editor.commit();
							FacebookLike = true;
						}
						dialog.dismiss();

					}
				});
				return true;

			} else {
				return super.onJsAlert(view, url, message, result);
			}
		}
	}

}
