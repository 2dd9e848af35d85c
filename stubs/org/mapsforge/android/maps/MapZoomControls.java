// Stand-in for mapsforge 0.3 MapZoomControls (the map library is not served): only keeps its gravity.
package org.mapsforge.android.maps;

public class MapZoomControls {
	private int zoomControlsGravity;

	public void setZoomControlsGravity(int zoomControlsGravity) {
		this.zoomControlsGravity = zoomControlsGravity;
	}
}
