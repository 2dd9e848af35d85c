// Stand-in for mapsforge 0.3 MapView (the map library is not served): keeps centre, zoom and overlays,
// draws the overlays on a plain background (no map tiles) and hands taps to them.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class MapView extends View {
	private static final int BACKGROUND_COLOR = 0xfff2efe9;
	private static final int MAX_ZOOM_LEVEL = 22;

	private final MapController mapController = new MapController(this);
	private final MapZoomControls mapZoomControls = new MapZoomControls();
	private final Projection projection = new Projection(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>() {
		@Override
		public boolean add(Overlay overlay) {
			overlay.setupOverlay(MapView.this);
			postInvalidate();
			return super.add(overlay);
		}
	};
	private GeoPoint mapCenter = new GeoPoint(0, 0);
	private byte zoomLevel = 0;
	private File mapFile;
	private boolean builtInZoomControls;
	private float downX, downY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The file is only stored and never read, so changing it does not alter what is drawn, unlike
	 * mapsforge, which renders the map from it.
	 */
	public void setMapFile(File mapFile) {
		this.mapFile = mapFile;
	}

	/**
	 * The flag is only stored, so no zoom controls ever appear.
	 */
	public void setBuiltInZoomControls(boolean builtInZoomControls) {
		this.builtInZoomControls = builtInZoomControls;
	}

	public MapZoomControls getMapZoomControls() {
		return mapZoomControls;
	}

	public MapController getController() {
		return mapController;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public synchronized MapPosition getMapPosition() {
		return new MapPosition(mapCenter, zoomLevel);
	}

	public void setCenter(GeoPoint geoPoint) {
		synchronized (this) {
			mapCenter = geoPoint;
		}
		postInvalidate();
	}

	void setZoomLevel(int zoom) {
		synchronized (this) {
			zoomLevel = (byte) Math.max(0, Math.min(MAX_ZOOM_LEVEL, zoom));
		}
		postInvalidate();
	}

	// Nothing runs in the background, so pausing, resuming and destroying have nothing to do.
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		MapPosition position = getMapPosition();
		double size = Projection.worldSize(position.getZoomLevel());
		Point drawPosition = new Point(
				(int) Math.round(Projection.pixelX(position.getMapCenter().getLongitude(), size) - getWidth() / 2.0),
				(int) Math.round(Projection.pixelY(position.getMapCenter().getLatitude(), size) - getHeight() / 2.0));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, drawPosition, projection, position.getZoomLevel());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		// Only a tap that stays within the touch slop is handled, and it goes to the overlays from
		// last added to first until one returns true. Drags never move the map, unlike mapsforge,
		// which pans on drag.
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint tapPoint = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapPoint, this)) break;
				}
			}
			break;
		}
		return true;
	}
}
