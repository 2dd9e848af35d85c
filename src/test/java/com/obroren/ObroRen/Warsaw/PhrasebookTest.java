/*
 * Drives the phrasebook under Robolectric. Each test reaches the dictionary from MainActivity
 * through the landmarks screen. Robolectric only records a started activity, so each screen is
 * built by hand from the Intent the previous one recorded. The private helpers read a tile's face
 * colour, a label's raw text field and the resource id a flag drawable was made from, so
 * assertions compare palette entries and drawable ids rather than pixels. openNumbers is the
 * shared path for the two tile tests. The third test swaps the guide's country before tapping the
 * dictionary button, so a language-choice dialog appears first.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obroren.ObroRen.Warsaw.dictionary.DictionaryActivity;
import com.obroren.ObroRen.Warsaw.dictionary.DictionaryCategoryActivity;
import com.obroren.ObroRen.Warsaw.dictionary.DictionaryEntryActivity;
import com.obroren.ObroRen.Warsaw.dictionary.DictionaryHostActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;

/** The phrasebook: from the landmarks screen's dictionary button to the category and phrase tiles. */
@RunWith(RobolectricTestRunner.class)
public class PhrasebookTest {

	/** Opens the landmarks screen from MainActivity and taps its dictionary button. */
	private static TravellerAudioGuideActivity tapDictionaryButton(MainActivity main) throws Exception {
		// The list button starts the landmarks screen; Robolectric records the Intent instead of
		// launching it, so the next line builds the activity from that Intent.
		main.findViewById(R.id.showListButton).performClick();
		// TestSupport.nextStarted waits, with a limit of 20000, for the Intent MainActivity
		// starts.
		TravellerAudioGuideActivity ta = Robolectric.buildActivity(TravellerAudioGuideActivity.class,
				TestSupport.nextStarted(main, 20000)).setup().get();
		ta.findViewById(R.id.dictionaryButton).performClick();
		return ta;
	}

	/**
	 * Reads the solid colour set on the tile face's GradientDrawable; the cast throws
	 * ClassCastException if the face has another kind of background.
	 */
	private static int color(View tile) {
		return ((GradientDrawable) tile.findViewById(R.id.animFlipTileFace).getBackground()).getColor().getDefaultColor();
	}

	/**
	 * Reads the view's text field by reflection rather than through getText(), so it works for
	 * whatever view class the tile uses for its labels; the raw object is compared with a String
	 * by equals.
	 */
	private static Object text(View tile, int id) {
		return ReflectionHelpers.getField(tile.findViewById(id), "text");
	}

	/**
	 * Returns the resource id the drawable was created from, so a flag can be matched against
	 * R.drawable.flags_gb or R.drawable.flags_pl.
	 */
	private static int flag(View tile, int id) {
		return shadowOf(((ImageView) tile.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A tile counts as translated only when the back is visible and the front is gone; any other
	 * combination of the two reads as false.
	 */
	private static boolean translated(View tile) {
		return tile.findViewById(R.id.animFlipTileBack).getVisibility() == View.VISIBLE
				&& tile.findViewById(R.id.animFlipTileFront).getVisibility() == View.GONE;
	}

	/**
	 * Advances the paused main looper by one second of fake time, so flip animations posted to it
	 * have run before visibility is read.
	 */
	private static void idleAnimations() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Warsaw: the dictionary button opens the Polish categories; a tap on "Numbers" opens its phrases. */
	private static DictionaryEntryActivity openNumbers() throws Exception {
		TravellerAudioGuideActivity ta = tapDictionaryButton(TestSupport.firstStart().get());
		Intent categoriesIntent = TestSupport.nextStarted(ta, 20000);
		// The Warsaw guide opens the categories with the language code "pl" and no dialog, unlike
		// the country swapped in the last test.
		assertEquals("pl", categoriesIntent.getStringExtra("lang"));
		DictionaryCategoryActivity categories = Robolectric.buildActivity(DictionaryCategoryActivity.class, categoriesIntent).setup().get();
		GridView grid = (GridView) categories.findViewById(R.id.dictionary_category_list);
		// Eight category tiles are expected; Numbers is the third, at index 2, so its palette
		// colour is getColor(2).
		assertEquals(8, grid.getChildCount());
		View numbers = grid.getChildAt(2);
		assertEquals("Numbers", text(numbers, R.id.flipFrontTopText));
		assertEquals(View.VISIBLE, numbers.findViewById(R.id.flipFrontImage).getVisibility());
		// each tile keeps its own colour of the palette
		assertEquals(FlipDictionaryCategoryAdapter.getColor(0), color(grid.getChildAt(0)));
		assertEquals(FlipDictionaryCategoryAdapter.getColor(2), color(numbers));
		assertNotEquals(color(grid.getChildAt(0)), color(grid.getChildAt(1)));

		// A down and an up event share one down time and the point (20, 20), and the up comes 50
		// ms later: the pair a view needs to see a complete tap on the tile.
		long t = SystemClock.uptimeMillis();
		numbers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		numbers.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		Intent entriesIntent = TestSupport.nextStarted(categories, 20000);
		// The entries screen learns which category to show only from this extra, which carries the
		// tile's title.
		assertEquals("Numbers", entriesIntent.getStringExtra(DictionaryActivity.ACTIVE_CATEGORY));
		DictionaryEntryActivity entries = Robolectric.buildActivity(DictionaryEntryActivity.class, entriesIntent).setup().get();
		assertEquals("Numbers", ((TextView) entries.findViewById(R.id.dictionary_entries_header)).getText().toString());
		// the phrase tiles take the category's colour; the category tiles keep theirs
		GridView phrases = (GridView) entries.findViewById(R.id.dictionary_entries_list);
		assertEquals(FlipDictionaryCategoryAdapter.getColor(2), color(phrases.getChildAt(0)));
		assertEquals(FlipDictionaryCategoryAdapter.getColor(0), color(grid.getChildAt(0)));
		return entries;
	}

	@Test
	public void categoryTileOpensThePhrasesAndATapFlipsOneToPolish() throws Exception {
		// Numbers holds six phrase tiles; "Two" is at index 1.
		GridView phrases = (GridView) openNumbers().findViewById(R.id.dictionary_entries_list);
		assertEquals(6, phrases.getChildCount());
		View two = phrases.getChildAt(1);
		assertEquals("Two", text(two, R.id.flipFrontTopText));
		assertEquals(R.drawable.flags_gb, flag(two, R.id.flipFrontImage));
		assertEquals("Dwa (dvah)", text(two, R.id.flipBackTopText));
		assertEquals(R.drawable.flags_pl, flag(two, R.id.flipBackImage));

		// the phrasebook is kept for the process, with each tile's side: compare with before
		boolean before = translated(two), first = translated(phrases.getChildAt(0));
		// performItemClick goes through the grid's item click listener with position 1 and the
		// adapter's id, as a tap on the tile would.
		phrases.performItemClick(two, 1, phrases.getAdapter().getItemId(1));
		idleAnimations();
		// Only the tapped tile changes side; the tile at index 0 keeps the side it had.
		assertEquals(!before, translated(two));
		assertEquals(first, translated(phrases.getChildAt(0)));
	}

	@Test
	public void switchDirectionTurnsAllTiles() throws Exception {
		DictionaryEntryActivity entries = openNumbers();
		GridView phrases = (GridView) entries.findViewById(R.id.dictionary_entries_list);
		// RoboMenu lets the test build the options menu by calling onCreateOptionsMenu directly,
		// without an action bar.
		RoboMenu menu = new RoboMenu(entries);
		entries.onCreateOptionsMenu(menu);
		MenuItem switchDirection = menu.findItem(R.id.menuDir);
		assertEquals("Switch direction", switchDirection.getTitle().toString());
		boolean[] before = new boolean[phrases.getChildCount()];
		for (int i = 0; i < before.length; i++)
			before[i] = translated(phrases.getChildAt(i));
		// One switch must invert every visible tile, whichever side each was on before.
		entries.onOptionsItemSelected(switchDirection);
		idleAnimations();
		for (int i = 0; i < before.length; i++)
			assertEquals(!before[i], translated(phrases.getChildAt(i)));
		// A second switch turns the tiles back; only tile 0 is rechecked.
		entries.onOptionsItemSelected(switchDirection);
		idleAnimations();
		assertEquals(before[0], translated(phrases.getChildAt(0)));
	}

	/**
	 * An English-speaking country: the user picks the phrasebook's language. Then the list and tab
	 * screens, which nothing in the app starts, show that category; with ads hidden (a Facebook like)
	 * the tab screen survives a pause and resume.
	 */
	@Test
	public void englishCountryPicksALanguageAndTheListScreensShowIt() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		// Reads the installed guide's content.xml as UTF-8, so the country can be changed in the
		// text before parsing.
		String xml = new String(Files.readAllBytes(new File(MainActivity.CONTENT_DIR_PATH + "content.xml").toPath()), "UTF-8");
		XmlPullParser parser = Xml.newPullParser();
		// Only the country tag changes. If that exact text were absent, the guide would stay as it
		// was, no dialog would appear and the test would fail at the dialog.
		parser.setInput(new StringReader(xml.replace("<Country>Poland</Country>", "<Country>United Kingdom</Country>")));
		TravellerAudioGuideActivity.setContent(new GuideContent(parser));
		TravellerAudioGuideActivity ta = tapDictionaryButton(main);
		// Idling lets the dialog shown by the click be created before getLatestAlertDialog reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Polish", shadowOf(dialog).getItems()[0].toString());
		// Choosing the first language, Polish, starts the categories with "pl", the same code the
		// Warsaw guide uses.
		shadowOf(dialog).clickOnItem(0);
		Intent categoriesIntent = TestSupport.nextStarted(ta, 20000);
		assertEquals("pl", categoriesIntent.getStringExtra("lang"));
		// Built only to check that the categories start with the chosen language; the activity is
		// not kept.
		Robolectric.buildActivity(DictionaryCategoryActivity.class, categoriesIntent).setup();

		// Both list screens read the category and language from these extras; new Intent(extras)
		// copies them, and setClass points each copy at its screen.
		Intent extras = new Intent().putExtra("activeCategory", "Numbers").putExtra("lang", "pl");
		DictionaryActivity list = Robolectric.buildActivity(DictionaryActivity.class,
				new Intent(extras).setClass(main, DictionaryActivity.class)).setup().get();
		assertEquals("Numbers", ((TextView) list.findViewById(R.id.dictionary_header)).getText().toString());
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.dictionary_list);
		// Expanding group 0 and idling lays out its rows: the first visible row is the group and
		// the second is its child, the Polish side.
		groups.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("One", ((TextView) groups.getChildAt(0)).getText().toString());
		assertEquals("Jeden (YEH-den)", ((TextView) groups.getChildAt(1)).getText().toString());

		// onLike sets MainActivity.FacebookLike, which hides ads; the test idles until the flag
		// reads true, with a limit of 5000.
		main.onLike();
		TestSupport.idleUntil(() -> MainActivity.FacebookLike, 5000);
		ActivityController<DictionaryHostActivity> host = Robolectric.buildActivity(DictionaryHostActivity.class,
				new Intent(extras).setClass(main, DictionaryHostActivity.class)).setup();
		assertEquals("Numbers", ((TextView) host.get().findViewById(R.id.host_dictionary_header)).getText().toString());
		assertEquals("One", firstRow(host.get()));
		// the "To English" tab shows the Polish side first
		((TabHost) host.get().findViewById(R.id.dictionary_tabhost)).setCurrentTabByTag("DirReversed");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Jeden (YEH-den)", firstRow(host.get()));
		// Pausing and resuming the tab screen with ads hidden passes as long as nothing throws.
		host.pause().resume();
	}

	@After
	public void forgetTheLike() {
		// Resets the static flag set in the test above, so later tests in the same process start
		// without it.
		MainActivity.FacebookLike = false;
	}

	/**
	 * Returns the first visible row of the current tab's list; it throws if the tab has laid out
	 * no rows.
	 */
	private static String firstRow(DictionaryHostActivity host) {
		ExpandableListView tab = (ExpandableListView) host.findViewById(R.id.tab_dictionary_list);
		return ((TextView) tab.getChildAt(0)).getText().toString();
	}
}
