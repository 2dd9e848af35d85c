/*
 * Draws a map layer of tappable place markers and, in the same pass, the device's last fix, the
 * position of each sharing user and the recorded track with its total distance. Items live in
 * mapOverlays and reach the superclass through size and createItem after each populate call.
 * Adding, loading and saving track points and shared positions is forwarded to PathOverlayHelper
 * and LocationSharingOverlayHelper. Drawing reads the inherited locations list and the helper's
 * user map. The fix appears only after its owner calls onLocationChanged, and taps go to
 * registered listeners first, with a details dialog as the fallback.
 */
package com.obroren.ObroRen.Warsaw.osm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.LocationSharingOverlay;
import com.obroren.ObroRen.Warsaw.LocationSharingOverlayHelper;
import com.obroren.ObroRen.Warsaw.MapOverlayListener;
import com.obroren.ObroRen.Warsaw.PathOverlay;
import com.obroren.ObroRen.Warsaw.PathOverlayHelper;
import com.obroren.ObroRen.Warsaw.R;
import com.obroren.ObroRen.Warsaw.SharedLocation;
import com.obroren.ObroRen.Warsaw.TrackingPoint;

import java.util.ArrayList;
import java.util.Vector;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class OSMCustomItemizedOverlay extends ItemizedOverlay<OverlayItem> implements PathOverlay, LocationSharingOverlay {
	
	private static final int  DEFAULT_ACCURACY_COLOR = 0xff6666ff;

	/**
	 * Static, so all instances share it; it is refilled on every draw as x0,y0,x1,y1 groups for
	 * drawLines, and count in drawPaths says how much of it is valid.
	 */
	private static float[] path = new float[6008];
	/**
	 * Static previous point handed to PathOverlayHelper.addLocation; it is replaced by each
	 * accepted point and by the end of a loaded track.
	 */
	private static TrackingPoint last = new TrackingPoint(new Location("test"));
	
	private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
	
	private Bitmap person = null;

	/**
	 * Rebuilt on every draw to rotate, scale and place the arrow bitmap.
	 */
	private final Matrix directionRotater = new Matrix();
	private Bitmap arrowIcon;
	private float arrow_center_x;
	private float arrow_center_y;

	/**
	 * Scratch matrix and its nine values, used to read the canvas scale when sizing the arrow.
	 */
	private final float[] mMatrixValues = new float[9];
	private final Matrix mMatrix = new Matrix();
	protected final Paint mPaint = new Paint();

	/**
	 * Reused on every draw: result receives the distanceBetween output, and left and center
	 * receive the pixel positions that give the accuracy radius.
	 */
	Paint accuracyPaint = new Paint();
	float[] result = new float[1];
	Point left = new Point();
	Point center = new Point();
	
	/**
	 * Null until the first fix, and while it is null neither the marker nor the live track segment
	 * is drawn.
	 */
	private Location lastFix = null;
	
	private Vector<MapOverlayListener> listeners = new Vector<MapOverlayListener>();
	
	/**
	 * Stride through the track, recomputed at the start of each drawPaths.
	 */
	private int step = 8;
	/**
	 * Meters summed over the segments drawn at the last draw, excluding the live segment to
	 * lastFix.
	 */
	public double totalDistance = 0;

	private Context context = null;
	/**
	 * shown gates all track drawing, and shownPlace keeps a second details dialog from opening.
	 */
	private boolean shown = false;
	private boolean shownPlace = false;
	private Paint pathPaint = new Paint();
	/**
	 * Passed unchanged to Helpers.formatDistance for the distance text.
	 */
	private String units = "0";

	/**
	 * The arrow pivot uses integer division, so a 41-pixel-wide arrow gives 41 / 2 - 0.5 = 19.5.
	 */
	public OSMCustomItemizedOverlay(Context cont, Drawable defaultMarker) {
		super(defaultMarker);
		LocationSharingOverlayHelper.initPersonsBitmaps(cont);
		context = cont;
		
		person = BitmapFactory.decodeResource(
				cont.getResources(), R.drawable.person);
		
		arrowIcon = BitmapFactory.decodeResource(
				cont.getResources(), R.drawable.direction_arrow);


		arrow_center_x = arrowIcon.getWidth() / 2 - 0.5f;
		arrow_center_y = arrowIcon.getHeight() / 2 - 0.5f;
		accuracyPaint.setAntiAlias(true);
		accuracyPaint.setStrokeWidth(2);
	}
	
	/**
	 * Only stores the fix, which shows up at the next redraw.
	 */
	public void onLocationChanged(Location location) {
		lastFix = location;
	}	
	
	public void addListener(MapOverlayListener listener) {
		// A listener already registered, judged by equals, is not added twice.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(MapOverlayListener listener) {
		listeners.remove(listener);
	}
 
	@Override 
    protected OverlayItem createItem(int index) { 
            return mapOverlays.get(index); 
    } 
 
	@Override 
    public int size() { 
            return mapOverlays.size(); 
    } 
 
	public void addOverlay(OverlayItem overlay) { 
			// An item already on the map is not added again, so one removeOverlay takes it off.
			if (mapOverlays.contains(overlay)) return;
			mapOverlays.add(overlay); 
			// populate makes the superclass re-read the items through size and createItem, so it
			// must follow every change to mapOverlays.
			populate(); 
    } 
	
	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		// Later draws land on top, so the track is painted over the fix and the shared users,
		// which are painted over the items.
		super.drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
		drawLocation(canvas,projection);
		drawLocationSharing(canvas, projection);
		drawPaths(canvas, projection);
	}

	private void drawLocationSharing(Canvas canvas, Projection projection) {

		Point slPoint = new Point();
		Paint textPaint = new Paint();
		textPaint.setTextSize(32);
		
		int color = 0;
   		int cnt = 0;
		
		for (SharedLocation sl : LocationSharingOverlayHelper.getUserLocations().values()) {
			// Users with no stored positions are skipped without using up a color or a text row.
			if (sl.getLocations().size() == 0) continue;
			Location slLoc = sl.getLocations().get(0).getLocation();
			GeoPoint slGeo = new GeoPoint(slLoc.getLatitude(), slLoc.getLongitude());
			projection.toPixels(slGeo, slPoint);
			canvas.drawBitmap(LocationSharingOverlayHelper.personBitmaps[
     			             color], 
     			             slPoint.x - LocationSharingOverlayHelper.offsetX, 
     			             slPoint.y - LocationSharingOverlayHelper.offsetY, 
     			             null); 
			textPaint.setColor(textColors[color]);
			// Names stack upward from the bottom-right corner, right-aligned 10 px from the edge
			// with 30 px per row, so the third drawn user sits at height - 5 - 60.
			canvas.drawText(sl.getUserId(), canvas.getWidth() - textPaint.measureText(sl.getUserId()) - 10, canvas.getHeight() - 5 - (cnt++) * 30, textPaint); 

			color++;
			// Colors wrap at the personBitmaps length, so with 4 bitmaps the fifth user reuses
			// index 0 for both icon and text.
			if (color == LocationSharingOverlayHelper.personBitmaps.length) color = 0; 
				
		}
		
	}
	
	private void drawPaths(Canvas canvas, Projection projection) {
		// The lock on locations is held for the whole draw, so the list is read under that
		// monitor.
		synchronized (locations) {
			try {
				double tDistance = 0;
				
				int color = 0;
				// thin out the track so that at most 1500 segments are drawn
				step = (int) Math.max(Math.ceil(locations.size() / 1500.0), 1);

				// drawPaths sets the paint color from lineColors on every draw, overriding any
				// color on a paint given through setPathPaint.
				pathPaint.setColor(lineColors[color]);
				
				int count = 0;
				
				// Example of the stride: 3001 points give step 3, pairs at i = 3, 6 … 3000, 1000
				// segments; 900 points give step 1. With fewer than two points or shown false
				// nothing is drawn, not even the text, and totalDistance keeps its old value.
				if (locations.size() > 1 && shown) {
		    		Point prevPoint = new Point(), currPoint = new Point();	
		    		for (int i = step; i < locations.size(); i+= step) {
		    			// Pairs are step points apart, so the points in between are skipped for
		    			// both the lines and the distance.
		    			TrackingPoint prev = locations.get(i - step), curr = locations.get(i); 
		    			if (prev.getTime() + NEW_PATH_TIMEOUT < curr.getTime()) {
		    				// a gap of more than an hour starts a new track in the next color
		    				canvas.drawLines(path, 0, count, pathPaint);
	    					// The pair across the gap adds no segment and no distance, and
	    					// resetting count reuses path from index 0 for the new color.
	    					count = 0;
    				    	color = (color + 1) % lineColors.length;
    				    	pathPaint.setColor(lineColors[color]);
		    			} else if (prev.getLocation().distanceTo(curr.getLocation()) > MAX_DISTANCE) {
    				    // just continue
    				    	continue;
    				    } else {
							// Only pairs within MAX_DISTANCE of each other reach here.
							GeoPoint prevGeo = new GeoPoint(prev.getLocation().getLatitude(),prev.getLocation().getLongitude());
							GeoPoint currGeo = new GeoPoint(curr.getLocation().getLatitude(), curr.getLocation().getLongitude());
	   						tDistance += prev.getLocation().distanceTo(curr.getLocation());       							
				    		projection.toPixels(prevGeo,prevPoint);
				    		projection.toPixels(currGeo,currPoint);
				    		// If a write fails, the exception is printed and count is not
				    		// advanced, so the partial group is overwritten next.
				    		try {
					    		path[count] = prevPoint.x; path[count + 1] = prevPoint.y;  
					    		path[count + 2] = currPoint.x; path[count + 3] = currPoint.y; 				    		
					    		count += 4;
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
	    				}
		    		}	        		

		    		// Appends the segment from the last tracked point to the live fix.
		    		if (lastFix != null && (locations.lastElement().getLocation().distanceTo(lastFix) < MAX_DISTANCE)) {
			            GeoPoint lastGeo = new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude());
			            Location lastTracked = locations.lastElement().getLocation();
		    			projection.toPixels(new GeoPoint(lastTracked.getLatitude(), lastTracked.getLongitude()), prevPoint);
		    			projection.toPixels(lastGeo,currPoint); 
		    			path[count] = prevPoint.x; path[count + 1] = prevPoint.y;
		    			path[count + 2] = currPoint.x; path[count + 3] = currPoint.y; 
		    			count += 4;
		    		} 
		    		// drawLines needs at least one whole segment of four floats.
		    		if (count >= 4)
					canvas.drawLines(path, 0, count, pathPaint);	
		            totalDistance = tDistance;
		    		
		            Paint textPaint = new Paint();
					textPaint.setColor(Color.BLACK);
					textPaint.setTextSize(32);
					// The distance text is drawn at the top-left.
					canvas.drawText("Total distance: " + Helpers.formatDistance(tDistance, units), 10, 30, textPaint); 
		    	}
			} catch (Exception e) {
				// Any failure drops the rest of this draw's track and text, and the lock is still
				// released on leaving the block.
				e.printStackTrace();
			}
		}
	}
	
	private void drawLocation(Canvas canvas, Projection projection) {
	// Without a bearing, a person icon is drawn at the fix using the helper offsets; with one, an
	// accuracy circle and a rotated arrow are drawn instead.
	if (lastFix != null) {
			if (!lastFix.hasBearing()) {
				Point fixPoint = new Point();
				GeoPoint fixGeo = new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude());
				projection.toPixels(fixGeo, fixPoint);
				canvas.drawBitmap(person, 
            			 fixPoint.x - LocationSharingOverlayHelper.offsetX, 
            			 fixPoint.y - LocationSharingOverlayHelper.offsetY, 
            			 null); 
			} else {
				final float accuracy = lastFix.getAccuracy();
				final double latitude = lastFix.getLatitude();
				final double longitude = lastFix.getLongitude();
				GeoPoint myLocation = new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude());
				
				// result[0] is the meters spanned by one degree of longitude at this latitude, so
				// accuracy / result[0] turns the accuracy into degrees.
				Location.distanceBetween(latitude, longitude, latitude, longitude + 1.0d, result);
				final float longitudeLineDistance = result[0];

				// Example: if one degree spans 68,000 m and the accuracy is 34 m, the point lies
				// 0.0005 degrees west, 500 apart in microdegrees, and its pixel gap to the center
				// becomes the radius.
				GeoPoint leftGeo = new GeoPoint((int) (latitude * 1E6),
						(int) ((longitude - accuracy / longitudeLineDistance) * 1E6));

				projection.toPixels(leftGeo, left);
				projection.toPixels(myLocation, center);

				final int radius = center.x - left.x;
				accuracyPaint.setColor(DEFAULT_ACCURACY_COLOR);
				accuracyPaint.setStyle(Style.STROKE);
				canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
				// Keeps the RGB of the outline color with alpha 0x18, 24 of 255, so the fill is a
				// faint tint over the same disc.
				final int fillColor = (DEFAULT_ACCURACY_COLOR & 0x00ffffff) | (0x18 << 24);
				accuracyPaint.setColor(fillColor);
				accuracyPaint.setStyle(Style.FILL);
				canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
				
				final float bearing = lastFix.getBearing();
			
				Point loc = new Point();
				projection.toPixels(myLocation, loc);
				
				canvas.getMatrix(mMatrix);
				mMatrix.getValues(mMatrixValues);
			
				// The arrow is rotated about its center, moved so the center sits at the origin,
				// scaled and then moved to the fix pixel.
				directionRotater.setRotate(bearing, arrow_center_x, arrow_center_y);
				directionRotater.postTranslate(-arrow_center_x, -arrow_center_y);
				// Dividing by the canvas scale cancels any scaling on the canvas, so the arrow
				// keeps its bitmap size on screen.
				directionRotater.postScale(1.0f / mMatrixValues[Matrix.MSCALE_X], 1.0f / mMatrixValues[Matrix.MSCALE_Y]);
				directionRotater.postTranslate(loc.x, loc.y); 
				canvas.drawBitmap(arrowIcon, directionRotater, mPaint);
			}
		}
	}

	public void removeOverlay(OverlayItem overlay) {
        mapOverlays.remove(overlay);
        populate(); 
	}

	public void clear() {
        mapOverlays.clear();
        populate(); 
	}

	@Override
    protected boolean onTap(int index) {
		// Every listener is asked, even after one returns true; if any did, the tap counts as
		// handled and no dialog opens.
		boolean fResult = true;		
        OverlayItem item = mapOverlays.get(index);
        
        if (listeners.size() > 0) {
        	boolean fDone = false;
	        for (MapOverlayListener listener : listeners) 
	        	if (listener.onPOISelected(item.getTitle()))
	        		fDone = true;
	
	        if (fDone) return fResult;
        }
        
        // Without a context no dialog can be built, so the tap is reported as not handled.
        if (context == null) return false;
        
        // shownPlace lets only one details dialog be open; it is reset by the Dismiss button and
        // when the dialog is cancelled (back key, a touch outside).
        if (!shownPlace) {
			shownPlace = true;
	        AlertDialog.Builder dialog = new AlertDialog.Builder(context); 
	        dialog.setTitle(item.getTitle()); 
	        dialog.setMessage(item.getSnippet());
	        dialog.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shownPlace = false;
					dialog.dismiss();
				}
			});
	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					shownPlace = false;
				}
			});
	        dialog.show(); 
	        // Returns false after opening the dialog, and true when one is already open and this
	        // tap is ignored.
	        fResult = false;
        }
        return fResult;
	}

	@Override
	public boolean addSharedLocation(TrackingPoint shareLoc, String userId, boolean pathMode) {
		return LocationSharingOverlayHelper.addSharedLocation(shareLoc, userId, pathMode);
	}

	@Override
	public boolean addLocation(TrackingPoint newLoc) {
		// last is static, so it is shared by every instance; a recorded fix becomes last.
		boolean added = PathOverlayHelper.addLocation(newLoc, last);
		// A rejected point leaves last unchanged, so the next point is checked against the same
		// previous point.
		if (added) last = newLoc;
		return added;
	}

	@Override
	public Paint getPathPaint() {
		return pathPaint;
	}

	@Override
	public void setPathPaint(Paint pathPaint) {
		// Replaces the paint object used by drawPaths.
		this.pathPaint = pathPaint;
	}

	@Override
	public boolean isShown() {
		return shown;
	}

	@Override
	public void setShown(boolean shown) {
		this.shown = shown;
	}
	
	@Override
	public void loadFromFile(String guideID, boolean forced) {
		PathOverlayHelper.loadFromFile(guideID, forced);
		// last becomes the end of the loaded track, so the next addLocation passes it to
		// PathOverlayHelper as the previous point.
		if (locations != null && locations.size() > 0) last = locations.lastElement();
	}	
	
	@Override
	public void saveToFile(String guideID) {
		PathOverlayHelper.saveToFile(guideID);
	}

	public String getUnits() {
		return units;
	}

	@Override	
	public void setUnits(String units) {
		this.units = units;
	}

}
