/*
 * Contract for overlays that take shared locations per user, with six fixed marker text colours.
 */
package com.obroren.ObroRen.Warsaw;

public interface LocationSharingOverlay {
    public final static int[] textColors = new int[]{0xffff0113, 0xff3dff01, 0xff01aeff, 0xff9a0065, 0xff5e5126, 0xffa44a0e};

    public boolean addSharedLocation(TrackingPoint shareLoc, String userId, boolean replaceCurrentLoc);
}
