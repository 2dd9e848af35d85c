/*
 * A map item whose marker is a star showing a visit flag: the lit star while its
 * LocationDescriptor is not visited, the unlit one once it is. The title and description pass
 * through Helpers.getDisplayText before reaching OverlayItem.
 */
package com.obroren.ObroRen.Warsaw.osm;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.LocationDescriptor;

import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class OSMOverlayItem extends OverlayItem {

	
	private Drawable starOn = null;
    private Drawable starOff = null;
    private LocationDescriptor loc = null;
    private Context context = null;  
    
	public OSMOverlayItem(String aTitle, String aDescription,
			GeoPoint aGeoPoint, Context context, LocationDescriptor loc) {
		super(aGeoPoint, Helpers.getDisplayText(aTitle), Helpers.getDisplayText(aDescription));
		this.loc = loc;
		this.context = context;
		initDrawables();
	}
	
    private void initDrawables() {
    	// starOn is always null in a new item, so each item loads both stars.
    	if (starOn == null) {
	        starOn = context.getResources().getDrawable(android.R.drawable.star_on);
	        setupDrawable(starOn);
	        starOff = context.getResources().getDrawable(android.R.drawable.star_off);
	        setupDrawable(starOff);
    	}
    }

    private void setupDrawable(Drawable drawable) {
        drawable.setLevel(1);
        // The bounds are centered on the origin, so the star sits centered on its point; a
        // 24-pixel star gets -12 to 12.
        drawable.setBounds(drawable.getIntrinsicWidth() / -2, drawable.getIntrinsicHeight() / -2, drawable.getIntrinsicWidth() / 2,
            drawable.getIntrinsicHeight() / 2);

    }

	@Override
	public Drawable getMarker() {
		// The flag is read on each call, so the returned star follows the current visit state.
		if (!loc.isVisited())
            return starOn;
        return starOff;
	}



}
