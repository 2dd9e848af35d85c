package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

// Adapter providing one LandmarksPivotFragment per neighborhood.
public class LandmarksPivotFragmentAdapter extends FragmentPagerAdapter {
	// The list of neighborhoods to display.
	private List<Neighborhood> neighborhoods = null;
	
	// The Android fragment manager.
	private FragmentManager manager = null;
	
	public LandmarksPivotFragmentAdapter(Context context, FragmentManager fm) {
		super(fm);
	
		// Get the content for the app and find the neighborhoods.
		this.neighborhoods = TravellerAudioGuideActivity.getContent(context).getNeighborhoods();
		this.manager = fm;
	}

	/**
	 * Returns null when there are no neighborhoods; the modulo wraps positions that are past the
	 * end.
	 */
	@Override
	public Fragment getItem(int position) {
		// wrap the position around the neighborhood list.
		if(this.neighborhoods.size() == 0)
			return null;
		
		return LandmarksPivotFragment.newInstance( this.neighborhoods.get(position % this.neighborhoods.size()));
	}

	@Override
	public int getCount() {
		// The neighborhood list is read once in the constructor, so later changes are not
		// reflected in this count.
		return this.neighborhoods.size();
	}

	public void destroy() {
	}
}
