/*
 * A fragment that shows one category of the city guide in a grid and opens a details screen for
 * the item that is tapped. newInstance sets the category, and the Bundle key carries it across
 * recreation. onCreateView loads that category's places or events from the shared content,
 * attaches an adapter and registers the fragment with PlacesPivotActivity. onDestroy undoes the
 * registration. Place lists are ordered by the current sort type. While the fragment is resumed, a
 * timer redraws the grid every ten seconds.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlacesPivotFragment extends Fragment {

	/**
	 * Values for sortType, set through setSortType; price is the default.
	 */
	public static final int SORT_BY_PRICE = 0;
	public static final int SORT_BY_DISTANCE = 1;
	
	/**
	 * Bundle key under which the category name is saved and restored.
	 */
	public static final String KEY_CONTENT = "PlacesPivotFragment:Category";

	private String mCategory = null;
	
	private List<CityEvent> events = null;
	private List<Place> places = null;
	
	/**
	 * Shared by both adapter types, so the click handler must work out which kind of list is
	 * showing.
	 */
	private OnTouchActionInterface actionListener = 
			new OnTouchActionInterface() {
		
		@Override
		public void OnLongClick(View v, int position) {			
		}

		@Override
		public void OnClick(View v, int position) {
			// A position of -1 is ignored. Only one of places and events is set for a given
			// category, so a non-null places means the grid holds a PlaceAdapter.
			if(position != -1 && places!=null){
				// Handle click on place
				Place place = ((PlaceAdapter)gridView.getAdapter()).getItem(position);
				switchPlace(place);				
			}
			else if(position != -1 && events!=null && events.size()>position){
				// Handle click on event
				CityEvent event = ((EventAdapter)gridView.getAdapter()).getItem(position);
				switchEvent(event);
			}
			
		}
	};
	
	private GridView gridView = null;
	private int sortType = SORT_BY_PRICE;
	private Timer refreshTimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null)&&(savedInstanceState.containsKey(KEY_CONTENT))) {
			mCategory = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override	
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_CONTENT, mCategory);
	}

    /**
     * Opens EventDetails, passing the event id as the "eventId" extra, in a new task with the
     * activities above it cleared.
     */
    protected void switchEvent(CityEvent event) {
		Intent myIntent = new Intent(getActivity(), EventDetails.class);
		myIntent.setAction(Intent.ACTION_MAIN);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		myIntent.putExtra("eventId", event.getId());
	    startActivity(myIntent);		
	}

	/**
	 * Same launch as switchEvent, but opens PlaceDetails with the place id as the "placeId" extra.
	 */
	protected void switchPlace(Place place) {
		Intent myIntent = new Intent(getActivity(), PlaceDetails.class);
		myIntent.setAction(Intent.ACTION_MAIN);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		myIntent.putExtra("placeId", place.getId());
	    startActivity(myIntent);
		
	}

	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Try to restore state
		if (mCategory == null)
			if (savedInstanceState.containsKey(KEY_CONTENT))
				mCategory = savedInstanceState.getString(KEY_CONTENT);
		View view = inflater.inflate(R.layout.places_pivot_fragment_with_ads, container, false);
		
		gridView = (GridView)view.findViewById(R.id.places_grid);		
		TextView titleText = (TextView)view.findViewById(R.id.places_title);
		titleText.setText(mCategory);
		
		// The category must match one of these four strings exactly. Each branch copies the
		// content list into a fresh list and gives the adapter an array copy of it.
		if (mCategory.equals("Restaurants")){
			// Restaurants
			places = new ArrayList<Place>();			
			places.addAll(TravellerAudioGuideActivity.getContent(getActivity()).getRestaurants());

			gridView.setAdapter(new PlaceAdapter(getActivity(), R.layout.places_list_item, 
	    			places.toArray(new Place[places.size()]), actionListener));

			PlacesPivotActivity.addPlaceFragment(this);
			
		}
		
		else if (mCategory.equals("Bars")){
			// Bars
			places = new ArrayList<Place>();			
			places.addAll(TravellerAudioGuideActivity.getContent(getActivity()).getBars());
			
			gridView.setAdapter(new PlaceAdapter(getActivity(), R.layout.places_list_item, 
	    			places.toArray(new Place[places.size()]), actionListener));
			
			PlacesPivotActivity.addPlaceFragment(this);
		}
		else if (mCategory.equals("Hotels")){
			// Hotels
			places = new ArrayList<Place>();			
			places.addAll(TravellerAudioGuideActivity.getContent(getActivity()).getHotels());
			
			gridView.setAdapter(new PlaceAdapter(getActivity(), R.layout.places_list_item, 
	    			places.toArray(new Place[places.size()]), actionListener));
			
			PlacesPivotActivity.addPlaceFragment(this);
		}
		else if (mCategory.equals("Events")){
			// Events
			events = new ArrayList<CityEvent>();		
			events.addAll(TravellerAudioGuideActivity.getContent(getActivity()).getEvents());

			gridView.setAdapter(new EventAdapter(getActivity(), R.layout.events_list_item, 
	    			events.toArray(new CityEvent[events.size()]), actionListener));

			PlacesPivotActivity.addPlaceFragment(this);
		}
		
		// Applies the current sortType once the adapter is in place.
		sort();
			
		return view;
	}

	/**
	 * Events are skipped because their grid holds an EventAdapter. The comparator reads sortType
	 * and the current location each time it compares, so the same call works for either sort mode.
	 */
	private void sort() {
		if(!mCategory.equals("Events")){
			final PlaceAdapter adapter = ((PlaceAdapter)gridView.getAdapter());
			adapter.sort(new Comparator<Place>() {
				@Override
				public int compare(Place lhs, Place rhs) {
					int result = 0;
					// Lower price categories come first.
					if(sortType == SORT_BY_PRICE)
						result = lhs.getPriceCategory() - rhs.getPriceCategory();
					else if (sortType == SORT_BY_DISTANCE){
						Location loc = TravellerAudioGuideActivity.getCurrentLocation();
						// With no known location, every pair compares equal, so the distance sort
						// changes nothing.
						if(loc != null){
							float dist1 = loc.distanceTo(lhs.getHotPoint());
							float dist2 = loc.distanceTo(rhs.getHotPoint());
							// Distances are in metres. The difference is scaled by 1000 before the
							// int cast so that gaps under one metre still order the items: 120.5 m
							// against 120.2 m gives 300, so the left item goes after the right
							// one.
							result = (int)((dist1 - dist2)*1000);
						}
					}
					return result;
				}
			});
			adapter.notifyDataSetChanged();			
		}
	}
	
	/**
	 * Re-sorts the grid at once with the new type.
	 */
	public void setSortType(int sortType){
		this.sortType = sortType;
		this.updateContent();
	}
	
	private void updateContent(){
		this.sort();
	}
	
	/**
	 * Sets the category directly on the new instance. onCreate and onCreateView only fall back to
	 * the Bundle when this was not done.
	 */
	public static Fragment newInstance(String category) {
		PlacesPivotFragment f = new PlacesPivotFragment();
		f.mCategory = category;
		return f;
	}

	@Override
	public void onDestroy() {
		// Drops the registration that onCreateView added.
		PlacesPivotActivity.removePlaceFragment(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Cancels any earlier timer so that only one refresh task runs.
		if(refreshTimer != null)
			refreshTimer.cancel();

		refreshTimer = new Timer();
		// The first run comes after 10 s and then repeats every 10 s. The task runs on the timer
		// thread, so the grid work is posted to the UI thread.
		refreshTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(gridView != null){
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							ListAdapter adapter = gridView.getAdapter(); 
							// Only the place adapter is notified. The invalidate and the zero
							// scroll then make the grid redraw.
							if(adapter instanceof PlaceAdapter)
								((PlaceAdapter)adapter).notifyDataSetChanged();
							gridView.invalidate();
							gridView.scrollBy(0, 0);
						}
					});
				}
			}
		}, 1000*10, 1000* 10);
		
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Stops the refresh timer while the fragment is not visible. onResume starts a new one.
		if(refreshTimer != null)
			refreshTimer.cancel();
		
		refreshTimer = null;
		super.onPause();
	}
}
