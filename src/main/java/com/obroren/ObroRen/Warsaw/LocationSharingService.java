/*
 * Bound service that holds one location-sharing session: its session id, this user's id, path
 * mode, and a map from user id to location lists. startSession creates a new random session id and
 * joinSession adopts a given one. Both, like updateLocation, push the own location through
 * Helpers.updateSharedLocations and wake the worker thread. The worker wakes on that signal or
 * every 20 seconds, refreshes the map itself when no push came, and hands the map to the listener.
 * Clients reach the instance through LocationSharingBinder.getService.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

public class LocationSharingService extends Service {

	private final IBinder mBinder = new LocationSharingBinder();
	public static final int LOCATION_SHARING_DISABLED = 0x00;
	public static final int LOCATION_SHARING_LAST_LOCATION = 0x01;
	public static final int LOCATION_SHARING_PATH_MODE = 0x02;
	/**
	 * Replaced as a whole by each updateSharedLocations result; both the calling threads and the
	 * worker write it.
	 */
	private HashMap<String, Vector<Location>> locations = null;
	private Object waitObject = new Object();
	private LocationSharingServiceListener listener = null; 
	private boolean abort = false;
	/**
	 * True when a caller has already refreshed locations since the worker last woke, so the worker
	 * skips its own refresh.
	 */
	private boolean newData = false;
	private Thread workerThread = null;
	private WorkerThread runThread = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The worker starts with the service, so until startSession or joinSession sets one, its
		// periodic refresh runs with sessionId null.
		workerThread = new Thread(runThread = new WorkerThread());
		workerThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    Log.i("LocationSharingService", "Received start id " + startId + ": " + intent);
	    // The system does not recreate this service after killing it.
	    return START_NOT_STICKY;
	}
	
	public void setListener(LocationSharingServiceListener listener){
		this.listener = listener;
	}

	public LocationSharingServiceListener getListener(){
		return this.listener;
	}
	
	/**
	 * Uses the stored session, user and path mode, so startSession or joinSession must come first.
	 */
	public void updateLocation(Location loc){
		locations = Helpers.updateSharedLocations(sessionId, userId, loc, pathMode);
		synchronized(waitObject){
			// Notify the worker about the new data
			newData = true;
			waitObject.notify();
		}
	}
	
	@Override
    public void onDestroy() {
        if( workerThread != null && workerThread.isAlive() ){
            abort = true;
            // Wakes the worker from its wait, so it ends with the service.
            workerThread.interrupt();
            try {
				workerThread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        super.onDestroy();
    }
	
	private String sessionId = null;
	private String userId = null;
	private boolean pathMode = true;
	
	public String getSessionId() {
		
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void startSession(String userId, Location loc, boolean pathMode) {
		// A random UUID gives each started session a new id.
		this.sessionId = UUID.randomUUID().toString(); 
		this.userId = userId;
		this.pathMode = pathMode;
		locations = Helpers.updateSharedLocations(sessionId, userId, loc, pathMode);
		synchronized(waitObject){
			// Notify the worker about the new data
			newData = true;
			waitObject.notify();
		}
	}
	
	public boolean isPathMode() {
		return pathMode;
	}

	public void setPathMode(boolean pathMode) {
		this.pathMode = pathMode;
	}
	
	public void joinSession(String sessionId, String userId, Location loc, boolean pathMode) {
		this.sessionId = sessionId;
		this.userId = userId;
		this.pathMode = pathMode;
		locations = Helpers.updateSharedLocations(sessionId, userId, loc, pathMode);
		synchronized(waitObject){
			// Notify the worker about the new data
			newData = true;
			waitObject.notify();
		}
	}
	
	private class WorkerThread implements Runnable{
		private static final long UPDATE_PERIOD = 20000;

		@Override
		public void run() {
			// Periodically refresh the shared locations
			while(!abort){
				try {
					synchronized (waitObject) {
						waitObject.wait(UPDATE_PERIOD);
						// After a timeout, or a notify without a push, the worker refreshes the
						// map itself with an empty user id.
						if(!newData){
							locations = Helpers.updateSharedLocations(sessionId, "", new Location("dummy"), pathMode);
						}
						newData = false;
					}
					// Location updated
					if(listener != null){
						listener.onUpdatedSharedLocation(locations);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class LocationSharingBinder extends Binder {
		LocationSharingService getService() {
            // Return this instance so clients can call public methods
            return LocationSharingService.this;
        }
	}

}
