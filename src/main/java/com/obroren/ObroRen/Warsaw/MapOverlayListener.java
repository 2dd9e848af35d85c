package com.obroren.ObroRen.Warsaw;

public interface MapOverlayListener
{
	/** Called when a POI overlay is selected */
	public boolean onPOISelected(String name);
}
