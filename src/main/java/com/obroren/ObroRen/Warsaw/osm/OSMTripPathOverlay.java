/*
 * Map overlay for a TripPlan's POI paths, holding the trip given at construction plus a path paint
 * and a shown flag exposed through TripPathOverlay. On each draw it fetches the trip's paths and,
 * for a reversed trip, puts them in reverse order before iterating over them.
 */
package com.obroren.ObroRen.Warsaw.osm;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.obroren.ObroRen.Warsaw.POIPath;
import com.obroren.ObroRen.Warsaw.TripPathOverlay;
import com.obroren.ObroRen.Warsaw.TripPlan;

import java.util.Collections;
import java.util.Vector;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;

public class OSMTripPathOverlay extends Overlay implements TripPathOverlay {

    private TripPlan trip = null;
    private Paint pathPaint = new Paint();
    private boolean shown = true;

    public OSMTripPathOverlay(TripPlan t) {
        trip = t;
    }

    @Override
    public Paint getPathPaint() {
        return pathPaint;
    }

    @Override
    public void setPathPaint(Paint pathPaint) {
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
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection,
            byte drawZoomLevel) {
        Vector<POIPath> paths = trip.getTripPOIsPaths();
        // Collections.reverse reorders the given vector in place rather than returning a new one.
        if (trip.isReversedDirection())
            Collections.reverse(paths);

        for (int i = 0; i < paths.size(); i++) {
        }


    }
}
