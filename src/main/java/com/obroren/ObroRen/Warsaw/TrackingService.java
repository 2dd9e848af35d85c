package com.obroren.ObroRen.Warsaw;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Follows the walker through the location provider from the moment it is created, and tells its
 * listeners about each fix and about each hot point whose barrier area is entered. Fixes arrive on
 * the main thread, so the listeners are called there.
 */
public class TrackingService extends Service implements LocationListener {

	/**
	 * With no fix for this long the listeners are told that tracking timed out.
	 */
	private static final long NO_FIX_TIMEOUT = 5 * 60 * 1000;
	/**
	 * Static, so isRunning answers without binding: true from onCreate until the end of onDestroy.
	 */
	private static boolean running = false;

	private final IBinder mBinder = new LocalBinder();
	private Handler handler = new Handler();
	private LocationManager lm = null;
	/**
	 * Keyed by the listener's class, so each kind of listener has at most one entry.
	 */
	private HashMap<Class, TrackingListener> listeners = new HashMap<Class, TrackingListener>();
	private HashMap<Location, Vector<Point>> hotPointToBarrierPoints = null;
	/**
	 * Holds the hot points already reported; each one is reported only once until resetList.
	 */
	private HashSet<Location> hitHotPoints = new HashSet<Location>();
	private boolean gpsDisabled = false;
	// Set when a timeout was reported: the listener then stops the service itself.
	private boolean timedOut = false;

	public class LocalBinder extends Binder {
		public TrackingService getService() {
			return TrackingService.this;
		}
	}

	private Runnable timeoutTask = new Runnable() {
		public void run() {
			timedOut = true;
			for (TrackingListener listener : getListeners()) {
				listener.onTimeout();
			}
		}
	};

	public static boolean isRunning() {
		return running;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		showNotification();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are considered. The passive provider gets no fixes of its own, so
		// it counts as none.
		String provider = lm.getBestProvider(new Criteria(), true);
		if (provider == null || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
			// No real provider is on: wait on GPS, which tells when it is turned on.
			provider = LocationManager.GPS_PROVIDER;
			gpsDisabled = true;
		}
		lm.requestLocationUpdates(provider, 0, 0, this);
		// The countdown starts here, so a service that never gets a fix still reports a timeout
		// after five minutes.
		handler.postDelayed(timeoutTask, NO_FIX_TIMEOUT);
	}

	@Override
	public void onDestroy() {
		// The timeout and updates are stopped first, so no callback reaches the listeners after
		// they are cleared.
		handler.removeCallbacks(timeoutTask);
		lm.removeUpdates(this);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MainActivity.NOTIFICATION_ID);
		// After a timeout the listeners have already heard onTimeout, so they are not told of the
		// stop as well.
		if (!timedOut) {
			for (TrackingListener listener : getListeners()) {
				listener.onTrackingStop();
			}
		}
		listeners.clear();
		running = false;
		super.onDestroy();
	}

	private void showNotification() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.FORWARD_TO_LANDMARKS, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.tag_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("GPS tracking is active.")
				.setOngoing(true)
				.setContentIntent(pendingIntent)
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(MainActivity.NOTIFICATION_ID, notification);
	}

	/**
	 * Keys are the hot points reported back by onHotPointHit, values their barrier points.
	 */
	public void setPointsOfInterest(HashMap<Location, Vector<Point>> hotPointToBarrierPoints) {
		this.hotPointToBarrierPoints = hotPointToBarrierPoints;
	}

	/**
	 * One listener per listener class; a new one replaces the old. A listener added while no
	 * provider is on hears so at once.
	 */
	public void addListener(TrackingListener listener) {
		listeners.put(listener.getListenerClass(), listener);
		if (gpsDisabled) {
			listener.onGPSDisabled();
		}
	}

	/**
	 * Forgets the hot points already hit, so each can be hit again.
	 */
	public void resetList() {
		hitHotPoints.clear();
	}

	private List<TrackingListener> getListeners() {
		// A copy, so a listener may add or replace listeners while the loop calls it.
		return new ArrayList<TrackingListener>(listeners.values());
	}

	public void onLocationChanged(Location location) {
		// Each fix clears the timed-out state and restarts the five-minute countdown.
		timedOut = false;
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, NO_FIX_TIMEOUT);
		for (TrackingListener listener : getListeners()) {
			listener.onLocationChanged(location);
		}
		if (hotPointToBarrierPoints == null) {
			return;
		}
		// A copy, as listeners may rebuild the map while they are told of a hit.
		HashMap<Location, Vector<Point>> points = new HashMap<Location, Vector<Point>>(hotPointToBarrierPoints);
		for (Map.Entry<Location, Vector<Point>> entry : points.entrySet()) {
			// Skips hot points already reported and those with no barrier list.
			if (hitHotPoints.contains(entry.getKey()) || entry.getValue() == null) {
				continue;
			}
			for (Point barrier : entry.getValue()) {
				if (location.distanceTo(barrier.getLocation()) <= barrier.getDetectionDistance()) {
					hitHotPoints.add(entry.getKey());
					for (TrackingListener listener : getListeners()) {
						listener.onHotPointHit(entry.getKey(), barrier);
					}
					// One report per hot point per fix: the remaining barriers of that point are
					// not checked.
					break;
				}
			}
		}
	}

	/**
	 * Any provider turning off counts as GPS disabled, whichever provider is in use.
	 */
	public void onProviderDisabled(String provider) {
		gpsDisabled = true;
		for (TrackingListener listener : getListeners()) {
			listener.onGPSDisabled();
		}
	}

	public void onProviderEnabled(String provider) {
		// Listeners are not told when a provider comes back; only the fixes that follow show it.
		gpsDisabled = false;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
