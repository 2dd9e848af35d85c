package com.obroren.ObroRen.Warsaw;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Vector;

/**
 * Shared limits and state for drawing recorded tracks.
 */
public interface PathOverlay{
	final int MAX_LOCATIONS = 1500;		// maximum recent locations to track		
	final float MIN_DISTANCE = 35;		// minimum distance to save location to file 
	final float MAX_DISTANCE = 250;		// maximum distance between new and old location to save location to file
	/**
	 * One hour in milliseconds: a longer gap between two points starts a new path segment.
	 */
	final long NEW_PATH_TIMEOUT = 1000*60*60; // time after which we start new path
	
	/**
	 * Segment colours, picked in turn and wrapping after the fifth.
	 */
	final int [] lineColors = new int [] {Color.BLUE, Color.CYAN, Color.GREEN,
		Color.MAGENTA, Color.RED};
	
	/**
	 * Recorded points shared by all users of this interface; code that reads or writes it
	 * synchronizes on it.
	 */
	public static final Vector<TrackingPoint> locations = new Vector<TrackingPoint>();
	
	public abstract boolean addLocation(TrackingPoint loc);

	public abstract void loadFromFile(String guideID, boolean reset);

	public abstract void saveToFile(String guideID);
	
	public abstract boolean isShown();

	public abstract void setShown(boolean shown);
	
	public abstract Paint getPathPaint();

	public abstract void setPathPaint(Paint pathPaint);
	
	public abstract void setUnits(String units);
	
}
