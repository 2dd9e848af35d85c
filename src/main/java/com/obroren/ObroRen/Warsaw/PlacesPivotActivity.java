/*
 * Shows PlacesPivotFragment pages in a ViewPager with an underline indicator. Page margins are set
 * so neighbouring pages show beside the current one, depending on tablet, small or normal screens
 * and orientation. Live fragments register themselves in a static set through addPlaceFragment and
 * removePlaceFragment, and the sort menu items apply to every registered fragment. The ad is
 * either removed from the layout or created and tied to pause, resume and destroy.
 */
package com.obroren.ObroRen.Warsaw;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.HashSet;
import java.util.Set;

public class PlacesPivotActivity extends FragmentActivity {
	PlacesPivotFragmentAdapter mAdapter;
	ViewPager mPager;
	/**
	 * Static, so it is shared across instances; it is cleared in onCreate and onDestroy so
	 * fragments of a finished activity are not sorted.
	 */
	private static Set<PlacesPivotFragment> placesFragments = new HashSet<PlacesPivotFragment>();

	PageIndicator mIndicator;
	private AdView adBottom = null;
	private int width;
	private int height;	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			Helpers.setupActionBar(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		
		setContentView(R.layout.places_pivot_activity);
		AnimTile.setTilesCount(40);
		
		placesFragments.clear();

		mAdapter = new PlacesPivotFragmentAdapter(getSupportFragmentManager());

		Display display = getWindowManager().getDefaultDisplay();
		
		Point size = new Point();
		try
		{
		   // Display.getSize is missing on older platforms and throws NoSuchMethodError there, so
		   // the older getWidth and getHeight are used instead.
		   display.getSize(size);
		   width = size.x;
		   height = size.y;
		}
		catch (java.lang.NoSuchMethodError ex) // Older device
		{
		   width = display.getWidth();
		   height = display.getHeight();
		}		
		int widthdp = (int) Helpers.convertPixelsToDp(width, this);		

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

	    boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;		
		if (getResources().getBoolean(R.bool.isTablet)){
			  mPager.setPageMargin(10);
			  mPager.setOffscreenPageLimit(2);			
		}
		else if (getResources().getBoolean(R.bool.isSmall)){
				  // On small screens the margin is negative, so pages overlap. For example, a
				  // portrait 320 dp screen gives 320 − 280 − 10 = 30, a margin of −30 dp in
				  // pixels.
				  mPager.setPageMargin(-(int)Helpers.convertDpToPixel(widthdp - (isLandscape ? 420 : 280) - (isLandscape ? 0+30 : 0 +10), this));
				  mPager.setOffscreenPageLimit(2);								
		}
		else{ // isNormal
			  // On normal screens a portrait 360 dp screen gives 360 − 280 − 50 = 30, so the
			  // margin is again −30 dp.
			  mPager.setPageMargin(-(int)Helpers.convertDpToPixel(widthdp - (isLandscape ? 420 : 280) -50, this));
			  mPager.setOffscreenPageLimit(2);					  
		}		
		
		//Bind the indicator to the pager
		mIndicator = (UnderlinePageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);			

				
		if (MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(this)){
			View adView = findViewById(R.id.ad_places_pivot);
			if (adView != null) {
				adView.setVisibility(View.GONE);			
				ViewParent parent = adView.getParent();
			    if (parent instanceof LinearLayout) 
			    {
			        ((LinearLayout)parent).removeView(adView);
			    } 			
			}
		}
		else{
			// adBottom stays null when ads are off, and the lifecycle methods below skip it then.
			adBottom = Helpers.InitAds(this, R.id.ad_places_pivot);
		}		

		super.onCreate(savedInstanceState);
	}
	
    @Override
    protected void onDestroy() {
        // The ad is destroyed, paused and resumed together with the activity.
        if (adBottom != null) {
        	adBottom.destroy();
        }
		placesFragments.clear();
        super.onDestroy();
    }
	
    @Override
    protected void onPause() {
        if (adBottom != null) {
        	adBottom.pause();
        }
        super.onPause();
    }	

    
    @Override
    protected void onResume() {
        if (adBottom != null) {
        	adBottom.resume();
        }
        super.onResume();
    }     


	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// These items reuse the ids matched in onOptionsItemSelected.
		menu.add(0, R.id.places_sort_by_price, 0, "Sort by price").setIcon(
				android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(0, R.id.places_sort_by_distance, 0, "Sort by distance")
				.setIcon(android.R.drawable.ic_menu_sort_by_size);
		Helpers.prepareMenu(this, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// -1 marks any other item, which is reported as handled without doing anything.
		int sortType = -1;
		switch (item.getItemId()) {
		case R.id.places_sort_by_price:
			sortType = PlacesFragment.SORT_BY_PRICE;
			break;
		case R.id.places_sort_by_distance:
			sortType = PlacesFragment.SORT_BY_DISTANCE;
			break;
		}
		if (sortType != -1) {
			for (PlacesPivotFragment placesFragment : placesFragments) {
				placesFragment.setSortType(sortType);
			}
		}
		return true;
	}

	/**
	 * Fragments call this and removePlaceFragment themselves; being a HashSet, a fragment added
	 * twice is held once.
	 */
	public static void addPlaceFragment(PlacesPivotFragment placesFragment) {
		placesFragments.add(placesFragment);
	}

	public static void removePlaceFragment(PlacesPivotFragment placesFragment) {
		placesFragments.remove(placesFragment);
	}	
}
