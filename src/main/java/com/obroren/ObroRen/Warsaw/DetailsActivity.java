/*
 * Shows the details page for the active point of interest: a web view filled with the landmark's
 * HTML, plus its name, distance and rating, and an options menu to play speech, open street view,
 * mark it visited, navigate to it or take a photo. onCreate resolves the landmark and sets up the
 * layout, ads and web view. onResume binds SpeechService, and the connection callback stores the
 * service, refreshes the menu and may start auto playback. The service reports back through the
 * SpeechServiceListener callbacks, which clear the static speaking flags and rebuild the menu.
 * onPause stores the landmark ID under FORWARD_TO_POI, and onResume and onBackPressed remove it.
 */
package com.obroren.ObroRen.Warsaw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigPictureStyle;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.app.NotificationManagerCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.sdk.multiwindow.SMultiWindow;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class DetailsActivity extends Activity implements SpeechServiceListener {

	private static final String TAG = DetailsActivity.class.getName();

	/**
	 * Static, so it is shared by all instances; doBindService sets it and doUnbindService only
	 * unbinds while it is set.
	 */
	private static boolean mIsBound = false;
	/**
	 * Static play-state flags read by onPrepareOptionsMenu to pick the play or stop icons; every
	 * menu toggle and utterance completion leaves at most one of them true.
	 */
	private static boolean isSpeakingShortInfo = false;
	private static boolean isSpeakingDescription = false;
	private PowerManager.WakeLock wl;

	/**
	 * Resolved in onCreate and again in onResume; onPause, startSpeaking and most menu handlers
	 * dereference it, so they rely on that resolution having found a landmark.
	 */
	private LocationDescriptor activeLandmark = null;
	/**
	 * Static; set in onServiceConnected and nulled in onServiceDisconnected. While it is null,
	 * onPrepareOptionsMenu disables both play items.
	 */
	private static SpeechService mBoundService;
	private Point activeBarrierPoint = null;
	private SharedPreferences prefs = null;
	/**
	 * True while the web view already holds this landmark's page, so onResume reloads the HTML
	 * only when the landmark has changed.
	 */
	private boolean htmlLoaded = false;

	/**
	 * Request code for the camera intent, checked in onActivityResult.
	 */
	private static final int CAMERA_REQUEST = 16949;
	/**
	 * Managed-dialog IDs handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int PHOTO_DIALOG = 130;
	private static final int RATING_DIALOG = 129;
	public static final String FORWARD_TO_POI = "forwardToPOI";

	private SMultiWindow mMultiWindow = null;
	private SMultiWindowActivity mMultiWindowActivity = null;

	/**
	 * Rotation in degrees for the photo preview, also stored on the saved UserPhoto.
	 * onPrepareDialog seeds it from the file, and the rotate buttons change it in steps of 90.
	 */
	private float imageRotate = 0.0f;

	@Override
	protected void onResume() {
		try {
			// adBottom stays null when ads are removed.
			if (adBottom != null) {
				adBottom.resume();
			}

			// reset forwarding to Active POI
			Editor editor = prefs.edit();
			// Clears the forwarding key while this page is visible; only onPause writes it back.
			editor.remove(FORWARD_TO_POI);
			editor.commit();

			// Binds on every resume because onPause unbinds.
			doBindService();
			if (htmlLoaded) {
				// Compares object references: if another POI became active while this page was
				// paused, the flag turns false and the page below is reloaded.
				htmlLoaded = TravellerAudioGuideActivity.getActiveLocation() == activeLandmark;
			}
			activeLandmark = TravellerAudioGuideActivity.getActiveLocation();
			// Falls back to looking up the ID from the intent or saved state when no shared active
			// location exists.
			if (activeLandmark == null && activelandmarkId != null) {
				activeLandmark = TravellerAudioGuideActivity.getContent(this).getPOIbyID(activelandmarkId);
			}
			// startSpeaking appends this barrier point's comment to the spoken title.
			activeBarrierPoint = TravellerAudioGuideActivity.getBarrierPointHit();

			if (!htmlLoaded) {
				String html = Helpers.getHtml(this, activeLandmark);
				// The base URL points at the content images folder, so relative image paths inside
				// the generated HTML resolve against it.
				webview.loadDataWithBaseURL("file://" + MainActivity.CONTENT_DIR_PATH + "/images/", html, "text/html",
						"utf-8", "");

				htmlLoaded = true;
			}

			// set name, ratings and distance
			poiNameText.setText(Helpers.getDisplayText(activeLandmark.getName()));
			double dist = activeLandmark.getDistance();
			// Only a positive distance is shown, formatted in the unit chosen by the preference
			// (default "0"); zero or a negative value leaves the field empty.
			poiDistanceText.setText(dist > 0 ? (Helpers.formatDistance(dist,
					prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0")) + " away") : "");
			poiRatingBar.setRating((float) activeLandmark.getRating());
		} catch (Throwable t) {
			// Any failure above is written to the stack file, and the remaining steps of this
			// block are skipped.
			Helpers.saveStackToFile(t);
		}

		try {
			// remove the wearable notification
			if (getIntent() != null && getIntent().hasExtra("activeLandmarkId")) {
				// When the intent carries activeLandmarkId, the wearable notification is cancelled
				// using the same ID that showWearableNotification posts it under.
				NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mgr.cancel(0x8976);
			}
		} catch (Throwable t) {
			// ignore...
		}
		super.onResume();
	}

	/**
	 * Static record of the last bound connection; cleared when the service disconnects.
	 */
	private static ServiceConnection activeConnection = null;
	/**
	 * Once the wearable API client connects, the check for connected nodes continues in
	 * checkWearableConnected.
	 */
	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks() {

		@Override
		public void onConnectionSuspended(int cause) {
			// NOP
		}

		@Override
		public void onConnected(Bundle bundle) {

			
			checkWearableConnected();
		}

	};
	/**
	 * If the wearable API cannot connect, the introduction is spoken on the phone instead.
	 */
	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			startSpeaking();
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@SuppressLint("NewApi")
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The cast works only for the in-process binder that SpeechService returns.
			mBoundService = ((SpeechService.SpeechBinder) service).getService();
			// Registers this activity as the listener, so onInit, onInitFailed and
			// onUtteranceCompleted arrive here.
			mBoundService.setListener(DetailsActivity.this);
			// service connected
			// invalidate the options menu
			try {
				// Refreshes the menu so the play items become enabled now that mBoundService is
				// set.
				android.support.v4.app.ActivityCompat.invalidateOptionsMenu(DetailsActivity.this);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					invalidateOptionsMenu();
				}
			} catch (Throwable t) {
				// ignore...
			}
			
			// Auto playback fires once: the flag is cleared before speaking, so a later rebind in
			// onResume does not replay it.
			if( activeLandmark != null && activeLandmark.isAutoPlayback()){
				activeLandmark.setAutoPlayback(false);
				startSpeaking();
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
			activeConnection = null;
		}
	};

	/**
	 * Builds one utterance from the title, an optional barrier comment, the short info, an
	 * optional description and the trivia, then hands it to the bound service. For "Old Town
	 * (Stare Miasto)", '(' is at index 9, so the title becomes "Old Town ". A '(' at index 0
	 * leaves the title whole. mBoundService must be bound. checkWearableConnected calls this from
	 * a background thread.
	 */
	private void startSpeaking() {
		// Sets the flag so the introduction item shows the stop icon.
		isSpeakingShortInfo = true;
		String title = activeLandmark.getName();
		int idx = title.indexOf('(');
		if (idx > 0) {
			title = title.substring(0, idx);
		}
		if (activeBarrierPoint != null) {
			title += " " + activeBarrierPoint.getComment() + "\n";
		}

		String textToSpeak = title + " " + activeLandmark.getShortInfo();
		// The description is added only when that preference is on and the text is non-empty.
		// Trivia is added unless its preference, which defaults to true, is off.
		if (prefs.getBoolean("prefReadDescription", false) && activeLandmark.getDescription().length() > 0) {
			textToSpeak += ". " + activeLandmark.getDescription();
		}
		if (prefs.getBoolean("prefTrivia", true)) {
			textToSpeak += ". " + activeLandmark.getTrivia();
		}
		mBoundService.startPlayback(textToSpeak);
	}

	void doBindService() {
		// BIND_AUTO_CREATE creates the service if needed. mIsBound is set at once, without waiting
		// for onServiceConnected.
		bindService(new Intent(this, SpeechService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		activeConnection = mConnection;
	}

	void doUnbindService() {

		try {
			// Unbinds only after a bind; a failure is logged instead of being thrown out of
			// onPause.
			if (mIsBound) {
				unbindService(mConnection);
				mIsBound = false;
			}
		} catch (Throwable t) {
			Helpers.saveStackToFile(t);
		}
	}

	@Override
	protected void onPause() {
		if (adBottom != null) {
			adBottom.pause();
		}
		doUnbindService();
		// remember the active POI for forwarding
		Editor editor = prefs.edit();
		// Remembers this landmark's ID in preferences under the public FORWARD_TO_POI key; the
		// next onResume or a back press removes it.
		editor.putString(FORWARD_TO_POI, activeLandmark.getID());
		editor.commit();
		
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Leaving with back removes the forwarding key, so this POI is not reopened automatically.
		Editor editor = prefs.edit();
		editor.remove(FORWARD_TO_POI);
		editor.commit();

		self = null;

		try {
			// Stops any speech; if the service is unbound, the resulting throwable is only logged.
			mBoundService.stopSpeak();
		} catch (Throwable t) {
			Helpers.saveStackToFile(t);
		}

		try {
			int interstitialRate = Integer.parseInt(AppBrain.getSettings().get("InterstitialRate", "7"));
		} catch (Exception e) {
		}

		// Shows no interstitial when ads are removed. Otherwise it uses the preloaded one when it
		// has loaded (onCreate requests one on about a third of launches), or else lets the ad
		// library decide.
		if (MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(this)) {
			// do nothing
		} else if (interstitial != null && interstitial.isLoaded()) {
			AppBrain.getAdvertiserService().sendConversionEvent("bigAd", 1);
			interstitial.show();
		} else {
			AppBrain.getAds().maybeShowInterstitial(this);
		}

		// getExtras() must be non-null here. When fromParent is absent or false, the main activity
		// is started with CLEAR_TOP so the existing instance comes to the front instead of a new
		// one being stacked.
		boolean fromParent = getIntent().getExtras().getBoolean("fromParent", false);
		if (!fromParent) {
			// bring the main activity to the front
			Intent myIntent = new Intent(this, TravellerAudioGuideActivity.class);
			myIntent.setAction(Intent.ACTION_MAIN);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(myIntent);
		}

		try {
			// Finishes directly instead of calling super.onBackPressed.
			finish();
		} catch (Throwable t) {
			Helpers.saveStackToFile(t);
		}

	}
	/**
	 * Created in onCreate; onResume fills it, and the rating dialog pushes values into its page
	 * through JavaScript.
	 */
	protected WebView webview = null;
	/**
	 * ID taken from saved state or the intent, used when the shared active location is null.
	 */
	private String activelandmarkId = null;

	/**
	 * Static reference to the current instance, set in onCreate and cleared on back press and in
	 * onDestroy.
	 */
	public static Activity self = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The saved ID lets onCreate find the landmark again when the shared active location is
		// gone.
		if (activeLandmark != null) {
			outState.putString("activeLandmarkId", activeLandmark.getID());
		}

		super.onSaveInstanceState(outState);
	}

	public void setRating() {
		// Posts showDialog to the UI thread so it can be called from any thread, including the web
		// view's alert hook.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					showDialog(RATING_DIALOG);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per ID and then reused by the activity; onPrepareDialog
		// refreshes the photo dialog before each showing. Unknown IDs return null.
		Dialog dialog = null;
		switch (id) {
		case RATING_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.rating_dialog);
			dialog.setTitle("Rate the Point of Interest");

			final Dialog ratingDialog = dialog;
			// get a reference to the button element listed in the XML layout
			Button ratingButton = (Button) dialog.findViewById(R.id.ratingButtonDialog);
			final RatingBar ratingBarDialog = (RatingBar) dialog.findViewById(R.id.ratingBarDialog);
			// listen for button clicks
			ratingButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					ratingDialog.dismiss();
					// The rating is read before the upload thread starts, so the thread never
					// touches the dialog's views.
					final float rating = ratingBarDialog.getRating();
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Ratings are sent keyed by the hash code of the active location's
							// name, not its ID. Helpers.updateRating runs off the UI thread, and a
							// result of zero or more counts as success.
							int id = TravellerAudioGuideActivity.getActiveLocation().getName().hashCode();
							if (Helpers.updateRating(DetailsActivity.this, id, rating) >= 0) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Helpers.showToast(DetailsActivity.this, "Rating was successfully updated.");
										// Both branches push the value into the page through its
										// setRating script function, so the page shows the new
										// rating even when the upload failed.
										webview.loadUrl("javascript:setRating('" + rating + "')");

									}
								});
							} else {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Helpers.showToast(DetailsActivity.this,
												"The rating could not be transmitted to the server.");
										webview.loadUrl("javascript:setRating('" + rating + "')");
									}
								});
							}

							// The local rating and user-rated flag are saved whatever the upload
							// outcome was.
							TravellerAudioGuideActivity.getActiveLocation().setRating(rating);
							TravellerAudioGuideActivity.getActiveLocation().setUserRated(true);
							TravellerAudioGuideActivity.getContent(DetailsActivity.this).saveRatings();
						}
					}).start();

				}
			});
			break;
		case PHOTO_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.photo_edit_dialog);
			dialog.setTitle("Comment Photo");
			// Dismissing the dialog by save, delete or back hands orientation back to the sensor,
			// undoing the lock set in onActivityResult.
			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							} catch (Throwable t) {
								Helpers.saveStackToFile(t);
							}
						}
					});
				}
			});

			final Dialog photoEditDialog = dialog;
			final ImageView photoView = (ImageView) dialog.findViewById(R.id.photoPreview);
			TPGButton delete = (TPGButton) dialog.findViewById(R.id.photoEditDelete);
			delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete removes the captured file and dismisses the dialog without creating a
					// UserPhoto.
					new File(outputFileUri.getPath()).delete();
					photoEditDialog.dismiss();
				}
			});

			final ScrollView scroll = (ScrollView) dialog.findViewById(R.id.photoEditDialogScroll);
			final EditText commentText = (EditText) dialog.findViewById(R.id.commentTextBox);
			commentText.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Scrolls after the touch has been processed so the comment box stays in view;
					// returning false lets the EditText handle the touch as usual.
					scroll.post(new Runnable() {
						public void run() {
							scroll.fullScroll(View.FOCUS_DOWN);
						}
					});

					return false;
				}
			});

			TPGButton save = (TPGButton) dialog.findViewById(R.id.photoEditSave);
			save.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UserPhoto photo = new UserPhoto(Uri.decode(outputFileUri.toString()).replace("file://", ""),
							commentText.getText().toString());
					LocationDescriptor parentPOI = TravellerAudioGuideActivity.getActiveLocation();
					photo.setParentPOI(parentPOI.getID());
					photo.setRotate(imageRotate);
					String poiName = parentPOI.getName();
					String title = Helpers.getDisplayText(poiName);
					// Cuts the name before " (": "Old Town (Stare Miasto)" has '(' at 9, so the
					// substring is "Old Town". Unlike startSpeaking, the character before the
					// bracket is also dropped.
					int idx = title.indexOf('(');
					if (idx > 0) {
						title = title.substring(0, idx - 1).trim();
					}

					photo.setTitle(title);
					// if no photos to the selected POI are taken, set this as
					// default profile photo
					if (parentPOI.getUserPhotos().size() == 0) {
						// The first photo saved for a POI is marked as the selected one.
						photo.setSelected(true);
					}
					parentPOI.getUserPhotos().add(photo);
					// Photos are persisted immediately after being added to the POI's list.
					TravellerAudioGuideActivity.getContent(DetailsActivity.this).savePhotos();
					Helpers.showToast(DetailsActivity.this, "Your photo was successfully saved.");
					photoEditDialog.dismiss();
				}

			});
			Button rotateLeft = (Button) dialog.findViewById(R.id.photoRotateLeft);
			rotateLeft.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The angle accumulates: starting from 90, two left presses give -90. The
					// preview is re-decoded from the file and rotated by the total, so rotations
					// never compound on an already rotated bitmap.
					imageRotate -= 90.0f;

					try {
						Bitmap bitmap = loadCurrentImage();
						Bitmap b = Helpers.rotateBitmap(bitmap, imageRotate);
						photoView.setImageBitmap(b);
					} catch (Throwable t) {
						// A failed decode or rotation, including running out of memory, is logged,
						// and a toast is shown instead of the preview changing.
						Helpers.saveStackToFile(t);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Helpers.showToast(DetailsActivity.this,
										"There was a problem, while rotating photo. The photo may be too big to rotate!");
							}
						});
					}
				}
			});
			Button rotateRight = (Button) dialog.findViewById(R.id.photoRotateRight);
			rotateRight.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Mirror of rotate-left, adding 90 degrees per press.
					imageRotate += 90.0f;

					try {

						Bitmap bitmap = loadCurrentImage();
						Bitmap b = Helpers.rotateBitmap(bitmap, imageRotate);
						photoView.setImageBitmap(b);
					} catch (Throwable t) {
						Helpers.saveStackToFile(t);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Helpers.showToast(DetailsActivity.this,
										"There was a problem, while rotating photo. The photo may be too big to rotate!");
							}
						});
					}
				}
			});
		}
		return dialog;
	}

	private Bitmap loadCurrentImage() {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Subsamples the decode to keep the preview bitmap small; decodeFile returns null if the
		// file cannot be decoded.
		bmOptions.inSampleSize = 6;
		String photoPath = Uri.decode(outputFileUri.toString()).replace("file://", "");
		return BitmapFactory.decodeFile(photoPath, bmOptions);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case PHOTO_DIALOG:
			String photoPath = Uri.decode(outputFileUri.toString()).replace("file://", "");
			// Rotation is reset from the file's stored orientation each time the dialog opens, so
			// an angle left from a previous photo does not carry over.
			imageRotate = UserPhoto.readOrientation(photoPath);
			ImageView photoView = (ImageView) dialog.findViewById(R.id.photoPreview);
			Bitmap imgBitmap = loadCurrentImage();
			if (imageRotate != 0) {

				imgBitmap = Helpers.rotateBitmap(imgBitmap, imageRotate);
			}
			photoView.setImageBitmap(imgBitmap);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onDestroy() {
		self = null;

		if (adBottom != null) {
			// Releases the banner ad when one was created.
			adBottom.destroy();
		}
		super.onDestroy();
	}

	private AdView adBottom = null;

	private TextView poiNameText = null;
	private TextView poiDistanceText = null;
	private RatingBar poiRatingBar = null;
	private boolean isMultiWindow = false;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// self is set so other code can reach the live details page.
		self = this;

		Helpers.setupActionBar(this);
		Intent pIntent = getIntent();
		// The saved instance state takes priority over the launching intent's extra.
		if (savedInstanceState != null && savedInstanceState.containsKey("activeLandmarkId")) {
			activelandmarkId = savedInstanceState.getString("activeLandmarkId");
		} else if (pIntent != null && pIntent.hasExtra("activeLandmarkId")) {
			activelandmarkId = pIntent.getExtras().getString("activeLandmarkId");
		} else {
			activelandmarkId = null;
		}
		activeLandmark = TravellerAudioGuideActivity.getActiveLocation();

		// If there is no shared active location, the looked-up landmark is also published back as
		// the active location for other screens.
		if (activeLandmark == null && activelandmarkId != null) {
			activeLandmark = TravellerAudioGuideActivity.getContent(this).getPOIbyID(activelandmarkId);
			TravellerAudioGuideActivity.setActiveLocation(activeLandmark);
		}
		try {
			mMultiWindow = new SMultiWindow();
			mMultiWindowActivity = new SMultiWindowActivity(this);
			// Any throwable, such as the multi-window library being absent on the device, leaves
			// multi-window off.
			isMultiWindow = mMultiWindow.isFeatureEnabled(SMultiWindow.MULTIWINDOW);
		} catch (Throwable t) {
			isMultiWindow = false; // samsung feature is not avaliable on this device										
		}

		try {
			this.setContentView(R.layout.details_with_ads);

			if (MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(this)) {
				interstitial = null;
			} else if (new Random().nextDouble() < 0.33) {
				interstitial = Helpers.requestInterstitialAd(this);
			} else {
				interstitial = null;
			}

			poiNameText = (TextView) findViewById(R.id.poiTitle);
			poiDistanceText = (TextView) findViewById(R.id.poiDistance);
			poiRatingBar = (RatingBar) findViewById(R.id.poiRating);

			// Uses the same file name as the default shared preferences, package name plus
			// "_preferences", so it reads the same values.
			prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

			if (MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(this)) {
				// With ads removed, the ad view is hidden and then detached from a LinearLayout
				// parent so it takes no space.
				View adView = findViewById(R.id.ad);

				if (adView != null) {
					adView.setVisibility(View.GONE);
				}

				ViewParent parent = adView.getParent();
				if (parent instanceof LinearLayout) {
					((LinearLayout) parent).removeView(adView);
				}
			} else {
				adBottom = Helpers.InitAds(this, R.id.ad);
			}

			Intent myIntent = new Intent(this, SpeechService.class);
			// Starting the service as well as binding it keeps it running after onPause unbinds.
			startService(myIntent);

			webview = (WebView) findViewById(R.id.webViewDetails);
			webview.getSettings().setJavaScriptEnabled(true);
			// The page talks to the app through alerts: alert("setRating") opens the rating
			// dialog. Each alert is cancelled, and returning true suppresses the default alert
			// dialog.
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

					result.cancel();
					if (message.equals("setRating")) {
						setRating();
					}
					return true;
				}

			});

			// Forces the first onResume to load the HTML.
			htmlLoaded = false;

			wakeUp();
		} catch (Throwable t) {
			Helpers.saveStackToFile(t);
		}
	}

	/**
	 * Wakes the screen and shows this page over the lock screen. The wake lock expires after 10
	 * seconds; the window flags are cleared after 1.5 seconds on the UI thread, because the timer
	 * task runs on the timer's own thread.
	 */
	private void wakeUp() {

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "wake_to_speak");
		wl.acquire(10000);

		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
						window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					}
				});
				// The one task has run, so the timer's thread ends.
				timer.cancel();
			}
		};

		timer.schedule(task, 1500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item IDs added here are matched in onOptionsItemSelected and restyled in
		// onPrepareOptionsMenu.
		menu.add(Menu.NONE, R.id.mn_play_audio_short, Menu.NONE, "Play introduction").setIcon(R.drawable.play);

		menu.add(Menu.NONE, R.id.mn_play_audio_description, Menu.NONE, "Play description").setIcon(R.drawable.play);

		menu.add(Menu.NONE, R.id.mn_street_view, Menu.NONE, "Street View");

		menu.add(Menu.NONE, R.id.mn_mark_visited, Menu.NONE, "Mark as (not) visited").setIcon(
				R.drawable.btn_check_buttonless_off);

		menu.add(Menu.NONE, R.id.mn_navigate, Menu.NONE, "Navigate to").setIcon(android.R.drawable.ic_menu_directions);

		menu.add(Menu.NONE, R.id.mn_add_photo, Menu.NONE, "Add photo").setIcon(android.R.drawable.ic_menu_camera);

		if (Helpers.isDebug(this)) {
			// The debug item, shown only in debug builds, triggers the wearable notification path.
			menu.add(Menu.NONE, 0x1111, Menu.NONE, "Debug").setIcon(android.R.drawable.ic_dialog_alert);
		}

		Helpers.prepareMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case 0x1111:
			startSightingNotification();
			handled = true;
			break;
		case R.id.mn_play_audio_short:
			// Toggles the introduction: if it is not playing, any current speech is stopped and
			// only the short info is played; otherwise speech stops. Both flags are updated so
			// that at most one stays true.
			if (!isSpeakingShortInfo) {
				mBoundService.stopSpeak();
				isSpeakingShortInfo = true;
				isSpeakingDescription = false;
				mBoundService.startPlayback(activeLandmark.getShortInfo());
			} else {
				isSpeakingShortInfo = false;
				isSpeakingDescription = false;
				mBoundService.stopSpeak();
			}
			android.support.v4.app.ActivityCompat.invalidateOptionsMenu(DetailsActivity.this);
			handled = true;
			break;
		case R.id.mn_play_audio_description:
			// Same toggle for the full description.
			if (!isSpeakingDescription) {
				mBoundService.stopSpeak();
				isSpeakingDescription = true;
				isSpeakingShortInfo = false;
				mBoundService.startPlayback(activeLandmark.getDescription());
			} else {
				isSpeakingDescription = false;
				isSpeakingShortInfo = false;
				mBoundService.stopSpeak();
			}
			android.support.v4.app.ActivityCompat.invalidateOptionsMenu(DetailsActivity.this);
			handled = true;
			break;
		case R.id.mn_street_view:
			Intent streetViewIntent = new Intent(this, StreetView.class);
			// StreetView receives the landmark's prepared HTML as an extra.
			streetViewIntent.putExtra("streetViewHtml", activeLandmark.getStreetViewHtml());
			startActivity(streetViewIntent);
			handled = true;
			break;
		case R.id.mn_mark_visited:
			// Flips the visited state, saves the state of all POIs and refreshes the check icon.
			activeLandmark.setVisited(!activeLandmark.isVisited());
			TravellerAudioGuideActivity.getContent(this).savePOIsState();
			android.support.v4.app.ActivityCompat.invalidateOptionsMenu(DetailsActivity.this);

			handled = true;
			break;
		case R.id.mn_share_on_facebook:

			handled = true;
			break;
		case R.id.mn_navigate:
			// Opens the maps app directly with the landmark's hot point as destination and walking
			// mode. In multi-window it targets the zone opposite this activity; if that fails, the
			// plain intent is rebuilt.
			Location hotPoint = activeLandmark.getHotPoint();
			if (isGoogleMapsInstalled()) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
						+ hotPoint.getLatitude() + "," + hotPoint.getLongitude() + "&mode=w"));
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				try {
					if (isMultiWindow) {
						int zone = mMultiWindowActivity.getZoneInfo();
						if (zone == SMultiWindowActivity.ZONE_B)
							SMultiWindowActivity.makeMultiWindowIntent(intent, SMultiWindowActivity.ZONE_A);
						else
							SMultiWindowActivity.makeMultiWindowIntent(intent, SMultiWindowActivity.ZONE_B);
					}

				} catch (Exception e) {
					intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
							+ hotPoint.getLatitude() + "," + hotPoint.getLongitude() + "&mode=w"));
					intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				}

				startActivity(intent);
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Helpers.showToast(DetailsActivity.this,
								"Google Maps was not found, the route to the sight cannot be shown.");

					}
				});
			}

			handled = true;
			break;
		case R.id.mn_add_photo:

			// Accents are stripped from the city and POI names used as folders. With "Photo
			// 01.jpg" already there, the new file becomes "Photo 02.jpg".
			String city = StringUtils.stripAccents(TravellerAudioGuideActivity.getCity().getName());
			String pointOfInterest = StringUtils.stripAccents(Helpers.getDisplayText(TravellerAudioGuideActivity.getActiveLocation()
					.getName()));

			// The pattern numbers photos from 01 upward; findPhotoFileName picks the first number
			// with no existing file.
			// A '%' in the names is doubled so the pattern keeps it as a character.
			File newFile = findPhotoFileName((Environment.getExternalStorageDirectory() + "/TPGPhotos/" + city + "/"
					+ pointOfInterest).replace("%", "%%") + "/Photo %02d.jpg");
			// create directory if does not exist!
			newFile.getParentFile().mkdirs();

			// Static, so the target path outlives this instance if the activity is recreated while
			// the camera is in front, for as long as the process lives.
			outputFileUri = Uri.fromFile(newFile);

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The camera app writes the picture to this URI, and the photo dialog later reads it.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(cameraIntent, CAMERA_REQUEST);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private static Uri outputFileUri = null;

	public boolean isGoogleMapsInstalled() {
		try {
			// A lookup that throws NameNotFoundException means the maps package is not installed.
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private File findPhotoFileName(String namePattern) {
		File file = null;
		int n = 1;
		// Tries 1, 2, 3… until the formatted name does not exist: with 01 and 02 present, it
		// returns "Photo 03.jpg".
		while (file == null || file.exists()) {
			String fileName = String.format(namePattern, n++);
			file = new File(fileName);
		}
		return file;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CAMERA_REQUEST) {
			// On success, orientation is pinned while the photo dialog is open; the dialog's
			// dismiss listener releases it.
			if (Activity.RESULT_OK == resultCode) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						showDialog(PHOTO_DIALOG);
					}
				});
			} else {
				// A cancelled capture clears the URI so the dialogs do not use a stale path.
				outputFileUri = null;
			}
		}
	}

	private void startSightingNotification() {

		// Builds the client on first use and connects it; the callbacks then continue to
		// checkWearableConnected, or to startSpeaking on failure. An already connected client is
		// checked directly.
		if (apiClient == null || !apiClient.isConnected()) {
			if (apiClient == null) {
				apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(connectionCallbacks)
						.addOnConnectionFailedListener(connectionFailedListener).build();

			}
			apiClient.connect();
		} else {
			checkWearableConnected();
		}

	}

	private void checkWearableConnected() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// await() blocks, which is why this runs on its own thread. With at least one
				// connected node the notification is posted; otherwise the introduction is spoken
				// on the phone.
				final NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(apiClient).await();
				if (result != null && result.getStatus().isSuccess() && result.getNodes() != null
						&& result.getNodes().size() > 0) {
					showWearableNotification();
				} else {
					startSpeaking();
				}
			}
		}).start();

	}

	private void showWearableNotification() {

		Bitmap bitmap = loadBitmap();
		BigPictureStyle bigPictureStyle = new BigPictureStyle();
		bigPictureStyle.bigPicture(bitmap);

		Builder builder = new NotificationCompat.Builder(this);
		// The main page shows the landmark's image, name and short info. The vibration pattern
		// waits 1000 ms, vibrates 300 ms, then pauses 1000 ms.
		builder = builder.setSmallIcon(R.drawable.tag_icon).setLargeIcon(bitmap)
				.setContentTitle(Helpers.getDisplayText(activeLandmark.getName()))
				.setVibrate(new long[] { 1000, 300, 1000 })
				.setContentText(Helpers.getDisplayText(activeLandmark.getShortInfo())).setStyle(bigPictureStyle);

		// The second page shows only a rendered card as its background.
		Notification secondPageNotification =

		new NotificationCompat.Builder(this).extend(
				new NotificationCompat.WearableExtender().setBackground(getThumbnail(loadBitmap())).setHintShowBackgroundOnly(true))
				.build();

		Notification notif = builder.extend(new NotificationCompat.WearableExtender().addPage(secondPageNotification)).build();

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		// Same ID that onResume cancels.
		int notificationId = 0x8976;

		notificationManager.notify(notificationId, notif);
	}

	/**
	 * Inflates the wear layout, fills it with the image, rating and name, and lays it out at
	 * 280×280 so getViewBitmap captures it at that size.
	 */
	private Bitmap getThumbnail(Bitmap srcBitmap) {
		View view = getLayoutInflater().inflate(R.layout.wear_view, null);
		int width = 280;
		int height = 280;

		ImageView wearBackground = (ImageView) view.findViewById(R.id.wearBackground);
		wearBackground.setImageBitmap(srcBitmap);

		RatingBar wearRatingBar = (RatingBar) view.findViewById(R.id.wearRatingBar);
		wearRatingBar.setRating((float) activeLandmark.getRating());

		TextView wearLabel = (TextView) view.findViewById(R.id.wearLabel);
		wearLabel.setText(Helpers.getDisplayText(activeLandmark.getName()));

		view.layout(0, 0, width, height);
		return getViewBitmap(view);
	}

	private Bitmap getViewBitmap(View view) {
		// The view must already have a size from a layout pass, as getThumbnail gives it; it is
		// then measured exactly at that size and drawn into an ARGB bitmap.
		int width = view.getWidth();
		int height = view.getHeight();

		int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

		view.measure(measuredWidth, measuredHeight);

		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		view.draw(c);
		return b;
	}

	private Bitmap loadBitmap() {
		// Returns null when the landmark's mini image file does not exist.
		File imgFile = new File(MainActivity.CONTENT_DIR_PATH + "mini_img/" + activeLandmark.getImageFileName());
		Bitmap bitmap = null;
		if (imgFile.exists()) {
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			}
		}

		return bitmap;

	}

	/**
	 * Filled in onCreate only for the sampled share of launches with ads on; onBackPressed shows
	 * it if it has loaded.
	 */
	private InterstitialAd interstitial = null;
	private boolean stopedManually = false;
	/**
	 * Created lazily by startSightingNotification.
	 */
	private GoogleApiClient apiClient = null;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem play_audio = menu.findItem(R.id.mn_play_audio_short);
		MenuItem play_description = menu.findItem(R.id.mn_play_audio_description);
		// Play items are enabled only while the speech service is bound; the description item is
		// also disabled when the description is empty.
		play_audio.setEnabled(mBoundService != null);
		play_description.setEnabled(mBoundService != null);

		if (activeLandmark != null) {
			if (activeLandmark.getDescription().length() == 0) {
				play_description.setEnabled(false);
			}
		}

		// set the icon depending on state
		play_description.setIcon(getResources().getDrawable(
				isSpeakingDescription ? R.drawable.stop : R.drawable.play));
		// Icons follow the static flags, so a refresh after playback stops switches them back to
		// play.
		play_audio.setIcon(getResources().getDrawable(isSpeakingShortInfo ? R.drawable.stop : R.drawable.play));
		MenuItem mark_vis = menu.findItem(R.id.mn_mark_visited);
		if (mark_vis != null && activeLandmark != null) {
			mark_vis.setIcon(getResources().getDrawable(
					activeLandmark.isVisited() ? R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off));
		}
		MenuItem streetViewMenu = menu.findItem(R.id.mn_street_view);
		if (streetViewMenu != null && activeLandmark != null) {
			// Street view is shown only when it is enabled, the landmark supports it and the
			// street view package is installed. The item borrows that app's icon and is enabled
			// only with a network connection.
			boolean stretViewEnabled = Helpers.isStreetViewEnebled(this);
			if (stretViewEnabled && activeLandmark != null && activeLandmark.isStreetView()) {

				try {
					streetViewMenu.setVisible(true);
					String streetViewPkgName = "com.google.android.street";
					Drawable streetViewIcon = getPackageManager().getApplicationIcon(streetViewPkgName);
					boolean connected = Helpers.isConnected(this);
					streetViewMenu.setEnabled(connected);
					streetViewMenu.setIcon(streetViewIcon);
				} catch (NameNotFoundException e) {
					streetViewMenu.setVisible(false);
				}

			} else {
				streetViewMenu.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onInitFailed(final String failedMessage) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Resets the check flag so the speech-engine check runs again, then shows the
				// failure message. The work runs on the UI thread because the callback may not
				// arrive there.
				Editor editor = prefs.edit();
				editor.putBoolean("speechEngineCheckDone", false);
				editor.commit();

				AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
				builder.setMessage(failedMessage).setNeutralButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	@Override
	public void onInit() {

		runOnUiThread(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				try {
					// The engine is ready, so the menu is rebuilt to refresh the play items.
					android.support.v4.app.ActivityCompat.invalidateOptionsMenu(DetailsActivity.this);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						invalidateOptionsMenu();
					}
				} catch (Throwable t) {
					// ignore...
				}
			}
		});

	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Both flags are cleared before the menu refresh, so the icons return to play.
		isSpeakingShortInfo = false;
		isSpeakingDescription = false;
		runOnUiThread(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				try {
					android.support.v4.app.ActivityCompat.invalidateOptionsMenu(DetailsActivity.this);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						invalidateOptionsMenu();
					}
				} catch (Throwable t) {
					// ignore...
				}
			}
		});

	}

}
