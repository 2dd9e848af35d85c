// Stand-in for mapsforge 0.3 GeoPoint (the map library is not served): a point in microdegrees.
package org.mapsforge.core;

public class GeoPoint {
	public final int latitudeE6;
	public final int longitudeE6;

	public GeoPoint(double latitude, double longitude) {
		this((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public double getLatitude() {
		return latitudeE6 / 1E6;
	}

	public double getLongitude() {
		return longitudeE6 / 1E6;
	}
}
