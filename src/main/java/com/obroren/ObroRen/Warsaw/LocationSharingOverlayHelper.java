/*
 * Static store of shared locations keyed by user id, together with the person marker bitmaps. Both
 * addSharedLocation variants create a SharedLocation for a user not seen before and append one
 * location to it. initPersonsBitmaps must run before personBitmaps, offsetX or offsetY are read;
 * it decodes the drawables only once per process.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

public class LocationSharingOverlayHelper {
	private static HashMap<String, SharedLocation> userToLocation = new HashMap<String, SharedLocation>();
	public static Bitmap[] personBitmaps = null;
	public static int[] persons = new int[]{R.drawable.person1, R.drawable.person2, 
		R.drawable.person3, R.drawable.person4, R.drawable.person5, R.drawable.person6};
	public static int offsetX = 0;
	public static int offsetY = 0;

    public static boolean addSharedLocation(TrackingPoint shareLoc, String userId, boolean replaceCurrentLoc) {
    	if(!userToLocation.containsKey(userId)){
    		userToLocation.put(userId, new SharedLocation(userId));
    	}
    	userToLocation.get(userId).addLocation(shareLoc);

    	// Always returns false, whatever replaceCurrentLoc is.
    	return false;
	}
    
    public static void initPersonsBitmaps(Context ctx){
    	if(personBitmaps == null){
    		personBitmaps = new Bitmap[persons.length];
    		for(int i = 0; i < persons.length; i++){
    			Bitmap source = BitmapFactory.decodeResource(ctx.getResources(), persons[i]);
    			// Each marker is scaled to 65% and truncated, so a 40-pixel-wide source becomes
    			// (int)(40 * 0.65) = 26 pixels.
    			personBitmaps[i] = Bitmap.createScaledBitmap(source, (int)(source.getWidth()*0.65), (int)(source.getHeight()*0.65), false);
    		}
    		// Both offsets come from the first bitmap only: half its scaled width and half its
    		// height, for example 13 for a width of 26.
    		offsetX = personBitmaps[0].getWidth() / 2;
    		offsetY = personBitmaps[0].getHeight() / 2;
    	}
    }

	public static HashMap<String, SharedLocation> getUserLocations() {
		// Returns the live map itself, so callers see, and can change, the shared state.
		return userToLocation; 
	}

	public static void addSharedLocation(SharedLocation sloc) {
		String userId = sloc.getUserId();
		if (!userToLocation.containsKey(userId)) {
			userToLocation.put(userId, new SharedLocation(userId));
		}
		// Only the first location of sloc is copied into the stored entry.
		userToLocation.get(userId).addLocation(sloc.getFirstLocation());
	}
}
