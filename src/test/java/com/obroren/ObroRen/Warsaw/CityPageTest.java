/*
 * Robolectric tests that drive the splash and main screens through TestSupport and check what the
 * city-details WebView was last asked to load, along with the dialogs the shadows recorded. Before
 * each test the store billing binding is made unbindable. page waits for the WebView's HTML, and
 * tests that change state call it again to read the rebuilt page.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Issue 8: the city page (weather, rates, neighbourhoods), the cookie notice, no storage, no active guide, back. */
@RunWith(RobolectricTestRunner.class)
public class CityPageTest {

	@Before
	public void noStore() {
		// The device has no Play store billing service.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
	}

	static String page(MainActivity main) throws Exception {
		// Waits through TestSupport, with a limit of 20000, until some loadDataWithBaseURL call on
		// the city WebView has been recorded.
		TestSupport.idleUntil(() -> shadowOf((WebView) main.findViewById(R.id.webViewCityDetails)).getLastLoadDataWithBaseURL() != null, 20000);
		ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) main.findViewById(R.id.webViewCityDetails)).getLastLoadDataWithBaseURL();
		// Only the last recorded load is returned, so after a rebuild the new page replaces the
		// earlier one.
		return load.data;
	}

	private static List<AlertDialog> cookieNotices() {
		List<AlertDialog> notices = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Keeps only alert dialogs titled Cookies. String.valueOf turns a null title into text
			// instead of throwing.
			if (d instanceof AlertDialog && "Cookies".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) notices.add((AlertDialog) d);
		}
		return notices;
	}

	@Test
	public void laterStartShowsTheCityWithWeatherAndRates() throws Exception {
		TestSupport.firstStart();
		assertEquals(1, cookieNotices().size());
		cookieNotices().get(0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Close
		// Runs the main-thread work queued by the click before the next screens are built.
		shadowOf(Looper.getMainLooper()).idle();

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The main screen is built from the intent the splash started, which TestSupport waits for
		// with a limit of 60000.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted(splash, 60000)).setup().get();
		String html = page(main);
		assertTrue(html, html.contains("<h2>Weather</h2>") && html.contains("18&deg;C / 9&deg;C") && html.contains("wind 15 km/h WNW"));
		// The weather symbol must have been written into the content directory's weather cache.
		assertTrue(new File(MainActivity.CONTENT_DIR_PATH + "/images/weatherCache/wsymbol_0001_sunny.png").exists());
		assertNotNull("the country's flag", ((ImageView) main.findViewById(R.id.countryIcon)).getDrawable());
		// The user's currency (en-US: USD) against the guide's (Poland: PLN), both ways, as the stand-in answered.
		assertTrue(html, html.contains("1 USD = <b>3.9815</b> PLN") && html.contains("1 PLN = <b>0.2512</b> USD"));
		assertEquals("the cookie notice shows once", 1, cookieNotices().size());
	}

	@Test
	public void withoutWritableStorageTheStartStops() throws Exception {
		// With external storage reported as removed, the splash's check for a writable directory
		// fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		AlertDialog notice = null;
		// Finds the notice by its message text. If it never appears, notice stays null and the
		// test fails at the click.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("requires access to a writable directory")) notice = (AlertDialog) d;
		}
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the positive button, the splash closes without starting any other activity.
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void choosingANeighbourhoodRebuildsThePageAndBackLeaves() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		assertTrue(page(main).contains("Palace of Culture and Science"));
		// What the page's select does: jsaccessor.onNeighborhoodChange(this.value)
		Object jsaccessor = shadowOf((WebView) main.findViewById(R.id.webViewCityDetails)).getJavascriptInterface("jsaccessor");
		// The bridge object is only typed as Object here, so its method is looked up and invoked
		// by reflection, as the page's select would call it.
		jsaccessor.getClass().getMethod("onNeighborhoodChange", String.class).invoke(jsaccessor, "oldtown");

		// Reading again returns the latest load, which must be the page rebuilt for the chosen
		// neighbourhood.
		String html = page(main);
		assertTrue(html, html.contains("<h2>Old Town</h2>") && html.contains("<option value=\"oldtown\" selected"));
		assertTrue(html.contains("Barbican") && !html.contains("Palace of Culture and Science"));

		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutAnActiveGuideTheBlankPageOffersTheGuides() throws Exception {
		Intent start = TestSupport.firstStart().getIntent();
		// Removes the active guide from the default shared preferences file, named after the
		// package with "_preferences" appended.
		RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.edit().remove(MainActivity.ACTIVE_GUIDE_ID).commit();

		// A new main screen from the same start intent now finds no active guide.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		Intent next = TestSupport.nextStarted(main, 20000);
		assertEquals(GuidesListing.class.getName(), next.getComponent().getClassName());
		assertEquals("Download guide", ((TextView) main.findViewById(R.id.guideTitle)).getText().toString());
		assertFalse(main.findViewById(R.id.showListButton).isEnabled());
		assertFalse(main.findViewById(R.id.showPOIsButton).isEnabled());
		// The blank page is checked through getLastLoadData, a different call from the
		// loadDataWithBaseURL that page reads.
		assertEquals(Helpers.loadResourceAsString(main, R.raw.blank_page), shadowOf((WebView) main.findViewById(R.id.webViewCityDetails)).getLastLoadData().data);
	}

	@Test
	public void aRateBelowATenthIsWrittenPer100UnitsWithItsAskAndBid() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		page(main);
		// The user's dollars against Czech crowns, as the rate server answers: 1 CZK = 0.0429 USD.
		MainActivity.exRates = Helpers.getRates(main, "USD", "CZK");
		String xml = TravellerAudioGuideActivity.getContent(main).getXmlDocument(true);
		// A rate below a tenth is written per 100 units: 0.0429 becomes 4.29 with RefRate 100, and
		// the ask and bid follow the same scaling.
		assertTrue(xml, xml.contains("<Rate>4.29</Rate><RefRate>100</RefRate>") && xml.contains("<Ask>4.29</Ask><Bid>4.27"));
	}
}
