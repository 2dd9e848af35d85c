/*
 * Holds one user's shared position data: a user ID, a list of tracking points, a path-mode flag
 * and a timestamp. Instances are built from a split storage string or from a contact with a
 * Location and a time. In non-path mode, toStorageString writes them back as "user:time:location".
 */
package com.obroren.ObroRen.Warsaw;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SharedLocation {
	
	/**
	 * 1000 × 60 × 60 × 12 = 43,200,000 ms, that is 12 hours.
	 */
	public static final long SHARED_LOCATION_VALIDITY_PERIOD = 1000 * 60 * 60 * 12;	// 12hr
	private String userId = null;
	private ArrayList<TrackingPoint> locations = null;
	private boolean pathMode = false;
	private long timestamp = 0;
	
	public SharedLocation( String userId ) {
		this.userId = userId;
		this.locations = new ArrayList<TrackingPoint>();
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public ArrayList<TrackingPoint> getLocations() {
		return locations;
	}
	public void setLocations(ArrayList<TrackingPoint> locations) {
		this.locations = locations;
	}
	public boolean isPathMode() {
		return pathMode;
	}
	public void setPathMode(boolean pathMode) {
		this.pathMode = pathMode;
	}
	
	/**
	 * Re-sorts after each add, newest first, because the comparator subtracts the left time from
	 * the right one.
	 */
	public void addLocation( TrackingPoint loc ) {
		locations.add( loc );
		Collections.sort( locations, new Comparator<TrackingPoint>() {
			@Override
			public int compare(TrackingPoint lhs, TrackingPoint rhs) {
				return (int)( rhs.getTime() - lhs.getTime() );
			}
		});
	}
	
	/**
	 * Appends in the given order without re-sorting.
	 */
	public void addLocations( Collection<TrackingPoint> locs ) {
		locations.addAll( locs );
	}
	
	/**
	 * Expects at least three elements: the user ID, the timestamp in milliseconds, and the
	 * location text; a non-numeric timestamp throws NumberFormatException.
	 */
	public SharedLocation( String[] sharedLocStr ) {
		this( sharedLocStr[0] );
		timestamp = Long.parseLong( sharedLocStr[1] );
		locations.add( new TrackingPoint( Helpers.parseLocation( sharedLocStr[2] ), timestamp ) );
		pathMode = false;
	}
	
	public SharedLocation( String contact, Location location, long currentTimeMillis ) {
		this( contact );
		timestamp = currentTimeMillis;
		locations.add( new TrackingPoint( location, currentTimeMillis ) );
		pathMode = false;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Construct storage string representing this object.
	 */
	public String toStorageString() {
		String resultStr;
		if ( pathMode == false ) {
			// Takes the last list element, so an empty list throws; after addLocation sorting,
			// that element has the oldest time.
			TrackingPoint loc = locations.get( locations.size() - 1 );
			resultStr = userId + ":" + loc.getTime() + ":" + loc.getLocation().toString();
		} else resultStr = "";
		
		return resultStr;
	}

	/**
	 * Returns null when the list is empty; after addLocation sorting, index 0 holds the newest
	 * point.
	 */
	public TrackingPoint getFirstLocation() {
		return locations.size() > 0 ? locations.get( 0 ) : null;
	}
}
