/*
 * Lists the names of users with shared positions in the bottom-right corner of the map, one row
 * per user with at least one position, and forwards new shared positions to
 * LocationSharingOverlayHelper.
 */
package com.obroren.ObroRen.Warsaw.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.obroren.ObroRen.Warsaw.LocationSharingOverlay;
import com.obroren.ObroRen.Warsaw.LocationSharingOverlayHelper;
import com.obroren.ObroRen.Warsaw.SharedLocation;
import com.obroren.ObroRen.Warsaw.TrackingPoint;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;

public class OSMLocationSharingOverlay extends Overlay implements LocationSharingOverlay {
	
	private Context context = null;
	
	public OSMLocationSharingOverlay(Context ctx) {
		LocationSharingOverlayHelper.initPersonsBitmaps(ctx);
		context = ctx;
	}
	
	@Override
	public boolean addSharedLocation(TrackingPoint shareLoc, String userId,  boolean pathMode) {
		return LocationSharingOverlayHelper.addSharedLocation(shareLoc, userId, pathMode);
	}
	
	
	/**
	 * Unlike drawLocationSharing in OSMCustomItemizedOverlay, only the names are drawn, with no
	 * person icons, and the color index still wraps at the personBitmaps length as in that method.
	 */
	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition,
			Projection projection, byte drawZoomLevel) {
		Point slPoint = new Point();
		Paint textPaint = new Paint();
		textPaint.setTextSize(32);
		
		int color = 0;
   		int cnt = 0;
		
		for (SharedLocation sl : LocationSharingOverlayHelper.getUserLocations().values()) {
			if (sl.getLocations().size() == 0) continue;
			textPaint.setColor(textColors[color]);
			// Rows climb 30 px each from 5 px above the bottom edge, so the second listed name
			// sits at height - 35.
			canvas.drawText(sl.getUserId(), canvas.getWidth() - textPaint.measureText(sl.getUserId()) - 10, canvas.getHeight() - 5 - (cnt++) * 30, textPaint); 

			color++;
			if (color == LocationSharingOverlayHelper.personBitmaps.length) color = 0; 
				
		}
		
	}

}
