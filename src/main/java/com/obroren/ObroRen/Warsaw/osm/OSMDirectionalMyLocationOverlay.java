/*
 * Shows the device's own position from the fixes it receives as a LocationListener: a person icon
 * when a fix has no bearing, otherwise an accuracy circle with an arrow turned to the bearing.
 * enableMyLocation registers this object with the best enabled provider and disableMyLocation
 * unregisters it. In between, onLocationChanged keeps only the latest fix, and each redraw renders
 * it. The drawing matches drawLocation in OSMCustomItemizedOverlay, except that the caller
 * supplies the arrow bitmap.
 */
package com.obroren.ObroRen.Warsaw.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obroren.ObroRen.Warsaw.LocationSharingOverlayHelper;
import com.obroren.ObroRen.Warsaw.R;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class OSMDirectionalMyLocationOverlay extends Overlay implements LocationListener {
	private static final int  DEFAULT_ACCURACY_COLOR = 0xff6666ff;

	private final Matrix directionRotater = new Matrix();
	private Bitmap arrowIcon;
	private float arrow_center_x;
	private float arrow_center_y;

	private final float[] mMatrixValues = new float[9];
	private final Matrix mMatrix = new Matrix();
	protected final Paint mPaint = new Paint();

	Paint accuracyPaint = new Paint();
	float[] result = new float[1];
	Point left = new Point();
	Point center = new Point();
	
	private Context context = null;
	private Location lastFix = null;
	
	/**
	 * image becomes the arrow, and its center is the rotation pivot, for example 40 / 2 - 0.5 =
	 * 19.5 with integer division.
	 */
	public OSMDirectionalMyLocationOverlay(Context cont, Bitmap image) {
		LocationSharingOverlayHelper.initPersonsBitmaps(cont);
		context = cont;
		arrowIcon = image;

		arrow_center_x = arrowIcon.getWidth() / 2 - 0.5f;
		arrow_center_y = arrowIcon.getHeight() / 2 - 0.5f;
		accuracyPaint.setAntiAlias(true);
		accuracyPaint.setStrokeWidth(2);
	}

	/**
	 * Default Criteria with enabledOnly true picks the best enabled provider, and min time 0 with
	 * min distance 0 asks for every update. It returns false and registers nothing when no
	 * provider is found.
	 */
	public boolean enableMyLocation() {
		boolean fResult = false;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String lmProvider = lm.getBestProvider(new Criteria(), true);

		if (lmProvider != null && !lmProvider.equals("")) 
		{				
			lm.requestLocationUpdates(lmProvider, 0, 0, this);	
			fResult = true;
		}
		return fResult;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {


		
		// Nothing is drawn before the first fix arrives.
		if (lastFix != null) {
			if (!lastFix.hasBearing()) {
				Point fixPoint = new Point();
				GeoPoint fixGeo = new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude());
				projection.toPixels(fixGeo, fixPoint);
				// In this branch the person bitmap is decoded from resources on every draw.
				Bitmap person = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.person);
				canvas.drawBitmap(person, 
            			 fixPoint.x - LocationSharingOverlayHelper.offsetX, 
            			 fixPoint.y - LocationSharingOverlayHelper.offsetY, 
            			 null); 
			} else {
				final float accuracy = lastFix.getAccuracy();
				final double latitude = lastFix.getLatitude();
				final double longitude = lastFix.getLongitude();
				GeoPoint myLocation = new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude());
				
				// result[0] is the meters per degree of longitude here, which turns the accuracy
				// into a longitude offset whose pixel gap to the center is the circle radius.
				Location.distanceBetween(latitude, longitude, latitude, longitude + 1.0d, result);
				final float longitudeLineDistance = result[0];

				GeoPoint leftGeo = new GeoPoint((int) (latitude * 1E6),
						(int) ((longitude - accuracy / longitudeLineDistance) * 1E6));

				projection.toPixels(leftGeo, left);
				projection.toPixels(myLocation, center);

				final int radius = center.x - left.x;
				accuracyPaint.setColor(DEFAULT_ACCURACY_COLOR);
				accuracyPaint.setStyle(Style.STROKE);
				canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
				final int fillColor = (DEFAULT_ACCURACY_COLOR & 0x00ffffff) | (0x18 << 24);
				accuracyPaint.setColor(fillColor);
				accuracyPaint.setStyle(Style.FILL);
				canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
				
				final float bearing = lastFix.getBearing();
			
				Point loc = new Point();
				projection.toPixels(myLocation, loc);
				
				canvas.getMatrix(mMatrix);
				mMatrix.getValues(mMatrixValues);
			
				directionRotater.setRotate(bearing, arrow_center_x, arrow_center_y);
				directionRotater.postTranslate(-arrow_center_x, -arrow_center_y);
				// The inverse canvas scale keeps the arrow at its bitmap size however the canvas
				// is scaled.
				directionRotater.postScale(1.0f / mMatrixValues[Matrix.MSCALE_X], 1.0f / mMatrixValues[Matrix.MSCALE_Y]);
				directionRotater.postTranslate(loc.x, loc.y); 
				canvas.drawBitmap(arrowIcon, directionRotater, mPaint);
			}
		}

		
	}

	/**
	 * lastFix is not cleared, so the last marker stays drawn after updates stop.
	 */
	public void disableMyLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
	}  
	
	/**
	 * Provider state changes are ignored, and the marker just shows the last fix received.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
