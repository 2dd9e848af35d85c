/*
 * Contract for an overlay that draws a trip path with a paint and can be shown or hidden;
 * locations is one static vector shared by every implementer.
 */
package com.obroren.ObroRen.Warsaw;

import android.graphics.Paint;

import java.util.Vector;

public interface TripPathOverlay {

    public static Vector<TrackingPoint> locations = new Vector<TrackingPoint>();

    /* Paint used to draw the path */
    public Paint getPathPaint();

    public void setPathPaint(Paint pathPaint);

    public boolean isShown();

    public void setShown(boolean isShown);
}
