/*
 * Lists one category of places (bars, restaurants or hotels), with the category taken from
 * fragment arguments or saved state under CATEGORY_TAG. updateContent rebuilds the list on every
 * resume and every sort change. It copies the category's places from the shared content, keeps
 * only the selected neighbourhood if one is set, sorts by price or distance, and sets a fresh
 * PlaceAdapter. Tapping a row opens PlaceDetails for that place.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PlacesFragment extends Fragment {
	public static final String CATEGORY_TAG = "categoryToDisplay";
	public static final int CATEGORY_BARS = 0;
	public static final int CATEGORY_RESTAURANTS = 1;
	public static final int CATEGORY_HOTELS = 2;
	public static final int SORT_BY_PRICE = 0;
	public static final int SORT_BY_DISTANCE = 1;
	/**
	 * -1 means no category, so updateContent matches no case and shows an empty list; -1 is never
	 * saved.
	 */
	private int categoryToShow = -1;
	private ListView placesList = null;
	private int sortType = SORT_BY_PRICE;
	/**
	 * Replaced on each update; the click listener reads this same list, so a row position matches
	 * the adapter built from it.
	 */
	private List<Place> places = new Vector<Place>();
	private OnTouchActionInterface actionListener = new OnTouchActionInterface() {

		@Override
		public void OnLongClick(View v, int pos) {

		}

		@Override
		public void OnClick(View v, int pos) {
			// Ignores positions outside the current list, such as -1.
			if (pos != -1 && places != null && places.size() > pos) {
				Place place = places.get(pos);
				switchPlace(place);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// We have different layouts, and in one of them this
			// fragment's containing frame doesn't exist. The fragment
			// may still be created from its saved state, but there is
			// no reason to try to create its view hierarchy because it
			// won't be displayed. Note this is not needed -- we could
			// just run the code below, where we would create and return
			// the view hierarchy; it would just never be used.
			return null;
		}

		// Saved state overrides the category from arguments; a missing key keeps the current
		// value.
		if (savedInstanceState != null) {
			categoryToShow = savedInstanceState.getInt(CATEGORY_TAG,
					categoryToShow);
		}

		View v = inflater
				.inflate(R.layout.places_tab_fragment_layout, container, false);
		if (v != null) {
			placesList = (ListView) v.findViewById(R.id.places_list);
			placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
				}
			});
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			categoryToShow = savedInstanceState.getInt(CATEGORY_TAG,
					categoryToShow);
		}
	}

	protected void switchPlace(Place place) {
		Intent myIntent = new Intent(getActivity(), PlaceDetails.class);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// PlaceDetails receives only the place id under the "placeId" extra.
		myIntent.putExtra("placeId", place.getId());
		startActivity(myIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving only a real category means a restore with no key keeps the default.
		if (categoryToShow != -1) {
			outState.putInt(CATEGORY_TAG, categoryToShow);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args != null) {
			// Overriding setArguments lets the category be read as soon as arguments arrive,
			// including through Fragment.instantiate; a missing key keeps the current category.
			categoryToShow = args.getInt(CATEGORY_TAG, categoryToShow);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// When ads are off, the ad view in the host activity is hidden and, if its parent is a
		// LinearLayout, removed.
		if (MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(getActivity())){
			View adView = getActivity().findViewById(R.id.places_ad_view);
			if (adView != null) {
				adView.setVisibility(View.GONE);
			
				ViewParent parent = adView.getParent();
			    if (parent instanceof LinearLayout) 
			    {
			        ((LinearLayout)parent).removeView(adView);
			    } 			
			}
		}
		// Reloading on each resume picks up content or neighbourhood changes made while the
		// fragment was hidden.
		updateContent();
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
		// Re-sorts at once; before the view exists the list is rebuilt but no adapter is set.
		updateContent();
	}

	public void updateContent() {
		places = new Vector<Place>();
		switch (categoryToShow) {
		case CATEGORY_BARS:
			places.addAll(TravellerAudioGuideActivity.getContent(getActivity())
					.getBars());
			break;
		case CATEGORY_RESTAURANTS:
			places.addAll(TravellerAudioGuideActivity
					.getContent(getActivity()).getRestaurants());
			break;
		case CATEGORY_HOTELS:
			places.addAll(TravellerAudioGuideActivity.getContent(getActivity())
					.getHotels());
			break;
		}
		
        String neighId = MainActivity.getSelectedNeighborhoodId();
        // A null or empty neighbourhood id means no filtering.
        if (neighId!=null && neighId.length()>0) {
        	places = filterPlacesByNeighbourhood(places, neighId);
        }		
		
		// Price sorts categories ascending: 1 against 3 gives -2, so cheaper comes first. Distance
		// sorts nearer first. For example, 120.5 m against 80.25 m gives (40.25 × 1000) = 40250,
		// which is positive. With no current location every pair compares as 0, and the stable
		// Collections.sort keeps the loaded order.
		Collections.sort(places, new Comparator<Place>() {

			@Override
			public int compare(Place lhs, Place rhs) {
				int comparison = 0;
				if (sortType == SORT_BY_PRICE) {
					comparison = lhs.getPriceCategory() - rhs.getPriceCategory();
				} else if (sortType == SORT_BY_DISTANCE) {
					Location loc = TravellerAudioGuideActivity
							.getCurrentLocation();
					if (loc != null) {
						float dist1 = loc.distanceTo(lhs.getHotPoint());
						float dist2 = loc.distanceTo(rhs.getHotPoint());
						comparison = (int) ((dist1 - dist2) * 1000);
					}
				}
				return comparison;
			}
		});
		
		// getView is null before onCreateView or when it returned null, so only the data is
		// refreshed then.
		View view = getView();
		if (view != null) {
			placesList = (ListView) view.findViewById(R.id.places_list);
			placesList.setAdapter(new PlaceAdapter(getActivity(),
					R.layout.places_list_item,
					places
							.toArray(new Place[places.size()]),					
					actionListener));
		}
	}
	
	private List<Place> filterPlacesByNeighbourhood(List<Place> places, String neighId) {
		Vector<Place> result = new Vector<Place>();
		Iterator<Place> iterator = places.iterator();
		while (iterator.hasNext()) {
			Place place = iterator.next();
			// Calling equals on neighId keeps places with a null neighbourhood id from throwing;
			// they are simply dropped.
			if (neighId.equals(place.getNeighborhoodId())) {
				result.add(place);
			}
		}
		
		return result;
	}
	
	
}
