// Stand-in for mapsforge 0.3 MapController (the map library is not served): moves and zooms its MapView.
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint geoPoint) {
		mapView.setCenter(geoPoint);
	}

	public void setZoom(int zoomLevel) {
		mapView.setZoomLevel(zoomLevel);
	}
}
