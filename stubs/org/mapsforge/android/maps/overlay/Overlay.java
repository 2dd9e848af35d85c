// Stand-in for mapsforge 0.3 Overlay (the map library is not served): a layer its MapView draws on top
// of the map.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

public abstract class Overlay {
	private MapView mapView;

	protected Overlay() {
	}

	protected abstract void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection,
			byte drawZoomLevel);

	public final void requestRedraw() {
		if (mapView != null) mapView.postInvalidate();
	}

	public final void setupOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public final void draw(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
	}

	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		return false;
	}
}
