/*
 * Tests GuidesListing, reached from MainActivity's select-guide item, against the guide server.
 * Each test starts from emptied storage and cleared static caches. openFromMain and show open the
 * listing and wait until its grid holds two guides. The tests then tap tiles with raw touch
 * events, use the long-press menu, log in through the private-list dialog, or switch countries.
 * Touches go through dispatchTouchEvent, so the listing's own touch handling decides between a tap
 * and a long press.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/** Choosing, downloading and managing guides: GuidesListing opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class GuidesListingTest {

	@Before
	public void freshInstall() throws Exception {
		// A device fires a spinner's selection after layout, with its views in place; Robolectric's
		// default fires it at once, before the spinner has any child.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// A fresh install: empty storage (the JVM keeps the app's storage path between tests) and a
		// new process (GuidesListing's static list caches empty).
		Helpers.deleteRecursive(new File(MainActivity.CONTENT_DIR_PATH_BASE));
		// The names must match GuidesListing's static fields exactly, because getDeclaredField
		// throws if one is renamed.
		for (String name : new String[] { "cachedManifests", "countriesCache" }) {
			Field f = GuidesListing.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@After
	public void deviceDefaults() {
		// Clears the property so that other test classes get Robolectric's default spinner
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** MainActivity's "Select City Guide", then GuidesListing until its grid lists the guides. */
	private static GuidesListing openFromMain() throws Exception {
		ActivityController<MainActivity> main = TestSupport.firstStart();
		shadowOf(main.get()).clickMenuItem(R.id.select_guide);
		// The menu item must start GuidesListing; MainActivity is then paused and stopped, as it
		// would be when covered by the listing.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(GuidesListing.class.getName(), intent.getComponent().getClassName());
		main.pause().stop();
		return show(intent);
	}

	/**
	 * Controller of the listing last built by show; it is static so a test can pause, stop and
	 * resume that listing later.
	 */
	private static ActivityController<GuidesListing> shown;

	/**
	 * Waits up to 30000 ms for exactly two guides, then idles 100 ms more so the grid lays out its
	 * tiles before tile looks for them.
	 */
	private static GuidesListing show(Intent intent) throws Exception {
		shown = Robolectric.buildActivity(GuidesListing.class, intent).setup();
		GuidesListing listing = shown.get();
		final GridView grid = grid(listing);
		TestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 30000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return listing;
	}

	private static GridView grid(GuidesListing listing) {
		return (GridView) listing.findViewById(R.id.manifest_list);
	}

	/**
	 * Maps each visible child to its adapter position through the id_position_tag tag, since a
	 * child's index need not equal its position. It throws if the guide's tile is not on screen.
	 */
	private static View tile(GuidesListing listing, String id) {
		GridView grid = grid(listing);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			if (((GuideManifest) grid.getAdapter().getItem((Integer) tile.getTag(R.id.id_position_tag))).getID().equals(id))
				return tile;
		}
		throw new AssertionError("no tile " + id);
	}

	/**
	 * Both timestamps are now and the point (5, 5) lies inside the tile; a down followed by idling
	 * is a long press, and a down then an up is a tap.
	 */
	private static void touch(View tile, int action) {
		long now = SystemClock.uptimeMillis();
		tile.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	private static SharedPreferences prefs(GuidesListing listing) {
		// The app's default preference file, where the active guide and the log-in state are
		// stored.
		return listing.getSharedPreferences(listing.getPackageName() + "_preferences", 0);
	}

	private static Dialog login(GuidesListing listing, String user, String password) throws Exception {
		// Toasts are reset first so that the wait ends only on a toast caused by this log-in. The
		// dialog is returned so a test can press its other buttons.
		ShadowToast.reset();
		shadowOf(listing).clickMenuItem(R.id.list_private);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_un)).setText(user);
		((TextView) dialog.findViewById(R.id.et_pw)).setText(password);
		dialog.findViewById(R.id.btn_login).performClick();
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000);
		return dialog;
	}

	@Test
	public void tappingAGuideNotHereDownloadsItAndMainActivityShowsIt() throws Exception {
		GuidesListing listing = openFromMain();
		View prague = tile(listing, "prague");
		assertEquals("Prague\nby City guide editors (1.0)", ((TextView) prague.findViewById(R.id.nameTop)).getText().toString());
		assertTrue(((TextView) prague.findViewById(R.id.distance_to)).getText().toString().startsWith("Size on server"));

		// Tapping a guide that is not on the device shows a progress dialog while the guide
		// downloads.
		touch(prague, MotionEvent.ACTION_DOWN);
		touch(prague, MotionEvent.ACTION_UP);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// After the download, the listing starts MainActivity, finishes, and stores prague as the
		// active guide, and the guide folder holds ratings.xml and thumbnails in mini_img.
		Intent next = TestSupport.nextStarted(listing, 30000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		TestSupport.idleUntil(listing::isFinishing, 5000);
		assertEquals("prague", prefs(listing).getString(MainActivity.ACTIVE_GUIDE_ID, null));
		String dir = MainActivity.CONTENT_DIR_PATH_BASE + "prague/";
		assertTrue(new File(dir + "ratings.xml").exists());
		assertTrue(new File(dir + "mini_img").list().length > 0);

		// The started MainActivity then loads the new guide, and its title is waited for up to
		// 20000 ms.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestSupport.idleUntil(() -> ((TextView) main.findViewById(R.id.guideTitle)).getText().length() > 0, 20000);
		assertEquals("Prague", ((TextView) main.findViewById(R.id.guideTitle)).getText().toString());
	}

	@Test
	public void longPressDeleteRemovesTheGuideAndAUserWithNoPrivateGuidesGetsAnEmptyGrid() throws Exception {
		GuidesListing listing = openFromMain();
		// A map zoom value is stored first so that deleting the guide can be seen to clear it.
		prefs(listing).edit().putInt("mapLastZoomLevel", 15).commit();
		touch(tile(listing, "warsaw"), MotionEvent.ACTION_DOWN);
		// A down with no up, held for 1000 ms, is a long press and opens the item menu. Item 0 is
		// Select, item 1 here deletes, and the positive button confirms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(MainActivity.CONTENT_DIR_PATH_BASE + "warsaw").exists());
		assertFalse(prefs(listing).contains("mapLastZoomLevel"));
		assertTrue(listing.isFinishing());
		// After deleting, the listing finishes and starts itself again.
		Intent again = shadowOf(listing).getNextStartedActivity();
		assertEquals(GuidesListing.class.getName(), again.getComponent().getClassName());

		// bob has no private guides and no guide is left here: the private list is empty.
		final GuidesListing refreshed = show(again);
		login(refreshed, "bob", "builder");
		// the empty list's own notice may come before or after the log-in's
		TestSupport.idleUntil(() -> ShadowToast.showedToast("Log-in was successful."), 15000);
		// A successful log-in selects PRIVATE_SET in the country spinner, and the grid then
		// empties.
		assertEquals(GuidesListing.PRIVATE_SET, ((Spinner) refreshed.findViewById(R.id.country_list)).getSelectedItem());
		TestSupport.idleUntil(() -> grid(refreshed).getAdapter().getCount() == 0, 15000);
	}

	@Test
	public void aWrongPasswordIsRefusedAndRegisterOpensTheBrowser() throws Exception {
		GuidesListing listing = openFromMain();
		Dialog dialog = login(listing, "alice", "wrong");
		assertEquals("Could not log-in to private account. Either cannot connect to the server, or the supplied credentials are invalid.",
				ShadowToast.getTextOfLatestToast());
		// The default of true means only a stored false passes, and no spinner entry may be
		// PRIVATE_SET after the refusal.
		assertFalse(prefs(listing).getBoolean(GuidesListing.LOGIN_STATE, true));
		Spinner countries = (Spinner) listing.findViewById(R.id.country_list);
		for (int i = 0; i < countries.getCount(); i++)
			assertFalse(GuidesListing.PRIVATE_SET.equals(countries.getItemAtPosition(i)));

		// Register opens the registration page in a browser with ACTION_VIEW.
		dialog.findViewById(R.id.btn_Register).performClick();
		Intent browser = shadowOf(listing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://server.example/RegisterUser.aspx"), browser.getData());
	}

	@Test
	public void aGuideHereWithAManifestOnSeveralLinesAndNoImageIsListedAndDownloads() throws Exception {
		// a guide folder holding only its manifest, written with line breaks, with no Image
		File dir = new File(MainActivity.CONTENT_DIR_PATH_BASE + "prague");
		// Only the manifest is written here; content.xml appears only after the tap downloads the
		// guide.
		dir.mkdirs();
		Files.write(new File(dir, "manifest.xml").toPath(), ("<GuideManifest>\n\t<Country>Czech Republic</Country>\n\t<City>Prague</City>\n"
				+ "\t<ShortInfo>Old Town and castle.</ShortInfo>\n\t<ID>prague</ID>\n</GuideManifest>\n").getBytes("UTF-8"));
		final GuidesListing listing = openFromMain();
		// Keeps the current adapter so that the wait below ends only after the log-in puts a new
		// one in place.
		final Object before = grid(listing).getAdapter();
		// bob has no private guides: his list holds the guides here
		login(listing, "bob", "builder");
		TestSupport.idleUntil(() -> grid(listing).getAdapter() != before && grid(listing).getAdapter().getCount() == 2, 15000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View prague = tile(listing, "prague");
		assertEquals("Old Town and castle.", ((TextView) prague.findViewById(R.id.short_info)).getText().toString());

		touch(prague, MotionEvent.ACTION_DOWN);
		touch(prague, MotionEvent.ACTION_UP);
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(listing, 30000).getComponent().getClassName());
		assertTrue(new File(dir, "content.xml").exists());
	}

	@Test
	public void comingBackToTheCountryListedEndsTheListProgressAndAPlusInAUserNameGetsThePrivateGuides() throws Exception {
		final GuidesListing listing = openFromMain();
		Spinner countries = (Spinner) listing.findViewById(R.id.country_list);
		// Selecting the last country loads a grid holding one guide.
		countries.setSelection(countries.getCount() - 1); // Poland
		TestSupport.idleUntil(() -> grid(listing).getAdapter().getCount() == 1, 15000);
		// Remembers the latest dialog so that a new one, shown when the listing comes back, can be
		// told apart; that progress dialog must close within 5000 ms.
		final Dialog before = ShadowDialog.getLatestDialog();
		shown.pause().stop().restart().resume();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before, 5000);
		final Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !progress.isShowing(), 5000);

		// The users file holds one line of the form user:password:guides and is named through the
		// standin.users system property. The finally block clears the property and deletes the
		// file even when the wait fails.
		File users = File.createTempFile("users", ".txt");
		Files.write(users.toPath(), "jan+ewa:secret:prague\n".getBytes("UTF-8"));
		System.setProperty("standin.users", users.getPath());
		try {
			// The plus sign in the user name must survive the log-in, after which the grid holds
			// two guides.
			login(listing, "jan+ewa", "secret");
			// the private prague and warsaw, which is here
			TestSupport.idleUntil(() -> grid(listing).getAdapter().getCount() == 2, 15000);
		} finally {
			System.clearProperty("standin.users");
			users.delete();
		}
	}
}
