/*
 * Robolectric tests of the main menu and the Settings screen: the orientation and reset
 * preferences, the remove-ads offer with and without a bindable billing service, a purchase result
 * whose signature does not verify, and the rate and about entries. shown polls the dialogs because
 * they appear only after posted work runs. tap clicks a preference's row in the settings list.
 * confirm accepts the "Question" dialog and waits for the toast that follows. Each test either
 * makes the BILLING action unbindable or binds it to StandInBillingService before MainActivity
 * starts, so the app's billing setup sees that state.
 */
package com.obroren.ObroRen.Warsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;

/** Issue 15: options (orientation, resets), about, rating the app, removing ads. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * The intent action the billing tests bind or block; the app's billing bind uses it.
	 */
	private static final String BILLING = "com.android.vending.billing.InAppBillingService.BIND";

	/** The showing dialog that matches (the welcome notice may pop up on its own timer meanwhile). */
	private static Dialog shown(final Predicate<Dialog> which) throws Exception {
		// A one-element array lets the lambda store its result. When several dialogs match, the
		// last one in iteration order wins, and polling goes on for up to 10000 ms.
		final Dialog[] found = new Dialog[1];
		TestSupport.idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// isShowing drops dialogs that were already dismissed, which getShownDialogs still
				// lists.
				if (d.isShowing() && which.test(d)) found[0] = d;
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	private static AlertDialog dialogTitled(final String title) throws Exception {
		// The predicate admits only AlertDialogs, so the cast holds for whatever shown returns.
		return (AlertDialog) shown(d -> d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // frames run too
	}

	/** A tap on the preference's row in the settings list. */
	private static void tap(Settings settings, String key) {
		// Rows are matched by identity against the Preference that findPreference returns. A key
		// with no row in the list ends in an AssertionError.
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				// A fresh view is made for the row's position and passed to performItemClick, as a
				// tap on the list would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle(); // the dialog it opens is drawn
				return;
			}
		}
		throw new AssertionError(key + " not listed");
	}

	private static void confirm(String toast) throws Exception {
		// Both reset preferences ask in a dialog titled "Question"; after the positive button, the
		// exact toast text is awaited for up to 10000 ms.
		dialogTitled("Question").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void optionsTurnTheScreenAndResetVisitedSightsAndPaths() throws Exception {
		// With the billing action unbindable, bindService fails and the app runs without billing.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING);
		MainActivity main = TestSupport.firstStart().get();
		GuideContent content = TravellerAudioGuideActivity.getContent(main);
		// Any landmark will do; the first value from the map is marked visited and saved, so the
		// reset has something to undo.
		LocationDescriptor sight = content.getPointsOfInterest().values().iterator().next();
		sight.setVisited(true);
		sight.setTimeVisited(1000L);
		content.savePOIsState();
		File state = new File(MainActivity.CONTENT_DIR_PATH_BASE + "warsaw/poisState.xml");
		// The saved state must hold a visited entry before the reset, or the check after it would
		// prove nothing.
		assertTrue(new String(Files.readAllBytes(state.toPath()), "UTF-8").contains("<Visited>true</Visited>"));
		// A tracking point is added to the static PathOverlay.locations so that resetting paths
		// has something to clear.
		PathOverlay.locations.add(new TrackingPoint(new Location("gps"), 1000L));

		shadowOf(main).clickMenuItem(R.id.main_preferences);
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();

		tap(settings, "prefInterfaceOrientation");
		// Item 1 of the orientation list is Landscape, and the Settings activity itself must then
		// request landscape.
		shadowOf(dialogTitled("Interface orientation")).clickOnItem(1); // Landscape
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());

		tap(settings, "prefResetVisited");
		// The expected toast is the app's text as written, spelling included.
		confirm("POIs status was reseted");
		assertFalse(sight.isVisited());
		assertFalse(new String(Files.readAllBytes(state.toPath()), "UTF-8").contains("<Visited>true</Visited>"));

		tap(settings, "prefResetPaths");
		confirm("Walking paths were reseted");
		assertTrue(PathOverlay.locations.isEmpty());
	}

	@Test
	public void theRefusedPurchaseAndAForgedSignatureCommitNothing() throws Exception {
		// The binder is registered for this exact intent (billing action plus package), so only a
		// bind that matches it reaches the store service.
		Intent bind = new Intent(BILLING).setPackage("com.android.vending");
		StandInBillingService store = Robolectric.setupService(StandInBillingService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StandInBillingService.class.getName()), store.onBind(bind));
		MainActivity main = TestSupport.firstStart().get();

		shadowOf(main).clickMenuItem(R.id.remove_ads_main);
		AlertDialog offer = dialogTitled("Remove those Ads!");
		// The offer's message must carry the price the store service reports.
		assertTrue("the store's price is offered", String.valueOf(shadowOf(offer).getMessage()).contains("($0.99)"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The refusal shows up only in the log under tag "TPG"; both the persisted check and the
		// static AdsRemoved flag must stay false.
		assertTrue("the store refused", ShadowLog.getLogsForTag("TPG").stream().anyMatch(l -> "Error purchasing: 3".equals(l.msg)));
		assertFalse(Helpers.checkIfAdsRemoved(main));
		assertFalse(MainActivity.AdsRemoved);

		// A purchase result whose signature was not made with the app's key.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"ads_removal\",\"developerPayload\":\"x\",\"purchaseState\":0}")
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(new byte[256], Base64.NO_WRAP));
		// The purchase result is delivered straight to onActivityResult with request code 1001 and
		// RESULT_OK; the signature check alone must keep the ads.
		main.onActivityResult(1001, Activity.RESULT_OK, result);
		idle();
		assertFalse(Helpers.checkIfAdsRemoved(main));
		assertFalse(MainActivity.AdsRemoved);
	}

	@Test
	public void withoutBillingTheMenuOpensTheStoreFacebookRatingAndAbout() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BILLING);
		MainActivity main = TestSupport.firstStart().get();

		shadowOf(main).clickMenuItem(R.id.remove_ads_main);
		dialogTitled("Remove those Ads!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Without billing, the positive button opens the store page of the ads remover app
		// instead.
		assertEquals("market://details?id=com.obroren.obroren.ads.remover", shadowOf(main).getNextStartedActivity().getDataString());

		shadowOf(main).clickMenuItem(R.id.remove_ads_main);
		dialogTitled("Remove those Ads!").getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Like us!
		idle();
		// The like dialog has no title to match, so it is found by the web view it contains.
		WebView like = (WebView) shown(d -> d.findViewById(R.id.webviewFBLikeDialog) != null).findViewById(R.id.webviewFBLikeDialog);
		// The loaded HTML must contain the alert('LikeOK') call.
		assertTrue(shadowOf(like).getLastLoadDataWithBaseURL().data.contains("alert('LikeOK')"));

		shadowOf(main).clickMenuItem(R.id.rate_app);
		dialogTitled("Rate this App!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate intent is ACTION_VIEW on the app_link string resource.
		assertEquals(main.getString(R.string.app_link), rate.getDataString());

		shadowOf(main).clickMenuItem(R.id.help_main);
		InfoActivity about = Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView text = (WebView) about.findViewById(R.id.webViewText);
		// The about page's WebView data must equal the raw about resource exactly, and the icon
		// file must exist in external storage.
		assertEquals(Helpers.loadResourceAsString(about, R.raw.about), shadowOf(text).getLastLoadDataWithBaseURL().data);
		assertTrue("the page's icon", new File(Environment.getExternalStorageDirectory() + "/TAGdata/images/tag_icon.png").exists());
	}
}
