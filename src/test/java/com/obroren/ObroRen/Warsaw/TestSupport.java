package com.obroren.ObroRen.Warsaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;

import com.obroren.ObroRen.Warsaw.osm.OSMCustomItemizedOverlay;
import com.obroren.ObroRen.Warsaw.osm.OSMPathOverlay;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

import standin.server.StandInServer;

/** Shared steps of the tests: the stand-in server and the app's first start, as a user gets it. */
final class TestSupport {
	/**
	 * Statics live across every test in the JVM; the server is started only once.
	 */
	private static StandInServer server;
	private static ActivityController<MainActivity> lastMain;
	private static ServiceController<TrackingService> tracking;
	private static boolean trackingCreated;

	private TestSupport() {
	}

	static synchronized StandInServer server() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port; callers read it back with getPort().
			server = StandInServer.start(0).setAsProxy();
		}
		return server;
	}

	/** Runs the main looper until the condition holds, letting the app's worker threads go on. */
	static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		// Wall-clock deadline, checked every 20 ms between looper runs.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Idling runs what workers posted to the main thread; the sleep gives the workers
			// time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more run, so tasks posted by the step that met the condition are done before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Rewrites the unpacked guide's content.xml, as another edition of it would be, to be read again. */
	static void editContent(UnaryOperator<String> edit) throws Exception {
		Path contentXml = new File(MainActivity.CONTENT_DIR_PATH + "content.xml").toPath();
		Files.write(contentXml, edit.apply(new String(Files.readAllBytes(contentXml), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		// Cleared after the write, so the next read sees the edited file.
		TravellerAudioGuideActivity.setContent(null);
	}

	/** The text with its part from one marker to another written without whitespace between tags. */
	static String compact(String xml, String from, String to) {
		// Both markers must be present, with from before to, or substring throws. compact("<a>\n
		// <b/>\n</a>", "<a>", "</a>") gives "<a><b/>\n</a>": the whitespace just before to stays.
		int a = xml.indexOf(from), b = xml.indexOf(to);
		return xml.substring(0, a) + xml.substring(a, b).replaceAll(">\\s+<", "><") + xml.substring(b);
	}

	/** Waits for the activity to start another one and returns that intent. */
	static Intent nextStarted(final Activity activity, long timeoutMs) throws Exception {
		// A one-slot array carries the intent out of the anonymous class.
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// This takes the intent off the queue, so each started activity is seen once.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		}, timeoutMs);
		return next[0];
	}

	/** The tracking service that binds reach, created as BIND_AUTO_CREATE creates it. */
	static TrackingService trackingService() {
		// firstStart resets the flag, so each test's service is created at most once.
		if (!trackingCreated) {
			tracking.create();
			trackingCreated = true;
		}
		return tracking.get();
	}

	/** Launches the splash screen on a fresh install and follows it to MainActivity. */
	static ActivityController<MainActivity> firstStart() throws Exception {
		server();
		if (lastMain != null) {
			// the previous test's city page leaves the screen, so its timers no longer act
			try {
				lastMain.pause();
			} catch (RuntimeException e) {
				// already paused or destroyed by its test
			}
		}
		// Only a service that was created is destroyed.
		if (trackingCreated) {
			try {
				tracking.destroy();
			} catch (RuntimeException e) {
				// its listeners belong to the previous test
			}
		}
		// One JVM runs every test: what a new process would start without is cleared here.
		ReflectionHelpers.setStaticField(PathOverlayHelper.class, "db", null);
		ReflectionHelpers.setStaticField(PathOverlayHelper.class, "trackingDB", null);
		ReflectionHelpers.setStaticField(PathOverlayHelper.class, "currentTable", "");
		ReflectionHelpers.setStaticField(TravellerAudioGuideActivity.class, "gpsWarningShown", false);
		ReflectionHelpers.setStaticField(TrackingService.class, "running", false);
		PathOverlay.locations.clear();
		ReflectionHelpers.setStaticField(OSMCustomItemizedOverlay.class, "last", new TrackingPoint(new Location("test")));
		ReflectionHelpers.setStaticField(OSMPathOverlay.class, "last", new TrackingPoint(new Location("test")));
		// The device's part of binding TrackingService: the bind reaches this test's service.
		Application app = RuntimeEnvironment.getApplication();
		// Built before the bind is registered, because its onBind supplies the binder.
		tracking = Robolectric.buildService(TrackingService.class);
		trackingCreated = false;
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TrackingService.class),
				new ComponentName(app, TrackingService.class), tracking.get().onBind(null));
		// Set before SplashScreen is built, so it starts with mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Up to 60 s for the splash to start MainActivity; its intent is passed on unchanged.
		Intent main = nextStarted(splash, 60000);
		// Kept so that the next firstStart can pause it.
		lastMain = Robolectric.buildActivity(MainActivity.class, main).setup();
		return lastMain;
	}
}
