package com.obroren.ObroRen.Warsaw;

import android.location.Location;

public interface LocationSharingSMSListener {
    /**
     * Callbacks for location-sharing SMS traffic and contact picking.
     */
    public void OnLocationSMSReceived(String from, boolean prevLocOnly, Location loc);

    public void OnLocationSharingSMSReceived(String sessionId, String from, boolean prevLocOnly);

    /** Callback executed when the user has picked a contact */
    public void OnContactSelected(String number, String contact);
}
