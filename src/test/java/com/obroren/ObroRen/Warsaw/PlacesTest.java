/*
 * Exercises the places, events and transport screens under Robolectric, each opened from a tool
 * button on the landmarks screen reached through LandmarksTest.openLandmarks. Clicks only record
 * Intents; the tests take them from the activity's shadow and pass them to
 * Robolectric.buildActivity, which is also how the place and event details screens are reached.
 * Several tests first rewrite the guide with TestSupport.editContent, adding restaurants, an event
 * or a hotel, to cover sorting, tile reuse, compact XML and a missing ID. The helpers find a pager
 * page by its title, list place ids in adapter order, tap a view with a down and an up touch, and
 * read the HTML last loaded into a WebView.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Places, events and the transport map, opened from the landmarks screen's tool buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	/**
	 * The button click records an Intent instead of starting the screen; getNextStartedActivity
	 * returns it, or null if the button started nothing.
	 */
	private static Intent fromLandmarks(MainActivity main, int button) throws Exception {
		TravellerAudioGuideActivity landmarks = LandmarksTest.openLandmarks(main).get();
		landmarks.findViewById(button).performClick();
		return shadowOf(landmarks).getNextStartedActivity();
	}

	/**
	 * A ViewPager holds only the pages it has created, so the page is looked up by title among its
	 * current children. The result is null when that page has not been built yet, which is why the
	 * tests move to page 3 before reading Hotels or Events.
	 */
	private static GridView page(ViewPager pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((android.widget.TextView) page.findViewById(R.id.places_title)).getText().toString().equals(title)) {
				return (GridView) page.findViewById(R.id.places_grid);
			}
		}
		return null;
	}

	private static String ids(ListAdapter adapter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Joins getId() of each item with commas, for example "a,b" for two places. A place
			// without an ID adds "null", because StringBuilder appends a null String that way.
			sb.append(i > 0 ? "," : "").append(((Place) adapter.getItem(i)).getId());
		}
		return sb.toString();
	}

	/**
	 * Down and up at (5, 5) through LandmarksTest.touch, so the tile's own touch handling sees a
	 * whole gesture.
	 */
	private static void tap(View v) {
		LandmarksTest.touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		LandmarksTest.touch(v, MotionEvent.ACTION_UP, 5, 5);
	}

	private static String html(WebView web) {
		// Returns the data of the last loadDataWithBaseURL call, since the details screens load
		// their HTML that way rather than from a URL.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void placeAndEventDetailsFromThePager() throws Exception {
		PlacesPivotActivity places = Robolectric.buildActivity(PlacesPivotActivity.class,
				fromLandmarks(TestSupport.firstStart().get(), R.id.placesButton)).setup().get();
		ViewPager pager = (ViewPager) places.findViewById(R.id.pager);
		// Four pages, titled in the order Restaurants, Bars, Hotels and Events.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("Restaurants", "Bars", "Hotels", "Events"), Arrays.asList(pager.getAdapter().getPageTitle(0),
				pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2), pager.getAdapter().getPageTitle(3)));

		// Tapping the first restaurant tile records a PlaceDetails Intent that carries the place's
		// id under "placeId".
		tap(page(pager, "Restaurants").getChildAt(0));
		Intent details = shadowOf(places).getNextStartedActivity();
		assertEquals("u-fukiera", details.getStringExtra("placeId"));
		PlaceDetails place = Robolectric.buildActivity(PlaceDetails.class, details).setup().get();
		assertTrue(html((WebView) place.findViewById(R.id.placeDetailsWebView)).contains("U Fukiera"));
		// The MapView is the first child of its container; its centre must match the place's
		// coordinates to within 1e-5 degrees, at zoom 18.
		MapView map = (MapView) ((ViewGroup) place.findViewById(R.id.places_osmmap_view)).getChildAt(0);
		assertEquals(52.25, map.getMapPosition().getMapCenter().getLatitude(), 1e-5);
		assertEquals(21.0127, map.getMapPosition().getMapCenter().getLongitude(), 1e-5);
		assertEquals(18, map.getMapPosition().getZoomLevel());

		// Moving to Events, index 3, and idling makes the pager build the pages next to it, so
		// both Hotels and Events can be found.
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		// a description shorter than the cut is shown whole
		assertEquals("A grand hotel on the Royal Route, opened in 1901 next to the Presidential Palace.", ((android.widget.TextView)
				page(pager, "Hotels").getChildAt(0).findViewById(R.id.shortInfoPlace)).getText().toString());
		tap(page(pager, "Events").getChildAt(0));
		details = shadowOf(places).getNextStartedActivity();
		assertEquals("chopin-concerts", details.getStringExtra("eventId"));
		EventDetails event = Robolectric.buildActivity(EventDetails.class, details).setup().get();
		assertTrue(html((WebView) event.findViewById(R.id.eventDetailsWebView)).contains("Chopin Concerts"));
	}

	@Test
	public void menuSortsThePlacesByPriceOrDistance() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		// A guide with a second restaurant: cheap but far from the centre.
		TestSupport.editContent(xml -> xml.replace("</Restaurants>", "<Restaurant>\n<Name>Bar Mleczny</Name>\n"
				+ "<ID>bar-mleczny</ID>\n<PriceCategory>0</PriceCategory>\n<HotPoint>52.27,21.06</HotPoint>\n"
				+ "</Restaurant>\n</Restaurants>"));

		PlacesPivotActivity places = Robolectric.buildActivity(PlacesPivotActivity.class,
				fromLandmarks(main, R.id.placesButton)).setup().get();
		GridView restaurants = page((ViewPager) places.findViewById(R.id.pager), "Restaurants");
		// The initial order puts the added restaurant first, the same order the price sort gives
		// below.
		assertEquals("bar-mleczny,u-fukiera", ids(restaurants.getAdapter()));
		// Sorting by distance moves the original restaurant first, and sorting by price restores
		// the initial order; the adapter is read again after each click.
		shadowOf(places).clickMenuItem(R.id.places_sort_by_distance);
		assertEquals("u-fukiera,bar-mleczny", ids(restaurants.getAdapter()));
		shadowOf(places).clickMenuItem(R.id.places_sort_by_price);
		assertEquals("bar-mleczny,u-fukiera", ids(restaurants.getAdapter()));
	}

	/** A tile reused for a place or event with a description, after one without, shows it again. */
	@Test
	public void aReusedTileShowsTheDescriptionAgain() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		// The added restaurant and event have no description element, so their tiles must hide the
		// short info line.
		TestSupport.editContent(xml -> xml.replace("</Restaurants>", "<Restaurant>\n<Name>Bar Mleczny</Name>\n<ID>bar-mleczny</ID>\n"
				+ "<PriceCategory>0</PriceCategory>\n<HotPoint>52.27,21.06</HotPoint>\n</Restaurant>\n</Restaurants>")
				.replace("</Events>", "<Event>\n<Name>Jazz</Name>\n<ID>jazz</ID>\n<MonthStarts>7</MonthStarts>\n</Event>\n</Events>"));
		PlacesPivotActivity places = Robolectric.buildActivity(PlacesPivotActivity.class,
				fromLandmarks(main, R.id.placesButton)).setup().get();
		ViewPager pager = (ViewPager) places.findViewById(R.id.pager);
		GridView restaurants = page(pager, "Restaurants");
		// Tile 0 shows the added restaurant first, so its description line is gone.
		assertEquals(View.GONE, restaurants.getChildAt(0).findViewById(R.id.shortInfoPlace).getVisibility());
		// by distance U Fukiera moves to the first tile, which showed Bar Mleczny
		shadowOf(places).clickMenuItem(R.id.places_sort_by_distance);
		// After idling, tile 0 is bound to the place that has a description, and the hidden line
		// must become visible again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("u-fukiera", ((Place) restaurants.getAdapter().getItem(0)).getId());
		assertEquals(View.VISIBLE, restaurants.getChildAt(0).findViewById(R.id.shortInfoPlace).getVisibility());

		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		GridView events = page(pager, "Events");
		// The appended event sits at index 1, after the existing one.
		View jazz = events.getChildAt(1);
		assertEquals(View.GONE, jazz.findViewById(R.id.shortInfoEvent).getVisibility());
		// the grid hands the Jazz tile back for the concerts
		View reused = events.getAdapter().getView(0, jazz, events);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.shortInfoEvent).getVisibility());
	}

	@Test
	public void transportMapKeepsItsZoomAndPosition() throws Exception {
		Intent intent = fromLandmarks(TestSupport.firstStart().get(), R.id.transportButton);
		ActivityController<TransportActivity> first = Robolectric.buildActivity(TransportActivity.class, intent).setup();
		ImageViewTouch image = (ImageViewTouch) first.get().findViewById(R.id.transport_map);
		assertEquals(480, image.getDrawable().getIntrinsicWidth());
		// Zooms to 2.5 with zero duration and pans, then snapshots all nine values of the display
		// matrix for the comparison after reopening.
		image.zoomTo(2.5f, 0);
		image.scrollBy(-20, -10);
		float[] zoomed = new float[9];
		image.getDisplayMatrix().getValues(zoomed);
		// Full teardown, so the second screen can get the zoom and position only from state kept
		// outside this activity instance, as no saved bundle is passed.
		first.pause().stop().destroy();

		ActivityController<TransportActivity> again = Robolectric.buildActivity(TransportActivity.class, intent).setup();
		// Idling lets any restore posted to the main looper run before the matrix is read; both
		// the scale and the whole matrix must match.
		shadowOf(Looper.getMainLooper()).idle();
		image = (ImageViewTouch) again.get().findViewById(R.id.transport_map);
		float[] reopened = new float[9];
		image.getDisplayMatrix().getValues(reopened);
		assertEquals(2.5f, image.getScale(), 1e-3);
		assertEquals(Arrays.toString(zoomed), Arrays.toString(reopened));
	}

	@Test
	public void placesActivityShowsItsTabsWhenStarted() throws Exception {
		// Called for its setup; the returned controller is not used.
		TestSupport.firstStart();
		// PlacesActivity is built without an Intent and opens on the restaurants tab, which lists
		// only the original restaurant.
		PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
		TabHost tabs = (TabHost) places.findViewById(R.id.places_tabhost);
		assertEquals("RestaurantsTab", tabs.getCurrentTabTag());
		assertEquals("u-fukiera", ids(((ListView) places.findViewById(R.id.places_list)).getAdapter()));

		tabs.setCurrentTabByTag("EventsTab");
		shadowOf(Looper.getMainLooper()).idle();
		// On the events tab, tapping the first row records an EventDetails Intent.
		tap(((ListView) places.findViewById(R.id.events_list)).getChildAt(0));
		assertEquals(EventDetails.class.getName(), shadowOf(places).getNextStartedActivity().getComponent().getClassName());

		tabs.setCurrentTabByTag("TransportTab");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ImageViewTouch) places.findViewById(R.id.transport_map)).getDrawable());
		Menu menu = new RoboMenu(places);
		places.onCreateOptionsMenu(menu);
		places.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.transport_map_copyright).isVisible());
		places.onOptionsItemSelected(menu.findItem(R.id.transport_map_copyright));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Transport map:"));
	}

	@Test
	public void compactEventsAndAHotelWithoutAnIdOpenTheirDetails() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		// The events written without whitespace between tags, and a hotel without an ID.
		TestSupport.editContent(xml -> TestSupport.compact(xml, "<Events>", "</TripPlans>").replace("</Hotels>",
				"<Hotel>\n<Name>Hostel Nowy</Name>\n<HotPoint>52.235,21.01</HotPoint>\n</Hotel>\n</Hotels>"));

		PlacesPivotActivity places = Robolectric.buildActivity(PlacesPivotActivity.class,
				fromLandmarks(main, R.id.placesButton)).setup().get();
		ViewPager pager = (ViewPager) places.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		tap(page(pager, "Events").getChildAt(0));
		Intent details = shadowOf(places).getNextStartedActivity();
		assertEquals("chopin-concerts", details.getStringExtra("eventId"));
		String page = html((WebView) Robolectric.buildActivity(EventDetails.class, details).setup().get().findViewById(R.id.eventDetailsWebView));
		// Passing page as the message prints the whole HTML on failure; both phrases must survive
		// the events written without whitespace.
		assertTrue(page, page.contains("Every Sunday at 12:00") && page.contains("At the Chopin Monument in"));

		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		GridView hotels = page(pager, "Hotels");
		// Where the hostel lands depends on the sort: if the id list starts with "null", the hotel
		// without an ID is first, otherwise second. This relies on there being two hotels.
		tap(hotels.getChildAt(ids(hotels.getAdapter()).startsWith("null") ? 0 : 1));
		PlaceDetails hostel = Robolectric.buildActivity(PlaceDetails.class, shadowOf(places).getNextStartedActivity()).setup().get();
		// The hostel still opens its details, found through its name, even though it has no ID.
		assertTrue(html((WebView) hostel.findViewById(R.id.placeDetailsWebView)).contains("Hostel Nowy"));
	}
}
