/*
 * Draws a recorded track, the device's own position and other users' shared positions on a
 * mapsforge map. Recorded points sit in a shared locations list filled through addLocation and
 * loadFromFile, with the static last point kept in step. onLocationChanged only stores the newest
 * fix for the position marker. Each drawOverlayBitmap call, under the list's lock, projects
 * sampled consecutive points to pixels and batches them into the static path array. It starts a
 * new colour run at each time gap, prints the summed distance, then draws the own position and
 * every shared user's marker.
 */
package com.obroren.ObroRen.Warsaw.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.LocationSharingOverlay;
import com.obroren.ObroRen.Warsaw.LocationSharingOverlayHelper;
import com.obroren.ObroRen.Warsaw.PathOverlay;
import com.obroren.ObroRen.Warsaw.PathOverlayHelper;
import com.obroren.ObroRen.Warsaw.R;
import com.obroren.ObroRen.Warsaw.SharedLocation;
import com.obroren.ObroRen.Warsaw.TrackingPoint;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class OSMPathOverlay extends Overlay implements PathOverlay, LocationSharingOverlay {
    private boolean activePath = true;
    private boolean activeMyLocation = true;
    private boolean activeLocationSharing = true;

    /**
     * Shared by all instances, set by each recorded fix and on load, so the last tracked point
     * survives a new overlay being created.
     */
    private static TrackingPoint last = new TrackingPoint(new Location("test"));

    private Bitmap person = null;
    private static final int DEFAULT_ACCURACY_COLOR = 0xFF6666FF;
    /**
     * Reused by drawLocation on each draw: mMatrix receives the canvas matrix and mMatrixValues
     * its nine entries, whose scale terms directionRotater then divides out.
     */
    private final Matrix directionRotater = new Matrix();
    private final float[] mMatrixValues = new float[9];
    private final Matrix mMatrix = new Matrix();
    protected final Paint mPaint = new Paint();
    Paint accuracyPaint = new Paint();
    /**
     * result receives the Location.distanceBetween output, and left and center hold the projected
     * pixels used to size the accuracy circle.
     */
    float[] result = new float[1];
    Point left = new Point();
    Point center = new Point();

    private Location lastFix = null;
    private boolean shown = true;
    /**
     * Holds x1, y1, x2, y2 per segment for canvas.drawLines. 6004 floats fit the at most 1500
     * segments the step choice allows (1500 × 4 = 6000). Being static, every instance writes into
     * the same buffer.
     */
    private static float[] path = new float[6004];
    private Paint pathPaint = new Paint();
    /**
     * Overwritten at the start of every draw before it is read, so the initial 8 never takes
     * effect.
     */
    private int step = 8;
    /**
     * Replaced on every draw that has more than one point and is shown; it is the sum over the
     * segments actually drawn.
     */
    public double totalDistance = 0;

    /**
     * Passed unchanged to Helpers.formatDistance for the distance label.
     */
    private String units = "0";

    private Bitmap arrowIcon;
    private float arrow_center_x, arrow_center_y;


    public OSMPathOverlay(Context context) {
        LocationSharingOverlayHelper.initPersonsBitmaps(context);
        person = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);
        arrowIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.direction_arrow);
        // Integer division happens first: a 32 px wide arrow gives 16 - 0.5 = 15.5.
        arrow_center_x = arrowIcon.getWidth() / 2 - 0.5f;
        arrow_center_y = arrowIcon.getHeight() / 2 - 0.5f;

        accuracyPaint.setAntiAlias(true);
        accuracyPaint.setStrokeWidth(2.0f);
    }

    public void onLocationChanged(Location location) {
        // Only drives the position marker in drawLocation; it does not add a point to the track.
        lastFix = location;
    }
    @Override
    public boolean addLocation(TrackingPoint newLoc) {
        // A recorded fix becomes last.
        boolean added = PathOverlayHelper.addLocation(newLoc, last);
        // last advances only when the helper accepts newLoc, so after a rejected fix the next call
        // again passes the last accepted point.
        if (added) last = newLoc;
        return added;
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
    public void loadFromFile(String guideID, boolean forced) {
        PathOverlayHelper.loadFromFile(guideID, forced);

        // After a load, last becomes the loaded tail, so the next addLocation is checked against
        // the end of the loaded track.
        if (locations != null && locations.size() > 0) {
            last = locations.lastElement();
        }
    }

    @Override
    public void saveToFile(String guideID) {
        PathOverlayHelper.saveToFile(guideID);
    }

    @Override
    protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection proj, byte drawZoomLevel) {
        // Holds the list's lock for the whole walk, so writers synchronizing on the same list
        // cannot change its size between the size() checks and get() calls.
        synchronized (locations) {
            try {
                int pathCnt = 0;
                double tDistance = 0;
                int currColor = 0;
                // skip points so that at most about 1500 segments are drawn
                step = (int) Math.max( Math.ceil( locations.size() / 1500.0 ) , 1);
                pathPaint.setColor(lineColors[currColor]);
                if (locations.size() > 1 && shown) {
                    Point pti = new Point();
                    Point ptiplus = new Point();

                    // With 4500 points step is 3 and i runs 3, 6, …, 4497, giving at most 1499
                    // segments. Points between samples are skipped, and so are trailing points
                    // beyond the last multiple of step.
                    for (int i = step; i < locations.size(); i += step) {
                        TrackingPoint prevLoc = locations.get(i-step);
                        TrackingPoint currLoc = locations.get(i);
                        // check time between frames, if needed change line color

                        if (prevLoc.getTime() + NEW_PATH_TIMEOUT < currLoc.getTime()) {
                            // Flushes the run gathered so far in the old colour, then switches to
                            // the next colour, wrapping by the modulo. The gap segment itself is
                            // neither drawn nor added to the distance.
                            canvas.drawLines(path, 0, pathCnt, pathPaint);
                            pathCnt = 0;
                            currColor++;
                            currColor %= lineColors.length;
                            pathPaint.setColor(lineColors[currColor]);
                            continue;
                        }

                        float dist = prevLoc.getLocation().distanceTo(currLoc.getLocation());

                        //filter what is not necessary
                        if (dist > MAX_DISTANCE) {
                            // Jumps longer than MAX_DISTANCE are left out of both drawing and
                            // distance but, unlike a time gap, keep the current colour run.
                            continue;
                        }

                        GeoPoint point1 = new GeoPoint(prevLoc.getLocation().getLatitude(),
                                prevLoc.getLocation().getLongitude());
                        GeoPoint point2 = new GeoPoint(currLoc.getLocation().getLatitude(),
                                currLoc.getLocation().getLongitude());

                        // compute total distance
                        tDistance += prevLoc.getLocation().distanceTo(currLoc.getLocation());

                        proj.toPixels(point1, pti);
                        proj.toPixels(point2, ptiplus);

                        try {
                            path[pathCnt] = pti.x;
                            path[pathCnt + 1] = pti.y;
                            path[pathCnt + 2] = ptiplus.x;
                            path[pathCnt + 3] = ptiplus.y;
                            pathCnt += 4;
                        } catch (Exception exx) {
                            exx.printStackTrace();
                        }

                    }
                    // Draws the last run; a run with no segment is skipped.
                    if (pathCnt >= 4) {
                        canvas.drawLines(path, 0, pathCnt, pathPaint);
                    }

                    // The sum follows the sampled points, so with step 3 it measures point 0→3→6
                    // rather than every recorded hop.
                    this.totalDistance = tDistance;

                    Paint p = new Paint();
                    p.setColor(Color.BLACK);
                    p.setTextSize(32);
                    // Drawn at the top left (x 10, baseline 30) whenever the track is drawn, even
                    // if every segment was filtered out.
                    String txt = "Total distance: " + Helpers.formatDistance(tDistance, units);
                    canvas.drawText(txt, 10, 30, p);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs outside the lock and after the exception handler, so both marker layers still
        // appear when path drawing fails.
        drawLocation(canvas, proj);
        drawLocationSharing(canvas, proj);
    }

    private void drawLocationSharing(Canvas canvas, Projection proj) {
        int i = 0;
        int j = 0;
        Point pti = new Point();

        Paint p = new Paint();
        p.setTextSize(32);

        // i picks the bitmap and text colour and cycles; j only grows and stacks the user-id
        // labels.
        for (SharedLocation sl : LocationSharingOverlayHelper.getUserLocations().values()) {
            if (sl.getLocations().size() == 0) continue;

            // Takes the element at index 0 of each user's list as the point to show; users with
            // empty lists are skipped above.
            TrackingPoint lastLoc = sl.getLocations().get(0);
            Location l = lastLoc.getLocation();

            GeoPoint point1 = new GeoPoint(l.getLatitude(), l.getLongitude());
            proj.toPixels(point1, pti);

            // Shifts the bitmap by the helper's offsets so that its anchor, not its top-left
            // corner, sits on the projected point.
            canvas.drawBitmap(LocationSharingOverlayHelper.personBitmaps[i],
                              pti.x - LocationSharingOverlayHelper.offsetX,
                              pti.y - LocationSharingOverlayHelper.offsetY,
                              null
            );

            // textColors is indexed with the same i as personBitmaps, so it needs at least as many
            // entries.
            p.setColor(textColors[i]);
            // Right-aligned 10 px from the right edge; each further user goes 30 px higher from
            // the bottom.
            canvas.drawText(
                    sl.getUserId(),
                    canvas.getWidth() - p.measureText(sl.getUserId()) - 10,
                    canvas.getHeight() - 5 - j * 30,
                    p);
            j++;

            i++;
            // Wraps to the first bitmap once all are used, so colours repeat for further users.
            if (i == LocationSharingOverlayHelper.personBitmaps.length)
                i = 0;
        }

    }

    private void drawLocation(Canvas canvas, Projection proj) {
        if (lastFix == null) {
            return;
        }
        // Without a bearing only the person bitmap is drawn; with one, an accuracy circle and a
        // rotated arrow are drawn instead.
        if (!lastFix.hasBearing()) {
            Point pti = new Point();

            GeoPoint point1 = new GeoPoint(lastFix.getLatitude(),
                                           lastFix.getLongitude());
            proj.toPixels(point1, pti);

            canvas.drawBitmap(person, pti.x - LocationSharingOverlayHelper.offsetX,
                            pti.y - LocationSharingOverlayHelper.offsetY,
                            null
            );
        } else {
            float accuracy = lastFix.getAccuracy();

            double latitude = lastFix.getLatitude();
            double longitude = lastFix.getLongitude();
            GeoPoint myLocation = new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude());
            // Gets the metres in one degree of longitude at this latitude; at about 52° that is
            // roughly 68.5 km, so a 20 m accuracy becomes about 0.00029° to the west.
            Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
            float longitudeLineDistance = result[0];
            GeoPoint leftGeo = new GeoPoint(
                                            (int)(latitude*1E6), (int)((longitude - accuracy / longitudeLineDistance )*1E6));
            proj.toPixels(leftGeo, left);
            proj.toPixels(myLocation, center);
            // The pixel distance between the fix and that western point gives the circle radius at
            // the current zoom.
            int radius = center.x - left.x;

            // Draws an opaque outline first, then the same circle filled with a mostly transparent
            // version of the colour.
            accuracyPaint.setColor(DEFAULT_ACCURACY_COLOR);
            accuracyPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(center.x, center.y, radius, accuracyPaint);
            accuracyPaint.setColor(0x186666ff);
            accuracyPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(center.x, center.y, radius, accuracyPaint);

            float bearing = lastFix.getBearing();

            Point loc = new Point();
            proj.toPixels(myLocation, loc);
            canvas.getMatrix(mMatrix);
            mMatrix.getValues(mMatrixValues);
            // Order matters: rotate about the arrow centre, move that centre to the origin, undo
            // the canvas scale so the arrow keeps its screen size, then move it to the fix's
            // pixel.
            directionRotater.setRotate(bearing, arrow_center_x, arrow_center_y);
            directionRotater.postTranslate(-arrow_center_x, -arrow_center_y);
            directionRotater.postScale(1/mMatrixValues[Matrix.MSCALE_X], 1/mMatrixValues[Matrix.MSCALE_Y]);
            directionRotater.postTranslate(loc.x, loc.y);
            canvas.drawBitmap(arrowIcon, directionRotater, mPaint);
        }
    }

    public boolean isActivePath() {
        return activePath;
    }

    public void setActivePath(boolean activePath) {
        this.activePath = activePath;
    }

    public boolean isActiveMyLocation() {
        return activeMyLocation;
    }

    public void setActiveMyLocation(boolean activeMyLocation) {
        this.activeMyLocation = activeMyLocation;
    }

    public boolean isActiveLocationSharing() {
        return activeLocationSharing;
    }

    public void setActiveLocationSharing(boolean activeLocationSharing) {
        this.activeLocationSharing = activeLocationSharing;
    }

    @Override
    public boolean addSharedLocation(TrackingPoint shareLoc, String userId, boolean pathMode) {
        // Delegates to the helper and returns its result unchanged; drawLocationSharing later
        // reads what the helper stores.
        return LocationSharingOverlayHelper.addSharedLocation(shareLoc, userId, pathMode);

    }

    public String getUnits() {
        return units;
    }

    @Override
    public void setUnits(String units) {
        this.units = units;
    }
}
