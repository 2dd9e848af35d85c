/*
 * Robolectric tests of the landmarks' photo gallery and of publishing the walk as KML and KMZ.
 * landmarksScreen turns the GPS provider on and binds the tracking service before opening the
 * screen. walk feeds GPS positions through the shadow LocationManager, and takePhoto writes a JPEG
 * and records a UserPhoto on a landmark. savedPhotos parses content.xml into a new GuideContent to
 * see what was saved. openGallery and publish go through menu items and wait with started, which
 * skips unrelated intents such as details screens opened when a landmark is reached.
 * PathOverlay.locations is static, shared with the tracking code, and read here under its own
 * lock.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/** Issue 16: the photos of the landmarks (Photos/Journal) and publishing the walk. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJournalTest {

	/** The device as the app finds it: a GPS provider and the tracking service bound; then the landmarks screen. */
	static TravellerAudioGuideActivity landmarksScreen() throws Exception {
		MainActivity main = TestSupport.firstStart().get();
		Application app = main.getApplication();
		// The GPS provider must be on for simulated positions to reach the app's listeners.
		shadowOf(locations(app)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestSupport.trackingService();
		TestSupport.idleUntil(() -> main.findViewById(R.id.showListButton).isEnabled(), 20000);
		main.findViewById(R.id.showListButton).performClick();
		// nextStarted waits up to 10000 ms for the screen's Intent, and the screen is then built
		// from it.
		return Robolectric.buildActivity(TravellerAudioGuideActivity.class, TestSupport.nextStarted(main, 10000)).setup().get();
	}

	static LocationManager locations(Context c) {
		return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}

	/** GPS fixes, pairs of latitude and longitude. */
	static void walk(Context c, double... latLng) {
		// Values are read in pairs, so walk(c, 52.229, 21.015, 52.228, 21.0155) sends two
		// positions. An odd count fails on the last index.
		for (int i = 0; i < latLng.length; i += 2) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latLng[i]);
			fix.setLongitude(latLng[i + 1]);
			// Each position is stamped with the current time; the main looper is idled after each
			// one so it is handled before the next.
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations(c)).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A camera shot saved on a landmark the way DetailsActivity saves it. */
	static UserPhoto takePhoto(Context c, String poiId, String comment) throws Exception {
		LocationDescriptor poi = TravellerAudioGuideActivity.getContent(c).getPOIbyID(poiId);
		// Every call writes "Photo 01.jpg" in the landmark's folder, so a second photo on the same
		// landmark overwrites the same file.
		File file = new File(Environment.getExternalStorageDirectory(), "TPGPhotos/Warsaw/" + poi.getName() + "/Photo 01.jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 64 × 48 bitmap is saved as a JPEG at quality 90, so the file can be decoded
			// as an image.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		UserPhoto photo = new UserPhoto(file.getAbsolutePath(), comment);
		photo.setParentPOI(poiId);
		photo.setTitle(poi.getName());
		// Only the landmark's first photo starts ticked for publishing.
		photo.setSelected(poi.getUserPhotos().size() == 0);
		poi.getUserPhotos().add(photo);
		// savePhotos writes the photos into the content file that savedPhotos reads back.
		TravellerAudioGuideActivity.getContent(c).savePhotos();
		return photo;
	}

	/** The photos of a landmark as the next start of the guide reads them back. */
	static List<UserPhoto> savedPhotos(String poiId) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the pull parser take it from the XML declaration; a new
		// GuideContent is built, as at the next start.
		parser.setInput(new FileInputStream(MainActivity.CONTENT_DIR_PATH_BASE + "warsaw/content.xml"), null);
		return new GuideContent(parser).getPOIbyID(poiId).getUserPhotos();
	}

	/** The shown dialog that passes the check (the city page may show its welcome meanwhile). */
	static Dialog dialog(Predicate<Dialog> which) throws Exception {
		// The last matching dialog in iteration order wins, and polling goes on for up to 30000
		// ms.
		final Dialog[] found = new Dialog[1];
		TestSupport.idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && which.test(d))
					found[0] = d;
			return found[0] != null;
		}, 30000);
		return found[0];
	}

	static AlertDialog alertSaying(String text) throws Exception {
		// Dialogs are matched on their message text containing the given string.
		return (AlertDialog) dialog(d -> d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text));
	}

	/** The next started activity that passes the check (a landmark reached opens its details meanwhile). */
	static Intent started(Activity from, Predicate<Intent> which) throws Exception {
		Intent next;
		// Each pass consumes one started Intent, waiting up to 30000 ms, until one passes the
		// check; the skipped intents are dropped.
		do
			next = TestSupport.nextStarted(from, 30000);
		while (!which.test(next));
		return next;
	}

	static UserPhotoGallery openGallery(TravellerAudioGuideActivity taga) throws Exception {
		shadowOf(taga).clickMenuItem(R.id.mn_share_journal_on_facebook);
		// The gallery is recognised by the end of its class name, and the screen is then built
		// from that Intent.
		Intent gallery = started(taga, i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("UserPhotoGallery"));
		return Robolectric.buildActivity(UserPhotoGallery.class, gallery).setup().get();
	}

	static Intent publish(UserPhotoGallery gallery, int itemId) throws Exception {
		// A fresh RoboMenu is filled by onCreateOptionsMenu so findItem can return the publishing
		// items.
		RoboMenu menu = new RoboMenu(gallery);
		gallery.onCreateOptionsMenu(menu);
		gallery.onOptionsItemSelected(menu.findItem(itemId));
		// Each publishing item ends by starting a chooser, which is what this waits for.
		return started(gallery, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
	}

	/** The distinct links into photos/ of a published KML, each found as an entry of its KMZ. */
	static Set<String> linkedEntries(ZipFile kmz, String kml) {
		Set<String> linked = new HashSet<String>();
		// Finds every src="photos/..." value in the KML; each must be an entry in the KMZ, and the
		// set drops repeats, so two links to photos/a.jpg count once.
		for (Matcher img = Pattern.compile("src=\"(photos/[^\"]*)\"").matcher(kml); img.find(); linked.add(img.group(1)))
			assertNotNull(img.group(1), kmz.getEntry(img.group(1)));
		return linked;
	}

	@Test
	public void galleryListsTheLandmarkPhotoAndSavesTickCommentAndDelete() throws Exception {
		TravellerAudioGuideActivity taga = landmarksScreen();
		UserPhoto photo = takePhoto(taga, "royal-castle", "By the castle");

		UserPhotoGallery gallery = openGallery(taga);
		ListView list = (ListView) gallery.findViewById(R.id.user_photo_list);
		// populateItems creates the rows as child views so they can be read and clicked.
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Royal Castle", ((TextView) row.findViewById(R.id.listPhotoName)).getText().toString());
		assertEquals("By the castle", ((TextView) row.findViewById(R.id.listPhotoComment)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.listPhotoTimeTaken)).getText().toString().startsWith("Time taken: "));
		CheckBox tick = (CheckBox) row.findViewById(R.id.listPhotoPublish);
		// The first photo of a landmark starts ticked.
		assertTrue(tick.isChecked());
		ImageView thumb = (ImageView) row.findViewById(R.id.listPhoto);
		// The thumbnail is set later, so the test waits up to 10000 ms for a drawable.
		TestSupport.idleUntil(() -> thumb.getDrawable() != null, 10000);

		// The click unticks the photo; the comment is then changed in the edit dialog, which is
		// found by its comment box.
		tick.performClick();
		row.findViewById(R.id.listPhotoEdit).performClick();
		Dialog edit = dialog(d -> d.findViewById(R.id.commentTextBox) != null);
		((TextView) edit.findViewById(R.id.commentTextBox)).setText("Castle Square at noon");
		edit.findViewById(R.id.photoEditSave).performClick();
		// The rows are made again so the changed comment is read from a new row.
		shadowOf(list).populateItems();
		assertEquals("Castle Square at noon", ((TextView) list.getChildAt(0).findViewById(R.id.listPhotoComment)).getText().toString());
		UserPhoto saved = savedPhotos("royal-castle").get(0);
		assertEquals(photo, saved);
		assertEquals("Castle Square at noon", saved.getComment());
		// Both the new comment and the untick must have been saved to content.xml.
		assertFalse(saved.isSelected());

		list.getChildAt(0).findViewById(R.id.listPhotoDelete).performClick();
		// Deleting empties the gallery list and the saved photos of the landmark.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(savedPhotos("royal-castle").isEmpty());
	}

	@Test
	public void publishingWritesTheRecordedFixesAndTheTickedPhotos() throws Exception {
		TravellerAudioGuideActivity taga = landmarksScreen();
		takePhoto(taga, "royal-castle", "By the castle");
		takePhoto(taga, "market-square", "On the square");
		// Three GPS positions, latitude first in each pair, are recorded before publishing.
		walk(taga, 52.229, 21.015, 52.228, 21.0155, 52.227, 21.016);

		UserPhotoGallery gallery = openGallery(taga);
		Intent chooser = publish(gallery, R.id.pub_path);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/vnd.google-earth.kml+xml", share.getType());
		File kml = new File(MainActivity.CONTENT_DIR_PATH_BASE + "warsaw/path.kml");
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("warsaw/path.kml"));
		// The stream is shared as a file URI pointing at warsaw/path.kml.
		assertEquals("file", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getElementsByTagNameNS with "*" find the KML elements whatever
		// namespace they are in.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(kml);
		NodeList lines = doc.getElementsByTagNameNS("*", "LineString");
		// The last LineString's coordinates are read; KML writes longitude,latitude,altitude, so
		// the position (52.229, 21.015) must appear as "21.015,52.229,0".
		String coords = ((Element) lines.item(lines.getLength() - 1)).getElementsByTagNameNS("*", "coordinates").item(0).getTextContent();
		assertTrue(coords, coords.endsWith("21.015,52.229,0\n21.0155,52.228,0\n21.016,52.227,0\n"));
		// the line's styleUrl "#TPGTeamLineStyle" names the Style by its plain id attribute
		assertEquals("TPGTeamLineStyle", ((Element) doc.getElementsByTagNameNS("*", "Style").item(0)).getAttribute("id"));

		// at the castle and the square the walk marks the landmarks; the Journal path carries their
		// ticked photos, both "Photo 01.jpg" in their landmark's folder
		for (String[] poi : new String[][] { { "royal-castle", "52.2476", "21.0138" }, { "market-square", "52.2494", "21.0126" } }) {
			// The walk goes to each landmark in turn, waiting until the last tracking point
			// carries its ID. Locking on PathOverlay.locations keeps the tracking code from
			// changing it during the read.
			walk(taga, Double.parseDouble(poi[1]), Double.parseDouble(poi[2]));
			TestSupport.idleUntil(() -> {
				synchronized (PathOverlay.locations) {
					return poi[0].equals(PathOverlay.locations.lastElement().getPoiid());
				}
			}, 20000);
		}
		Intent journal = ((Intent) publish(gallery, R.id.pub_journal).getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals("application/vnd.google-earth.kmz", journal.getType());
		try (ZipFile kmz = new ZipFile(MainActivity.CONTENT_DIR_PATH_BASE + "warsaw/journal_path.kmz")) {
			String start = new String(kmz.getInputStream(kmz.getEntry("start.kml")).readAllBytes(), "UTF-8");
			assertTrue(start.contains("Royal Castle") && start.contains("By the castle") && start.contains("On the square"));
			// The two ticked photos give two distinct links, each present as an entry in
			// journal_path.kmz.
			assertEquals(2, linkedEntries(kmz, start).size());
		}
		// the Guide path carries the landmarks' pages, their images linked the same way
		publish(gallery, R.id.pub_guide);
		try (ZipFile kmz = new ZipFile(MainActivity.CONTENT_DIR_PATH_BASE + "warsaw/journal_path.kmz")) {
			String start = new String(kmz.getInputStream(kmz.getEntry("start.kml")).readAllBytes(), "UTF-8");
			assertEquals(2, linkedEntries(kmz, start).size());
		}

		// with Google Earth on the device the path is offered to it
		PackageInfo earth = new PackageInfo();
		// Installing a package named com.google.earth makes the app ask first whether to open the
		// path in Google Earth.
		earth.packageName = "com.google.earth";
		shadowOf(taga.getPackageManager()).installPackage(earth);
		RoboMenu menu = new RoboMenu(gallery);
		gallery.onCreateOptionsMenu(menu);
		gallery.onOptionsItemSelected(menu.findItem(R.id.pub_path));
		// The positive answer starts Google Earth's activity on path.kml; canonical paths are
		// compared so relative parts or links do not matter.
		alertSaying("Google Earth").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent view = started(gallery, i -> i.getComponent() != null && i.getComponent().getPackageName().equals("com.google.earth"));
		assertEquals("com.google.earth.EarthActivity", view.getComponent().getClassName());
		assertEquals(kml.getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());
		// or shared, as a file
		gallery.onOptionsItemSelected(menu.findItem(R.id.pub_path));
		// The negative answer shares the same file through a chooser instead.
		alertSaying("Google Earth").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent shared = started(gallery, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void aTickedPhotoGoneFromTheDeviceIsLeftOutOfTheJournal() throws Exception {
		TravellerAudioGuideActivity taga = landmarksScreen();
		// The photo file is deleted right after saving, so its record stays ticked but the image
		// is gone.
		takePhoto(taga, "royal-castle", "By the castle").getImageFile().delete();
		walk(taga, 52.2476, 21.0138);
		TestSupport.idleUntil(() -> {
			synchronized (PathOverlay.locations) {
				return "royal-castle".equals(PathOverlay.locations.lastElement().getPoiid());
			}
		}, 20000);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from a missing file
		// failed before: the worker died on the missing photo and nothing was offered
		Intent journal = publish(openGallery(taga), R.id.pub_journal).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/vnd.google-earth.kmz", journal.getType());
		try (ZipFile kmz = new ZipFile(MainActivity.CONTENT_DIR_PATH_BASE + "warsaw/journal_path.kmz")) {
			// The journal must still be written and include the photo's comment.
			assertTrue(new String(kmz.getInputStream(kmz.getEntry("start.kml")).readAllBytes(), "UTF-8").contains("By the castle"));
		}
	}
}
