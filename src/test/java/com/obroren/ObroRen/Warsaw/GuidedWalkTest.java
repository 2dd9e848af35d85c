/*
 * Covers the guided walk. startGuide performs a first start, enables GPS, taps Start Guide, builds
 * the landmarks screen, runs TrackingService, and waits until the warsaw path table exists in
 * PathOverlayHelper's database. walkTo feeds GPS fixes through the shadow location manager. The
 * tests then check the details screen that opens with speech, the ongoing notification and its
 * forwarding, the GPS-off dialog and no-fix timeout, the settings resets, and the rebuilding of a
 * dropped path table. The static helpers are shared with DetailsTest, and the After method
 * destroys a tracking service a test leaves running.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Issue 12: the guided walk, from MainActivity's "Start Guide" with fixes from the location manager. */
@RunWith(RobolectricTestRunner.class)
public class GuidedWalkTest {

	/**
	 * Application of the running test, which every static helper here and in DetailsTest goes
	 * through.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The system's part: creates and starts the service the app asked for, and lets binds reach it. */
	static <T extends Service> ServiceController<T> runService(Class<T> cls) {
		Intent started;
		// Pops started services one at a time and skips those for other classes, dropping them
		// from the queue; the assertion fails the test if the queue empties before cls appears.
		do {
			started = shadowOf(app()).getNextStartedService();
			assertNotNull(cls.getSimpleName() + " was not started", started);
		} while (started.getComponent() == null || !cls.getName().equals(started.getComponent().getClassName()));
		// Creates the service and delivers its start with flags 0 and start id 1.
		ServiceController<T> sc = Robolectric.buildService(cls, started).create().startCommand(0, 1);
		// Registers the service's own binder for an Intent naming cls, so the app's bindService
		// calls for that class connect to this instance.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), started.getComponent(),
				sc.get().onBind(started));
		return sc;
	}

	/** The device has a speech engine that speaks English. */
	static void installTts() {
		// Makes the install-data action resolvable and marks English as available; the package and
		// activity names are not checked anywhere in these tests.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.tts";
		ri.activityInfo.name = "InstallData";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), ri);
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
	}

	/** Waits for the app's first speech, letting the engine finish its start-up, and returns what was said. */
	static String spoken(int count) throws Exception {
		TestSupport.idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 10000);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The app's init listener keeps its start-up state in ttsInited. If the shadow has not yet
		// called onInit, the test calls it with SUCCESS so queued speech can go out, and the check
		// avoids a second init.
		if (!(Boolean) ReflectionHelpers.getField(tts.getOnInitListener(), "ttsInited")) {
			tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
		// count is how many utterances should exist by now, so spoken(2) waits for the second one;
		// only the latest text is returned.
		TestSupport.idleUntil(() -> tts.getSpokenTextList().size() >= count, 10000);
		return tts.getLastSpokenText();
	}

	/**
	 * Reads a file from the warsaw guide's folder as UTF-8; poisState.xml, ratings.xml and
	 * userPhotos.xml are checked this way.
	 */
	static String read(String guideFile) throws Exception {
		return new String(Files.readAllBytes(new File(MainActivity.CONTENT_DIR_PATH_BASE + "warsaw/" + guideFile).toPath()), "UTF-8");
	}

	/**
	 * TPGButton keeps its text in the field mText, read by reflection; the labels hold a line
	 * break, as in Start\nGuide.
	 */
	static String label(TPGButton button) {
		return ReflectionHelpers.getField(button, "mText");
	}

	/** Rows of the guide's path table, as "lat lng poiid", read through the app's own database. */
	static List<String> pathRows() {
		// Uses PathOverlayHelper's static db, so it sees exactly what tracking wrote. A row with
		// an empty POIID ends in a space, as in 52.244 21.013 followed by a space.
		SQLiteDatabase db = ReflectionHelpers.getStaticField(PathOverlayHelper.class, "db");
		List<String> rows = new ArrayList<String>();
		Cursor c = db.rawQuery("select Lat, Lng, POIID from 'warsaw'", null);
		while (c.moveToNext()) {
			rows.add(c.getDouble(0) + " " + c.getDouble(1) + " " + c.getString(2));
		}
		c.close();
		return rows;
	}

	ActivityController<MainActivity> mc;
	TPGButton button;
	LocationManager lm;
	TravellerAudioGuideActivity taga;
	/**
	 * Controller returned by runService in startGuide; the After method destroys it if the service
	 * still runs, so the next test does not inherit a running service.
	 */
	ServiceController<TrackingService> tracking;

	/** A fresh install in a fresh process, GPS on; "Start Guide" opens the landmarks screen with tracking on. */
	void startGuide() throws Exception {
		mc = TestSupport.firstStart();
		lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before tracking starts; gpsOffOffersItsSettingsAndNoFixTimesOut later
		// turns it off to get the dialog.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		button = (TPGButton) mc.get().findViewById(R.id.showPOIsButton);
		// Waits up to 30000 ms for the button to be usable; its label must still read Start Guide,
		// since no walk is running yet.
		TestSupport.idleUntil(() -> button.isEnabled() && button.hasOnClickListeners(), 30000);
		assertEquals("Start\nGuide", label(button));
		while (shadowOf(app()).getNextStartedActivity() != null) ;
		button.performClick();
		Intent next = shadowOf(mc.get()).getNextStartedActivity();
		assertEquals(TravellerAudioGuideActivity.class.getName(), next.getComponent().getClassName());
		mc.pause().stop(); // covered by the landmarks screen
		// The landmarks screen is only created before runService, which needs TrackingService to
		// have been started by then. The screen is resumed afterwards.
		ActivityController<TravellerAudioGuideActivity> tc = Robolectric.buildActivity(TravellerAudioGuideActivity.class, next).create();
		tracking = runService(TrackingService.class);
		taga = tc.start().postCreate(null).resume().visible().get();
		// Polls sqlite_master for a table named warsaw, for up to 10000 ms, so that walkTo's fixes
		// have a table to be written to.
		TestSupport.idleUntil(() -> {
			SQLiteDatabase db = ReflectionHelpers.getStaticField(PathOverlayHelper.class, "db");
			Cursor c = db.rawQuery("select name from sqlite_master where name = 'warsaw'", null);
			boolean made = c.getCount() == 1;
			c.close();
			return made;
		}, 10000);
		while (shadowOf(app()).getNextStartedActivity() != null) ;
	}

	void walkTo(double lat, double lng) throws Exception {
		// One GPS fix stamped with the current wall-clock time, followed by 200 ms for the app to
		// handle it.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		TestSupport.idleUntil(() -> true, 200);
	}

	/**
	 * The notification posted under NOTIFICATION_ID, or null once it has been cancelled.
	 */
	Notification notification() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainActivity.NOTIFICATION_ID);
	}

	@After
	public void stopTheServiceLeftRunning() {
		// Only a service still running is destroyed, so tests that destroyed it themselves are not
		// destroyed twice.
		if (TrackingService.isRunning()) {
			tracking.destroy();
		}
	}

	@Test
	public void walkToALandmarkOpensItsDetailsReadingItAloud() throws Exception {
		installTts();
		startGuide();
		assertTrue(TrackingService.isRunning());
		assertEquals("Stop\nGuide", label(button));
		// FLAG_ONGOING_EVENT means the tracking notification stays until tracking ends.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// First fix, south of the castle: it becomes the current location, and the castle's
		// distance is checked as 476 m within 5 m.
		walkTo(52.2440, 21.0130);
		LocationDescriptor castle = TravellerAudioGuideActivity.getContent(taga).getPOIbyID("royal-castle");
		assertEquals(52.2440, TravellerAudioGuideActivity.getCurrentLocation().getLatitude(), 1e-9);
		assertEquals(476, castle.getDistance(), 5);
		walkTo(52.24405, 21.0130); // 5 m on: not recorded
		walkTo(52.2475, 21.0137); // Castle Square, within the castle's barrier point
		// Entering the barrier area starts details for royal-castle with a 300 ms vibration and
		// marks the castle visited in poisState.xml.
		Intent details = TestSupport.nextStarted(taga, 10000);
		assertEquals("royal-castle", details.getStringExtra("activeLandmarkId"));
		assertEquals(300, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(read("poisState.xml").contains("<POI id=\"royal-castle\"><Visited>true</Visited>"));
		// Three rows: the first fix, the Castle Square fix, and the same point again tagged with
		// the landmark id; the 5 m step left no row.
		assertEquals(List.of("52.244 21.013 ", "52.2475 21.0137 ", "52.2475 21.0137 royal-castle"), pathRows());
		assertEquals(3, PathOverlay.locations.size());

		// Same order as in openDetails: create, start SpeechService, then start and resume, so
		// speech binds reach the service.
		ActivityController<DetailsActivity> dc = Robolectric.buildActivity(DetailsActivity.class, details).create();
		runService(SpeechService.class);
		dc.start().postCreate(null).resume().visible();
		assertEquals("124 m away", ((TextView) dc.get().findViewById(R.id.poiDistance)).getText().toString());
		// The speech reads the name, the barrier comment and the short info, ends with the trivia,
		// and leaves out the description, which is checked by its first 30 characters.
		String said = spoken(1);
		// the name and the barrier point's comment were run together ("Royal CastleCastle Square")
		assertTrue(said, said.startsWith("Royal Castle Castle Square, by Sigismund's Column " + castle.getShortInfo()));
		assertTrue(said, said.endsWith(castle.getTrivia()));
		assertFalse(said.contains(castle.getDescription().substring(0, 30)));

		// Because this screen was opened by the walk, back both stops speech and starts the
		// landmarks screen again.
		dc.get().onBackPressed();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
		assertEquals(TravellerAudioGuideActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationForwardsOnceAndStopGuideEndsTheWalk() throws Exception {
		startGuide();
		// The notification's PendingIntent wraps a MainActivity intent with FORWARD_TO_LANDMARKS
		// set.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertTrue(tap.getBooleanExtra(MainActivity.FORWARD_TO_LANDMARKS, false));
		while (shadowOf(app()).getNextStartedActivity() != null) ;
		// as in a process the notification starts: no city page has set MainActivity.self yet
		ReflectionHelpers.setStaticField(MainActivity.class, "self", null);
		// Failed before: onResume's branch skipped super.onResume(), and the extra stayed on the intent,
		// so onCreate and onResume both forwarded, and every return forwarded again.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
		// Exactly one forward: the first activity started is the landmarks screen, and nothing
		// follows it.
		Intent forward = shadowOf(app()).getNextStartedActivity();
		assertEquals(TravellerAudioGuideActivity.class.getName(), forward.getComponent().getClassName());
		assertNull(shadowOf(app()).getNextStartedActivity());
		main.pause().stop().restart().start().resume(); // back from the landmarks screen
		// Returning to MainActivity must not forward again.
		assertNull(shadowOf(app()).getNextStartedActivity());

		TPGButton stop = (TPGButton) main.get().findViewById(R.id.showPOIsButton);
		// Waits for the button's listener, which is set once MainActivity has finished loading.
		TestSupport.idleUntil(() -> stop.hasOnClickListeners(), 30000);
		assertEquals("Stop\nGuide", label(stop));
		stop.performClick();
		TestSupport.idleUntil(() -> true, 200);
		// The shadow records the stop but runs no teardown, so the test destroys the controller
		// itself; after that, the notification is gone, the label is back to Start Guide, and
		// prefTracking is false.
		assertEquals(TrackingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		tracking.destroy();
		assertFalse(TrackingService.isRunning());
		assertNull(notification());
		assertEquals("Start\nGuide", label(stop));
		// The default of true means this assertion passes only if the app stored false.
		assertFalse(main.get().getSharedPreferences(app().getPackageName() + "_preferences", 0).getBoolean("prefTracking", true));

		main.get().onBackPressed();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void gpsOffOffersItsSettingsAndNoFixTimesOut() throws Exception {
		startGuide();
		// Turning GPS off while tracking raises the enable-GPS dialog, and its positive button
		// opens the location source settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TestSupport.idleUntil(() -> true, 200);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> true, 100);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

		// Advances the main looper six minutes with no fix, after which the app reports tracking
		// off and stops the service. prefTracking stays true, because the lookup's default of
		// false would fail the assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertEquals("GPS tracking is off.\nPOIs notifications will not be triggered.", ShadowToast.getTextOfLatestToast());
		assertEquals(TrackingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		tracking.destroy();
		assertNull(notification());
		assertTrue(taga.getSharedPreferences(app().getPackageName() + "_preferences", 0).getBoolean("prefTracking", false));
	}

	@Test
	public void settingsResetThePathAndTheVisitedMarks() throws Exception {
		startGuide();
		// One fix at Castle Square opens the castle's details, which gives two path rows.
		walkTo(52.2475, 21.0137);
		TestSupport.nextStarted(taga, 10000);
		assertEquals(2, pathRows().size());
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

		// Resetting paths empties both the table and PathOverlay.locations; resetting visited
		// clears the flag both in memory and in poisState.xml.
		clickPreference(settings, "prefResetPaths");
		assertEquals(List.of(), pathRows());
		assertEquals(0, PathOverlay.locations.size());
		assertEquals("Walking paths were reseted", ShadowToast.getTextOfLatestToast());

		clickPreference(settings, "prefResetVisited");
		assertFalse(TravellerAudioGuideActivity.getContent(taga).getPOIbyID("royal-castle").isVisited());
		assertFalse(read("poisState.xml").contains("<Visited>true"));
		assertEquals("POIs status was reseted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDroppedPathTableIsMadeAgainWhenTheGuideIsOpenedAgain() throws Exception {
		startGuide();
		walkTo(52.2440, 21.0130);
		assertEquals(1, pathRows().size());
		// deleting the guide drops its path table, as GuidesListing's Delete asks
		PathOverlayHelper.deleteDB("warsaw", false);
		// This fix arrives while the table is dropped; no row for it is expected afterwards.
		walkTo(52.2420, 21.0130);
		// failed before: the dropped table stayed current, so the insert threw and the screen did not make it again
		Robolectric.buildActivity(TravellerAudioGuideActivity.class, taga.getIntent()).setup();
		// pathRows throws while the table is missing, which counts as not ready; the wait ends
		// once the rebuilt table exists and is empty.
		TestSupport.idleUntil(() -> {
			try {
				return pathRows().isEmpty();
			} catch (RuntimeException e) {
				return false;
			}
		}, 10000);
		// Only the fix sent after the rebuild is stored.
		walkTo(52.2400, 21.0130);
		assertEquals(List.of("52.24 21.013 "), pathRows());
	}

	/** Taps the preference's row in the settings list and confirms its dialog. */
	static void clickPreference(Settings settings, String key) throws Exception {
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		// Finds the preference's row by identity in the list adapter and clicks it, which opens
		// its confirm dialog; the positive button then runs the action.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		TestSupport.idleUntil(() -> true, 100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> true, 200);
	}
}
