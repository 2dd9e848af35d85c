/*
 * Callbacks through which tracking reports timeouts, disabled GPS, stopped tracking, new locations
 * and hot points reached to listeners.
 */
package com.obroren.ObroRen.Warsaw;

import android.location.Location;

/**
 * Interface used to communication with listeners 
 *
 */
public interface TrackingListener
{
  public void onTimeout();
  
  public void onGPSDisabled();
  
  public void onTrackingStop();
  
  public void onLocationChanged(Location location);
  
  public void onHotPointHit(Location location, Point hotpoint);
  
  public Class getListenerClass();
}
