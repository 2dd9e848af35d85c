/*
 * Robolectric tests that drive the landmarks screen the way a user reaches it: openLandmarks waits
 * on the city page's list button, clicks it and builds the screen from the Intent the page
 * started. The tests cover several areas: sorting from the options menu (saved under prefSort),
 * the tool buttons and the GPS toggle against a bound TrackingService, map mode with its markers
 * in landscape, the list following prefRemoveVisitedPOIs across pause and resume, and guide files
 * written compact or indented. All tests share the default preferences file, the static content
 * and active location on TravellerAudioGuideActivity, and the main looper, which must be idled
 * before posted work runs.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The landmarks screen (TravellerAudioGuideActivity), opened from the city page's landmarks button. */
@RunWith(RobolectricTestRunner.class)
public class LandmarksTest {

	/**
	 * Takes a MainActivity that is already set up and polls for up to 20000 ms until the list
	 * button is enabled. A click before that would start nothing, and getNextStartedActivity would
	 * then return null and fail at getComponent.
	 */
	static ActivityController<TravellerAudioGuideActivity> openLandmarks(MainActivity main) throws Exception {
		TestSupport.idleUntil(() -> main.findViewById(R.id.showListButton).isEnabled(), 20000);
		// All neighbourhoods on the city page and no fix yet: distances count from the city centre.
		main.onNeighborhoodChange("");
		main.findViewById(R.id.showListButton).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so later checks in a
		// test only see what was started after this point.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TravellerAudioGuideActivity.class.getName(), intent.getComponent().getClassName());
		// The screen is built from the page's own Intent so any extras the page adds reach it;
		// setup() carries it through create, start, resume and visible.
		return Robolectric.buildActivity(TravellerAudioGuideActivity.class, intent).setup();
	}

	static SharedPreferences prefs(Context context) {
		// This is the file name PreferenceManager.getDefaultSharedPreferences uses (package name
		// plus "_preferences"), so writes made here are seen by code that reads the default
		// preferences.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Joins the IDs of the adapter's items in adapter order, so three items give "a,b,c" and an
	 * empty adapter gives "". Every item must be a LocationDescriptor or the cast throws.
	 */
	static String ids(GridView grid) {
		ListAdapter adapter = grid.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The comma is written before every item but the first, so the result has no trailing
			// separator.
			sb.append(i > 0 ? "," : "").append(((LocationDescriptor) adapter.getItem(i)).getID());
		}
		return sb.toString();
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both set to the current uptime with no meta state; one call
		// sends a single event, so a tap needs a DOWN followed by an UP.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The shown dialog with this title (the city page may show its own dialogs meanwhile). */
	static AlertDialog dialogTitled(String title) {
		// getShownDialogs also lists dialogs that were dismissed earlier, and the first one whose
		// title matches is returned. String.valueOf turns a null title into "null" instead of
		// throwing.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
		}
		throw new AssertionError("no dialog " + title);
	}

	static void longPress(View v) {
		// Only ACTION_DOWN is sent; advancing the looper clock by one second runs the view's
		// pending long-press callback, which is past the platform's long-press timeout.
		touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void listSortsFromTheMenuAndOpensLandmarks() throws Exception {
		TravellerAudioGuideActivity screen = openLandmarks(TestSupport.firstStart().get()).get();
		GridView grid = (GridView) screen.findViewById(R.id.landmarks_list);
		// Before any sort is chosen the grid lists the landmarks in the order the guide content
		// gives them.
		assertEquals("royal-castle,market-square,barbican,palace-of-culture,lazienki-palace", ids(grid));

		Menu menu = shadowOf(screen).getOptionsMenu();
		// The menu captured from the shadow is reused, and each item is passed straight to
		// onOptionsItemSelected, as a tap on it would do.
		screen.onOptionsItemSelected(menu.findItem(R.id.sort_by_name));
		assertEquals("barbican,market-square,palace-of-culture,royal-castle,lazienki-palace", ids(grid));
		screen.onOptionsItemSelected(menu.findItem(R.id.sort_by_rating));
		assertEquals("lazienki-palace,royal-castle,market-square,palace-of-culture,barbican", ids(grid));
		// Before any fix the distance is measured from the city centre.
		screen.onOptionsItemSelected(menu.findItem(R.id.sort_by_distance));
		assertEquals("palace-of-culture,royal-castle,market-square,lazienki-palace,barbican", ids(grid));
		// The chosen order is stored as an int under prefSort; -1 is only the default used when
		// the key is missing.
		assertEquals(TravellerAudioGuideActivity.SORT_BY_DISTANCE, prefs(screen).getInt("prefSort", -1));
		// The check mark follows prefSort: only the chosen order is checked.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.sort_by_distance).isChecked());
		assertFalse(menu.findItem(R.id.sort_by_index).isChecked());
		assertFalse(menu.findItem(R.id.sort_by_rating).isChecked());
		screen.onOptionsItemSelected(menu.findItem(R.id.sort_by_index));
		assertEquals("royal-castle,market-square,barbican,palace-of-culture,lazienki-palace", ids(grid));

		// In index order the second tile is market-square, which is why the tap below must make it
		// the active location.
		View tile = grid.getChildAt(1);
		// A DOWN and an UP at the same point inside the tile make a click, which opens
		// DetailsActivity.
		touch(tile, MotionEvent.ACTION_DOWN, 5, 5);
		touch(tile, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(DetailsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("market-square", TravellerAudioGuideActivity.getActiveLocation().getID());

		// The third tile in index order is barbican, so the long press must show a dialog titled
		// "Barbican".
		longPress(grid.getChildAt(2));
		assertTrue(shadowOf(dialogTitled("Barbican")).getMessage().length() > 0);
	}

	@Test
	public void toolButtonsOpenPlacesTransportPhrasebookAndToggleGps() throws Exception {
		TravellerAudioGuideActivity screen = openLandmarks(TestSupport.firstStart().get()).get();
		screen.findViewById(R.id.placesButton).performClick();
		assertEquals(PlacesPivotActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The bundled guide carries TransportMap.gif, so the transport button is there.
		screen.findViewById(R.id.transportButton).performClick();
		assertEquals(TransportActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.dictionaryButton).performClick();
		Intent phrasebook = shadowOf(screen).getNextStartedActivity();
		// The phrasebook is checked by class name as a string, and the language extra must be
		// "pl".
		assertEquals("com.obroren.ObroRen.Warsaw.dictionary.DictionaryCategoryActivity", phrasebook.getComponent().getClassName());
		assertEquals("pl", phrasebook.getStringExtra("lang"));

		// The device: the tracking service answers binds, and is created once it has been started.
		ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class);
		// The binder from the service's onBind is handed out to any bindService for this
		// component, so the screen connects without the service having been created yet.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(screen, TrackingService.class), service.get().onBind(null));
		ImageButton gps = (ImageButton) screen.findViewById(R.id.gpsButton);
		// The first click turns tracking on; idling runs the posted bind and start work before the
		// queue of started services is read.
		gps.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(startedOrStopped(screen, true));
		// The button's image follows the state, and getCreatedFromResId tells which drawable
		// resource was set.
		assertEquals(R.drawable.ico_satelite_on, shadowOf(gps.getDrawable()).getCreatedFromResId());
		// The service is created before the second click, so the stop that click sends acts on a
		// live service instance.
		service.create();
		gps.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(startedOrStopped(screen, false));
		assertEquals(R.drawable.ico_satelite, shadowOf(gps.getDrawable()).getCreatedFromResId());
		service.destroy();
	}

	/** Whether the screen started (or stopped) TrackingService; other services are skipped. */
	private static boolean startedOrStopped(TravellerAudioGuideActivity screen, boolean started) {
		// Drains the started (or stopped) service queue until it is empty or a TrackingService
		// intent turns up. Each call removes what it returns, and intents without a component are
		// skipped.
		for (Intent i; (i = started ? shadowOf(screen).getNextStartedService() : shadowOf(screen).getNextStoppedService()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(TrackingService.class.getName())) return true;
		}
		return false;
	}

	@Test
	public void switchToMapShowsMarkersAndATapSelectsTheLandmark() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		// A Facebook like removes the ads, and the landscape layout then drops its ad view first.
		main.onLike();
		TestSupport.idleUntil(() -> MainActivity.FacebookLike, 5000);
		prefs(main).edit().putBoolean("prefShowBars", false).commit();
		ActivityController<TravellerAudioGuideActivity> controller = openLandmarks(main);
		// Choosing the map item makes the screen request landscape, and the next assertion checks
		// that request.
		shadowOf(controller.get()).clickMenuItem(R.id.mn_map);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
		// Robolectric does not rotate by itself: the land qualifier is added to the configuration,
		// and configurationChange delivers it to the controller. That step may replace the
		// activity, which is why the screen is read from the controller only afterwards.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
		final TravellerAudioGuideActivity screen = controller.get();
		// In landscape the landmarks sit in a sliding drawer; the test waits up to 10000 ms for it
		// to open before reading the map and the horizontal grid.
		TestSupport.idleUntil(() -> ((SizableSlidingDrawer) screen.findViewById(R.id.drawer)).isOpened(), 10000);

		MapView map = (MapView) screen.findViewById(R.id.list_osmmap_view);
		GridView grid = (GridView) screen.findViewById(R.id.landmarks_list_horiz);
		assertEquals(5, grid.getAdapter().getCount());
		// Five landmarks, the restaurant and the hotel; the bar is off in the preferences.
		assertEquals(7, ((org.mapsforge.android.maps.overlay.ItemizedOverlay<?>) map.getOverlays().get(0)).size());

		// A long press on a tile centres the map on that landmark; a tap on its marker selects its tile.
		GuideContent content = TravellerAudioGuideActivity.getContent(screen);
		// The hot point is the coordinate the landmark's marker is placed at, so it is used both
		// to check the map centre and to aim the tap.
		Location barbican = content.getPOIbyID("barbican").getHotPoint();
		// The tile's ID is asserted first so the long press below is known to hit barbican.
		assertEquals("barbican", ((LocationDescriptor) grid.getAdapter().getItem(2)).getID());
		longPress(grid.getChildAt(2));
		// The map centre must match the landmark's latitude within 1e-4 degrees, and the zoom
		// level must be at least 15.
		assertEquals(barbican.getLatitude(), map.getMapPosition().getMapCenter().getLatitude(), 1e-4);
		assertTrue(map.getMapPosition().getZoomLevel() >= 15);
		tapOn(map, barbican);
		assertEquals("barbican", ((LocationDescriptor) grid.getSelectedItem()).getID());

		// A place's marker shows its title and snippet (the user has panned to the hotel).
		Location hotel = content.getHotels().iterator().next().getHotPoint();
		// Centring on the hotel puts its marker inside the map, which tapOn asserts before
		// touching.
		map.setCenter(new GeoPoint(hotel.getLatitude(), hotel.getLongitude()));
		tapOn(map, hotel);
		AlertDialog details = dialogTitled("Hotel Bristol ($$$)");
		assertTrue(shadowOf(details).getMessage().toString().startsWith("A grand hotel on the Royal Route"));
		// closed with the back key, the next tap on the marker opens its dialog again
		details.onBackPressed();
		// Idling lets the dismissal finish before the marker is tapped again.
		shadowOf(Looper.getMainLooper()).idle();
		tapOn(map, hotel);
		// A new dialog has to be showing; the closed one must not be reused.
		assertTrue(ShadowDialog.getLatestDialog() != details && ShadowDialog.getLatestDialog().isShowing());

		// Back on the screen each place is on the map once; hotels turned off in Options leave it.
		controller.pause().resume();
		// Resuming again must still give 7 markers, so resume rebuilds the overlay rather than
		// adding to it. Turning hotels off then removes the one hotel, leaving 6.
		assertEquals(7, ((org.mapsforge.android.maps.overlay.ItemizedOverlay<?>) map.getOverlays().get(0)).size());
		prefs(main).edit().putBoolean("prefShowHotels", false).commit();
		controller.pause().resume();
		assertEquals(6, ((org.mapsforge.android.maps.overlay.ItemizedOverlay<?>) map.getOverlays().get(0)).size());
	}

	private static void tapOn(MapView map, Location where) {
		// The projection turns the landmark's coordinates into pixels within the map view; passing
		// null makes it return a new Point.
		android.graphics.Point p = map.getProjection().toPixels(new GeoPoint(where.getLatitude(), where.getLongitude()), null);
		// A point outside the view's bounds could not be hit by a touch, so the test fails early
		// here with a clear message.
		assertTrue("marker on screen", p.x >= 0 && p.x < map.getWidth() && p.y >= 0 && p.y < map.getHeight());
		// Both the DOWN and the UP land 5 pixels above the projected point, and idling afterwards
		// runs what the tap posted.
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y - 5);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listFollowsTheShownSetWhenVisitedLandmarksAreHiddenOrShownAgain() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		// The preference is set and every landmark marked visited before the screen opens, so the
		// list starts empty; getContent(main) is the content the screen also reads.
		prefs(main).edit().putBoolean("prefRemoveVisitedPOIs", true).commit();
		for (LocationDescriptor poi : TravellerAudioGuideActivity.getContent(main).getPOIs()) poi.setVisited(true);
		ActivityController<TravellerAudioGuideActivity> controller = openLandmarks(main);
		GridView grid = (GridView) controller.get().findViewById(R.id.landmarks_list);
		// Every landmark visited and hidden: an empty list, and the rest of the screen is set up.
		assertEquals("", ids(grid));
		// When every landmark is visited the visit progress bar shows 100.
		assertEquals(100, ((android.widget.ProgressBar) controller.get().findViewById(R.id.visitProgressBar)).getProgress());

		// Options: show visited landmarks again; the list grows past the set it was made with.
		prefs(main).edit().putBoolean("prefRemoveVisitedPOIs", false).commit();
		// pause and resume make the screen read the changed preference again and rebuild the list
		// from the full set.
		controller.pause().resume();
		assertEquals("royal-castle,market-square,barbican,palace-of-culture,lazienki-palace", ids(grid));
		// The grid is measured and laid out twice at a tall size so all five tiles get child
		// views; getChildCount counts only the views that were laid out.
		layOutTall(grid);
		layOutTall(grid);
		assertEquals(5, grid.getChildCount());

		// Only barbican stays visited, so hiding visited landmarks drops just that tile.
		for (LocationDescriptor poi : TravellerAudioGuideActivity.getContent(main).getPOIs()) poi.setVisited(poi.getID().equals("barbican"));
		prefs(main).edit().putBoolean("prefRemoveVisitedPOIs", true).commit();
		controller.pause().resume();
		assertEquals("royal-castle,market-square,palace-of-culture,lazienki-palace", ids(grid));
		// One visited out of five landmarks gives 1 / 5 × 100 = 20 on the progress bar.
		assertEquals(20, ((android.widget.ProgressBar) controller.get().findViewById(R.id.visitProgressBar)).getProgress());
	}

	private static void layOutTall(GridView grid) {
		// Both sides are measured with EXACTLY at 320 × 2000 and laid out at the same bounds;
		// idling then runs anything the layout posted.
		grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 320, 2000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void compactAndIndentedGuideFilesLoadWhole() throws Exception {
		// The first start's Intent is kept so a fresh MainActivity can be built from it after the
		// guide files are rewritten.
		Intent start = TestSupport.firstStart().getIntent();
		// The castle's barrier points and a new landmark without Price or Contact written compact,
		// a note in each trip path, and a walked path saved indented.
		TestSupport.editContent(xml -> TestSupport.compact(xml, "<BarrierPoints>", "</InterestPoint>").replace("</InterestPoints>",
				"<InterestPoint><Name>Zacheta</Name><ID>zacheta</ID><ShortInfo>An art gallery.</ShortInfo><Image>barbican.png</Image>"
				+ "<HotPoint>52.2394,21.0112</HotPoint></InterestPoint></InterestPoints>")
				.replace("<Coordinates>", "<Note>by the walls</Note><Coordinates><Note/>"));
		// The walked path is written with tabs and newlines around its elements, one TrackingPoint
		// with a time, a location and the ID of the landmark it marks.
		Files.write(new File(MainActivity.CONTENT_DIR_PATH + "userPath.xml").toPath(), ("<UserPath>\n\t<TrackingPoint>\n\t\t<Time>1000</Time>\n"
				+ "\t\t<Location>52.25,21.01</Location>\n\t\t<POIID>barbican</POIID>\n\t</TrackingPoint>\n</UserPath>\n").getBytes(StandardCharsets.UTF_8));

		// The new MainActivity is built only after both files change, so it loads the edited
		// content.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		TravellerAudioGuideActivity screen = openLandmarks(main).get();
		// The city page's HTML has to list the added landmark in bold, which shows the compact
		// entry was read.
		assertTrue(CityPageTest.page(main).contains("<b>Zacheta</b>"));
		GridView grid = (GridView) screen.findViewById(R.id.landmarks_list);
		// The added landmark comes last, after the five in index order.
		assertEquals("royal-castle,market-square,barbican,palace-of-culture,lazienki-palace,zacheta", ids(grid));
		layOutTall(grid);
		layOutTall(grid);
		// Laying out tall first makes sure the sixth tile, zacheta, exists as child 5 for the long
		// press.
		longPress(grid.getChildAt(5));
		dialogTitled("Zacheta");
		// The path saved with indentation has to read back as exactly one row, "52.25 21.01
		// barbican"; the test waits up to 10000 ms.
		TestSupport.idleUntil(() -> GuidedWalkTest.pathRows().equals(java.util.Arrays.asList("52.25 21.01 barbican")), 10000);
	}
}
