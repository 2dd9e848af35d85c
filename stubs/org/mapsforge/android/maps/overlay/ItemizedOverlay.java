// Stand-in for mapsforge 0.3 ItemizedOverlay (the map library is not served): draws each item's marker
// at its point and passes a tap on a marker to onTap(index).
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private int numberOfItems;
	private final Point itemPosition = new Point();
	private final Rect markerBounds = new Rect();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int index);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	protected final void populate() {
		numberOfItems = size();
		requestRedraw();
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		for (int i = 0; i < numberOfItems; i++) {
			Item item = createItem(i);
			Drawable marker = markerOf(item);
			Rect oldBounds = marker.copyBounds();
			placeMarker(marker, item, projection);
			marker.setBounds(markerBounds);
			marker.draw(canvas);
			marker.setBounds(oldBounds);
		}
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(geoPoint, null);
		for (int i = numberOfItems - 1; i >= 0; i--) {
			Item item = createItem(i);
			placeMarker(markerOf(item), item, mapView.getProjection());
			if (markerBounds.contains(tap.x, tap.y)) return onTap(i);
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker();
		return marker != null ? marker : defaultMarker;
	}

	// The marker's own bounds around the point, or bound-center-bottom when it has none.
	private void placeMarker(Drawable marker, Item item, Projection projection) {
		marker.copyBounds(markerBounds);
		if (markerBounds.isEmpty()) {
			int width = marker.getIntrinsicWidth(), height = marker.getIntrinsicHeight();
			markerBounds.set(-width / 2, -height, width - width / 2, 0);
		}
		projection.toPixels(item.getPoint(), itemPosition);
		markerBounds.offset(itemPosition.x, itemPosition.y);
	}
}
