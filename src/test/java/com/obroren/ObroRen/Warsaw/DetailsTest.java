/*
 * Drives a landmark's details screen end to end. openDetails starts MainActivity, opens the
 * landmarks screen, taps the requested tile, and builds DetailsActivity from the intent that tap
 * starts. It keeps the screen in details and the matching LocationDescriptor in landmark, which
 * the menu, icon and takePhoto helpers rely on. The tests check the rendered page, the options
 * menu's speech, visited, street view, navigation and back actions, the rating dialog's round trip
 * to the ratings file and the server, and the camera photo flow through MediaStoreProvider. The
 * app, read and spoken helpers come from GuidedWalkTest, so both classes reach the application,
 * guide files and spoken text the same way.
 */
package com.obroren.ObroRen.Warsaw;

import static com.obroren.ObroRen.Warsaw.GuidedWalkTest.app;
import static com.obroren.ObroRen.Warsaw.GuidedWalkTest.read;
import static com.obroren.ObroRen.Warsaw.GuidedWalkTest.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;

/** Issue 11: a landmark's details, opened by a tap on its tile in the landmarks screen. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	/**
	 * Set by openDetails and read by menu, icon and takePhoto, so each test must call openDetails
	 * before using them.
	 */
	DetailsActivity details;
	/**
	 * The content model's entry for the opened id, taken from the landmarks screen's content; the
	 * tests compare page text, speech and the photo count against it.
	 */
	LocationDescriptor landmark;

	/**
	 * Reaches the details screen the way a user does, by tapping a tile, so the intent's extras
	 * are exactly what the landmarks screen puts there.
	 */
	void openDetails(String id) throws Exception {
		// Registers the English speech engine before any screen is created, so it is already
		// present when the details screen sets up speech.
		GuidedWalkTest.installTts();
		ActivityController<MainActivity> mc = TestSupport.firstStart();
		MainActivity main = mc.get();
		View list = main.findViewById(R.id.showListButton);
		// Waits up to 30000 ms for the list button to be enabled and have a listener; before that,
		// performClick would run no handler.
		TestSupport.idleUntil(() -> list.isEnabled() && list.hasOnClickListeners(), 30000);
		while (shadowOf(app()).getNextStartedActivity() != null) ;
		// The drain loop above discards activities started during start-up, so the intent read
		// next is the one this click starts.
		list.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		mc.pause().stop(); // covered by the landmarks screen
		// setup() runs create through resume in one call; the started-activity queue is drained
		// again afterwards so that nextStarted later sees only the details intent.
		TravellerAudioGuideActivity taga = Robolectric.buildActivity(TravellerAudioGuideActivity.class, next).setup().get();
		TestSupport.idleUntil(() -> true, 200);
		while (shadowOf(app()).getNextStartedActivity() != null) ;
		// The grid is read from the landmarksList field by reflection rather than looked up by
		// view id.
		GridView grid = ReflectionHelpers.getField(taga, "landmarksList");
		// Scans adapter positions from 0 until the item's getID equals id; the loop has no other
		// exit.
		int position = 0;
		while (!id.equals(((LocationDescriptor) grid.getAdapter().getItem(position)).getID())) position++;
		// getChildAt takes an index among the views on screen, so the adapter position is offset
		// by the first visible one: position 7 with first visible 4 is child 3.
		View tile = grid.getChildAt(position - grid.getFirstVisiblePosition());
		// A down, then an up 50 ms later, both at (5, 5) inside the tile, make a tap through the
		// tile's own touch handling instead of performClick.
		long t = SystemClock.uptimeMillis();
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// The intent the tap starts, waited for up to 5000 ms, carries the landmark to
		// DetailsActivity.
		Intent intent = TestSupport.nextStarted(taga, 5000);
		landmark = TravellerAudioGuideActivity.getContent(taga).getPOIbyID(id);
		// DetailsActivity is only created here. runService then starts the SpeechService requested
		// during create and routes binds to it, and only afterwards do start and resume run, so
		// any bind in those steps reaches the service.
		ActivityController<DetailsActivity> dc = Robolectric.buildActivity(DetailsActivity.class, intent).create();
		GuidedWalkTest.runService(SpeechService.class);
		details = dc.start().postCreate(null).resume().visible().get();
		TestSupport.idleUntil(() -> true, 200);
	}

	/**
	 * Builds a fresh menu on each call and runs both create and prepare, so enabled, visible and
	 * icon reflect the screen's current state.
	 */
	Menu menu() {
		RoboMenu menu = new RoboMenu(details);
		details.onCreateOptionsMenu(menu);
		details.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Resource id the item's icon drawable was created from; this is how the tests tell the play,
	 * stop and check icons apart.
	 */
	int icon(int item) {
		return shadowOf(menu().findItem(item).getIcon()).getCreatedFromResId();
	}

	/**
	 * Adds a package and its icon to the shadow package manager. The street view item and
	 * navigation behave differently once the matching package is present, so a test can call this
	 * mid-way to switch that behaviour on.
	 */
	static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
	}

	@Test
	public void pageShowsTheLandmarkAndItsMenuWorks() throws Exception {
		openDetails("market-square");
		assertEquals("Old Town Market Square", ((TextView) details.findViewById(R.id.poiTitle)).getText().toString());
		assertEquals(landmark.getRating(), ((RatingBar) details.findViewById(R.id.poiRating)).getRating(), 0.5);
		WebView web = details.findViewById(R.id.webViewDetails);
		// The page is loaded as data with a base URL. The image src is relative and resolves
		// against that base, so the image file must exist in the base folder.
		String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Old Town Market Square</h1>") && html.contains("src=\"market_square.png\""));
		assertTrue(new File(Uri.parse(base).getPath(), "market_square.png").exists());

		assertTrue(menu().findItem(R.id.mn_play_audio_short).isEnabled());
		// The first utterance is the short info after Helpers.getSpokenText, and that item's icon
		// turns to stop while it plays.
		shadowOf(details).clickMenuItem(R.id.mn_play_audio_short);
		assertEquals(Helpers.getSpokenText(landmark.getShortInfo()), spoken(1));
		assertEquals(R.drawable.stop, icon(R.id.mn_play_audio_short));
		// Starting the description while the short info plays swaps the icons: short goes back to
		// play and description shows stop.
		shadowOf(details).clickMenuItem(R.id.mn_play_audio_description);
		assertEquals(Helpers.getSpokenText(landmark.getDescription()), spoken(2));
		assertEquals(R.drawable.play, icon(R.id.mn_play_audio_short));
		assertEquals(R.drawable.stop, icon(R.id.mn_play_audio_description));
		// Tapping the playing item a second time stops the engine and restores its play icon.
		shadowOf(details).clickMenuItem(R.id.mn_play_audio_description);
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
		assertEquals(R.drawable.play, icon(R.id.mn_play_audio_description));

		// Marking the landmark visited writes poisState.xml at once, and the prepared menu then
		// shows the checked icon.
		shadowOf(details).clickMenuItem(R.id.mn_mark_visited);
		assertTrue(read("poisState.xml").contains("<POI id=\"market-square\"><Visited>true</Visited>"));
		assertEquals(R.drawable.btn_check_buttonless_on, icon(R.id.mn_mark_visited));

		// Street view stays hidden until its package is installed; once it is, the item opens
		// StreetView, whose page title is the landmark's name.
		assertFalse(menu().findItem(R.id.mn_street_view).isVisible());
		install("com.google.android.street");
		assertTrue(menu().findItem(R.id.mn_street_view).isVisible());
		shadowOf(details).clickMenuItem(R.id.mn_street_view);
		Intent street = shadowOf(details).getNextStartedActivity();
		StreetView streetView = Robolectric.buildActivity(StreetView.class, street).setup().get();
		String streetHtml = shadowOf((WebView) streetView.findViewById(R.id.streetWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(streetHtml.contains("<title>Old Town Market Square</title>"));

		// Without the maps package, navigate only shows a toast; once the package is installed, it
		// starts an activity whose data carries the landmark's coordinates and walking mode.
		shadowOf(details).clickMenuItem(R.id.mn_navigate);
		TestSupport.idleUntil(() -> true, 100);
		assertEquals("Google Maps was not found, the route to the sight cannot be shown.", ShadowToast.getTextOfLatestToast());
		install("com.google.android.apps.maps");
		shadowOf(details).clickMenuItem(R.id.mn_navigate);
		assertEquals("http://maps.google.com/maps?daddr=52.24965,21.01215&mode=w",
				shadowOf(details).getNextStartedActivity().getDataString());

		// Speech is started again so that back is seen both to stop it and to finish the screen.
		shadowOf(details).clickMenuItem(R.id.mn_play_audio_short);
		details.onBackPressed();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
		assertTrue(details.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity()); // opened from the landmarks screen: back to it
	}

	@Test
	public void ratingGoesToTheServerAndTheRatingsFile() throws Exception {
		// The page's rate button raises a JavaScript alert with message setRating, so the test
		// calls the chrome client's onJsAlert itself.
		openDetails("royal-castle");
		WebView web = details.findViewById(R.id.webViewDetails);
		// the page's rate button: alert('setRating')
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		// JsResult's constructor needs a ResultReceiver, a nested interface, so a proxy answering
		// every call with null is built and passed in by reflection.
		Object noAnswer = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (p, m, a) -> null);
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiver, noAnswer));
		shadowOf(web).getWebChromeClient().onJsAlert(web, "file:///", "setRating", result);
		TestSupport.idleUntil(() -> true, 100);
		// The alert makes the app show its rating dialog; three stars are set on its bar before
		// its button submits them.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.ratingBarDialog)).setRating(3.0f);
		dialog.findViewById(R.id.ratingButtonDialog).performClick();
		// Waits up to 10000 ms for the success toast, which comes only after the server has
		// answered.
		TestSupport.idleUntil(() -> "Rating was successfully updated.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// After success, the page is given the new value through a javascript: URL, formatted as
		// 3.0.
		assertEquals("javascript:setRating('3.0')", shadowOf(web).getLastLoadedUrl());
		// ratings.xml keys the landmark by the Java hashCode of its title, so the expected text is
		// built the same way, and the entry is marked as rated by the user.
		TestSupport.idleUntil(() -> read("ratings.xml").contains("<POIHash>" + "Royal Castle".hashCode()
				+ "</POIHash><Rating>3.0</Rating><UserRated>true</UserRated>"), 5000);
		// The server's rating list for the guide is fetched over HTTP and must hold the same
		// value, which shows the rating left the device.
		String listed = new String(new URL("http://server.example/ContentServer.aspx?listRatings=warsaw").openStream().readAllBytes(), "UTF-8");
		assertTrue(listed, listed.contains("<POIHash>" + "Royal Castle".hashCode() + "</POIHash><Rating>3.0</Rating>"));
	}

	/** The device's media store: it registers the file the camera is to write and hands back its content Uri. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Arg of the last call(); takePhoto writes the picture to this path, and the test checks
		 * the file name through it. Because it is static, it keeps its value from one test to the
		 * next in the same JVM.
		 */
		static String scanned;

		/**
		 * Records arg and answers any method with a fixed content Uri under EXTRA_STREAM; the
		 * add-photo flow's file path arrives here.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * Every other operation returns true, null or 0 without storing anything.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Add photo, and the camera takes one: returns the photo dialog. */
	Dialog takePhoto() throws Exception {
		// Add photo must start ACTION_IMAGE_CAPTURE, and by then the app has already called the
		// provider, so scanned holds the target path.
		shadowOf(details).clickMenuItem(R.id.mn_add_photo);
		Intent camera = shadowOf(details).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a 120x90 JPEG at quality 90 to that path, as the camera would, before the result
		// arrives, so the dialog has a real image to load.
		FileOutputStream out = new FileOutputStream(MediaStoreProvider.scanned);
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result has no data Intent, so the app can only find the photo through the path it
		// chose.
		shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
		TestSupport.idleUntil(() -> true, 100);
		// Earlier dialogs stay in the shown list, so the photo dialog is picked as the one still
		// showing that has a comment box.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.commentTextBox) != null) return dialog;
		}
		throw new AssertionError("no photo dialog");
	}

	@Test
	public void photoFromTheCameraIsSavedWithItsComment() throws Exception {
		openDetails("royal-castle");
		// Registers MediaStoreProvider under the authority media, which the add-photo flow calls;
		// the drain below clears intents left by openDetails.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		while (shadowOf(app()).getNextStartedActivity() != null) ;
		Dialog dialog = takePhoto();
		// The file path is built from the guide, the landmark title and a two-digit counter, with
		// Photo 01 for the first picture.
		assertTrue(MediaStoreProvider.scanned.endsWith("/TPGPhotos/Warsaw/Royal Castle/Photo 01.jpg"));
		((EditText) dialog.findViewById(R.id.commentTextBox)).setText("Castle at noon");
		// One rotate-right is stored as 90.0 in userPhotos.xml, next to the comment and the
		// selected flag.
		dialog.findViewById(R.id.photoRotateRight).performClick();
		dialog.findViewById(R.id.photoEditSave).performClick();
		TestSupport.idleUntil(() -> true, 100);
		assertEquals("Your photo was successfully saved.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, landmark.getUserPhotos().size());
		String photos = read("userPhotos.xml");
		assertTrue(photos, photos.contains("<Title>Royal Castle</Title>") && photos.contains("<Selected>true</Selected>")
				&& photos.contains("<Rotate>90.0</Rotate>") && photos.contains("Photo 01.jpg</ImageFile><Comment>Castle at noon</Comment>"));

		// A second photo gets counter 02. Deleting it from its dialog keeps one stored photo and
		// leaves userPhotos.xml unchanged byte for byte.
		takePhoto().findViewById(R.id.photoEditDelete).performClick();
		assertTrue(MediaStoreProvider.scanned.endsWith("/Photo 02.jpg"));
		assertEquals(1, landmark.getUserPhotos().size());
		assertEquals(photos, read("userPhotos.xml"));
	}
}
