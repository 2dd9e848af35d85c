/*
 * Tests location sharing by SMS. It covers the landmarks menu item for the add-on package named in
 * ADDON, the dialog that picks a contact and sends through the add-on, locations received from a
 * raw SMS and from the add-on, and the bound sharing service. phone adds telephony to the
 * landmarks screen, installAddOn fakes the add-on with a chosen version code, and sharingItem
 * rebuilds the menu so its title follows what is installed. The app and the add-on talk only
 * through broadcasts and started Intents, which the tests check through the application's shadow.
 * pdu builds a raw SMS so the platform's SMS_RECEIVED path can be driven without a radio.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/** Issue 17: sharing a location by SMS through the location-sharing add-on, and the sharing service. */
@RunWith(RobolectricTestRunner.class)
public class SmsSharingTest {
	/**
	 * Package name of the add-on, and the prefix of each action exchanged with it in these tests:
	 * ContactPickup, SMSReceived and SendSMS.
	 */
	static final String ADDON = "com.obroren.ObroRen.TPGLocationSharingAddon";

	/** A phone with telephony, on the landmarks screen. */
	static TravellerAudioGuideActivity phone() throws Exception {
		TravellerAudioGuideActivity taga = PhotoJournalTest.landmarksScreen();
		// Declares telephony on the shadow package manager, which otherwise leaves the feature
		// unset.
		shadowOf(taga.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		return taga;
	}

	static void installAddOn(Application app, int versionCode) {
		// A bare PackageInfo with only a package name and a versionCode, enough for the app to
		// look the add-on up and compare its version.
		PackageInfo addOn = new PackageInfo();
		addOn.packageName = ADDON;
		addOn.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(addOn);
	}

	/** The landmarks screen's menu as the user opens it; its location sharing item. */
	static MenuItem sharingItem(TravellerAudioGuideActivity taga) {
		// Invalidating and idling recreates the menu. onPrepareOptionsMenu is then called by hand
		// so the item's title and enabled state follow the current add-on state.
		taga.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(taga).getOptionsMenu();
		taga.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.mn_share_location);
	}

	@Test
	public void withoutTheAddOnThePromptCopiesItAndOpensTheInstaller() throws Exception {
		TravellerAudioGuideActivity taga = phone();
		MenuItem item = sharingItem(taga);
		assertEquals("Install Location Sharing", item.getTitle().toString());
		taga.onOptionsItemSelected(item);
		// Without the add-on, the item shows a prompt; its positive button starts an installer
		// view.
		PhotoJournalTest.alertSaying("install location sharing plug-in").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent installer = PhotoJournalTest.started(taga, i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		// The installer points at a file whose bytes must equal the raw resource R.raw.data, so
		// the add-on is copied out of the app's resources before the view starts.
		assertArrayEquals(taga.getResources().openRawResource(R.raw.data).readAllBytes(), Files.readAllBytes(apk.toPath()));

		// A version one below smsAddonMinVersion counts as outdated, so the title turns to
		// Upgrade; the next test shows that the exact minimum is accepted.
		installAddOn(taga.getApplication(), taga.getResources().getInteger(R.integer.smsAddonMinVersion) - 1);
		assertEquals("Upgrade Location Sharing", sharingItem(taga).getTitle().toString());
	}

	@Test
	public void sendsTheLocationToTheContactPickedInTheAddOn() throws Exception {
		TravellerAudioGuideActivity taga = phone();
		Application app = taga.getApplication();
		installAddOn(app, taga.getResources().getInteger(R.integer.smsAddonMinVersion));
		// Sets the current location first, since the sent message must end with these coordinates.
		PhotoJournalTest.walk(taga, 52.229, 21.015);
		MenuItem item = sharingItem(taga);
		assertEquals("Location sharing", item.getTitle().toString());
		assertTrue(item.isEnabled());
		taga.onOptionsItemSelected(item);
		Dialog sms = PhotoJournalTest.dialog(d -> d.findViewById(R.id.btnSendLocSMS) != null);
		// Send stays disabled until a contact has been picked.
		assertFalse(sms.findViewById(R.id.btnSendLocSMS).isEnabled());

		sms.findViewById(R.id.btnSelectContactSMS).performClick();
		// The contact pick is a started Intent with the add-on's ContactPickup action and the
		// pickContact flag set.
		Intent pick = PhotoJournalTest.started(taga, i -> (ADDON + ".ContactPickup").equals(i.getAction()));
		assertTrue(pick.getBooleanExtra("pickContact", false));
		// the add-on answers with the picked contact
		app.sendBroadcast(new Intent(ADDON + ".SMSReceived").putExtra("msgType", "smsNumber")
				.putExtra("number", "+48601234567").putExtra("contact", "Anna"));
		// Idling delivers the broadcast to the dialog, which then shows the contact and enables
		// Send.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Anna", ((TextView) sms.findViewById(R.id.textSelectedContactSMS)).getText().toString());
		assertTrue(sms.findViewById(R.id.btnSendLocSMS).isEnabled());

		sms.findViewById(R.id.btnSendLocSMS).performClick();
		// The last broadcast is the send request; the number and the message go in TPG extras,
		// with latitude and longitude joined by a semicolon.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent send = sent.get(sent.size() - 1);
		assertEquals(ADDON + ".SendSMS", send.getAction());
		assertEquals("+48601234567", send.getStringExtra("TPGSMSNumber"));
		assertTrue(send.getStringExtra("TPGSMSMessage").endsWith(" Received Location: 52.229;21.015"));
		// Sending also closes the dialog.
		assertFalse(sms.isShowing());
	}

	@Test
	public void aReceivedLocationShowsTheSenderOnTheMap() throws Exception {
		TravellerAudioGuideActivity taga = phone();
		Application app = taga.getApplication();
		// One location arrives as a platform SMS built by pdu, its body holding "lat;lng" after
		// the marker text; the other arrives as the add-on's smsLocation broadcast with a name and
		// an address.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu("+48609876543", "Received Location: 52.2351;21.0102") }));
		// the add-on hands on an SMS it received
		app.sendBroadcast(new Intent(ADDON + ".SMSReceived").putExtra("msgType", "smsLocation")
				.putExtra("location", "52.24;21.02").putExtra("time", System.currentTimeMillis())
				.putExtra("address", "+48601234567").putExtra("name", "Anna"));
		shadowOf(Looper.getMainLooper()).idle();
		// Received locations are keyed by sender: the phone number for the raw SMS and the name
		// for the add-on message.
		Location bySms = LocationSharingOverlayHelper.getUserLocations().get("+48609876543").getFirstLocation().getLocation();
		assertEquals(52.2351, bySms.getLatitude(), 1e-9);
		assertEquals(21.0102, bySms.getLongitude(), 1e-9);
		Location byAddOn = LocationSharingOverlayHelper.getUserLocations().get("Anna").getFirstLocation().getLocation();
		assertEquals(52.24, byAddOn.getLatitude(), 1e-9);
		assertEquals(21.02, byAddOn.getLongitude(), 1e-9);
	}

	@Test
	public void theBoundSharingServicePushesAndReadsTheSession() throws Exception {
		TestSupport.server();
		ServiceController<LocationSharingService> bound = Robolectric.buildService(LocationSharingService.class).create();
		// Binds in-process by calling onBind directly and unwrapping the returned binder.
		LocationSharingService service = ((LocationSharingService.LocationSharingBinder) bound.get().onBind(new Intent())).getService();
		// The listener's last map is kept in an AtomicReference, so the wait below reads whatever
		// was set, whichever thread the listener runs on.
		final AtomicReference<HashMap<String, Vector<Location>>> heard = new AtomicReference<HashMap<String, Vector<Location>>>();
		service.setListener(new LocationSharingServiceListener() {
			public void onUpdatedSharedLocation(HashMap<String, Vector<Location>> locations) {
				heard.set(locations);
			}
		});
		// Starts a session as "me" at a first point, which becomes index 0 of me's location list.
		service.startSession("me", at(52.229, 21.015), true);
		// a friend's phone joins the same session
		assertEquals(1, Helpers.updateSharedLocations(service.getSessionId(), "friend", at(52.24, 21.02), true).get("me").size());
		// The second point becomes index 1 of me's list, so each user's locations are kept in the
		// order they arrive.
		service.updateLocation(at(52.228, 21.016));
		TestSupport.idleUntil(() -> heard.get() != null && heard.get().containsKey("friend"), 10000);
		assertEquals(52.228, heard.get().get("me").get(1).getLatitude(), 1e-9);
		assertEquals(21.02, heard.get().get("friend").get(0).getLongitude(), 1e-9);
		// Destroying the service must also end its worker thread, which polling checks below.
		bound.destroy();
		// failed before: the worker was left waiting out its 20 s period after the service ended
		TestSupport.idleUntil(() -> !polling(), 2000);
	}

	/** Whether a sharing service's worker thread is alive. */
	static boolean polling() {
		// Scans the stack of every live thread for a frame whose class name ends with the worker's
		// name, returning true on the first match.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().endsWith("LocationSharingService$WorkerThread"))
					return true;
		return false;
	}

	static Location at(double lat, double lng) {
		// The provider is "gps"; only latitude and longitude are set.
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	/** A GSM SMS-DELIVER PDU in UCS-2, as the radio hands an SMS to the app. */
	static byte[] pdu(String from, String body) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		// The third byte is the count of digits without the plus, for example 3 for "+123".
		o.write(new byte[] { 0x00, 0x04, (byte) digits.length(), (byte) 0x91 });
		// An odd number of digits is padded with F, so the digits fill whole bytes.
		String d = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < d.length(); i += 2)
			o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		o.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 });
		// The body is encoded as UTF-16BE, two bytes per character here, so the body in the test
		// above, 34 characters long, takes 68 bytes.
		byte[] ud = body.getBytes("UTF-16BE");
		// write(int) keeps only the low 8 bits, so the length byte is right only for bodies of up
		// to 127 such characters.
		o.write(ud.length);
		o.write(ud);
		return o.toByteArray();
	}
}
