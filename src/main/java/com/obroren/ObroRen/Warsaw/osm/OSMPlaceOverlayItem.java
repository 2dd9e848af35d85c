/*
 * Map marker for a Place. The mapsforge item gets the place's name plus price category as title
 * and its description as snippet, both passed through Helpers.getDisplayText. initDrawables picks
 * and scales a category icon by active state, setupDrawable sets its level and anchor, and
 * getMarker returns it.
 */
package com.obroren.ObroRen.Warsaw.osm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.Gravity;

import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.Place;
import com.obroren.ObroRen.Warsaw.R;

import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class OSMPlaceOverlayItem extends OverlayItem  {
    private Place place = null;
    private Context context = null;
    private Drawable icon = null;

    public OSMPlaceOverlayItem(GeoPoint geoPoint, Context context, Place p, boolean isActive) {
        super(geoPoint, Helpers.getDisplayText(p.getName() + " " + p.getPriceCategoryString()),
              Helpers.getDisplayText(p.getDescription()));
        place = p;
        this.context = context;

        initDrawables(isActive);
    }

    private void initDrawables(boolean isActive) {
        // Exact, case-sensitive matches. setupDrawable uses icon straight after, so the place
        // needs one of these three categories.
        if (place.getCategory().equals("Bar")) {
            // Both scale arguments give 0.25 when active and 0.48 otherwise, so active markers
            // keep about 75% of their size and inactive ones about 52%.
            icon = new ScaleDrawable(context.getResources().getDrawable(R.drawable.ico_bar), Gravity.CENTER,
                    isActive? 0.25f : 0.48f, !isActive? 0.48f : 0.25f);
        } else if (place.getCategory().equals("Restaurant")) {
            icon = new ScaleDrawable(context.getResources().getDrawable(R.drawable.ico_restaurant), Gravity.CENTER,
                    isActive? 0.25f : 0.48f, !isActive? 0.48f : 0.25f);
        } else if (place.getCategory().equals("Hotel")) {
            icon = new ScaleDrawable(context.getResources().getDrawable(R.drawable.ico_hotel), Gravity.CENTER,
                    isActive? 0.25f : 0.48f, !isActive? 0.48f : 0.25f);
        }

        setupDrawable(icon);
    }

    private void setupDrawable(Drawable icon) {
        // A ScaleDrawable at level 0 draws nothing. At level 1 nearly the full scale fraction is
        // removed.
        icon.setLevel(1);
        // Anchors the marker's bottom centre on the geo point.
        icon.setBounds(-icon.getIntrinsicWidth()/2, // center horizontally
                       -icon.getIntrinsicHeight(), // align to the bottom
                               icon.getIntrinsicWidth()/2,
                        0);
    }

    public String getPlaceId() {
        return place.getId();
    }

    @Override
    public Drawable getMarker() {
        return icon;
    }



}
