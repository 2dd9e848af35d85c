// Stand-in for mapsforge 0.3 Projection (the map library is not served): plain Web-Mercator around the
// MapView's centre, 256 * 2^zoom pixels for the whole world.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		double size = worldSize(mapView.getMapPosition().getZoomLevel());
		GeoPoint center = mapView.getMapPosition().getMapCenter();
		out.x = (int) Math.round(pixelX(in.getLongitude(), size) - pixelX(center.getLongitude(), size) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(pixelY(in.getLatitude(), size) - pixelY(center.getLatitude(), size) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize(mapView.getMapPosition().getZoomLevel());
		GeoPoint center = mapView.getMapPosition().getMapCenter();
		double px = pixelX(center.getLongitude(), size) + x - mapView.getWidth() / 2.0;
		double py = pixelY(center.getLatitude(), size) + y - mapView.getHeight() / 2.0;
		double longitude = px / size * 360 - 180;
		double latitude = 90 - 360 * Math.atan(Math.exp((py / size - 0.5) * 2 * Math.PI)) / Math.PI;
		return new GeoPoint(latitude, longitude);
	}

	static double worldSize(byte zoomLevel) {
		return 256.0 * (1L << zoomLevel);
	}

	static double pixelX(double longitude, double size) {
		return (longitude + 180) / 360 * size;
	}

	static double pixelY(double latitude, double size) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
	}
}
