/*
 * Feeds a pager with one places page per category. The category array fixes the page count, and
 * the category name at a position is both that page's title and the argument its fragment is built
 * from.
 */
package com.obroren.ObroRen.Warsaw;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

// Adapter providing one PlacesPivotFragment per places category.
public class PlacesPivotFragmentAdapter extends FragmentPagerAdapter {
	/**
	 * The array order is the page order. A position indexes the array directly, so a position past
	 * its end throws.
	 */
	private static final String[] CATEGORIES = { Restaurant.CATEGORY_NAME, Bar.CATEGORY_NAME,
		Hotel.CATEGORY_NAME, CityEvent.CATEGORY_NAME };

	public PlacesPivotFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return PlacesPivotFragment.newInstance(CATEGORIES[position]);
	}

	@Override
	public int getCount() {
		return CATEGORIES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return CATEGORIES[position];
	}
}
