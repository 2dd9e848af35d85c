// Stand-in for mapsforge 0.3 MapPosition (the map library is not served): centre and zoom of a MapView.
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapPosition {
	private final GeoPoint mapCenter;
	private final byte zoomLevel;

	MapPosition(GeoPoint mapCenter, byte zoomLevel) {
		this.mapCenter = mapCenter;
		this.zoomLevel = zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return mapCenter;
	}

	public byte getZoomLevel() {
		return zoomLevel;
	}
}
