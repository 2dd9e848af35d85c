/*
 * Lists the events in a ListView, rebuilding the list from the shared content and sorting it by
 * start month on every resume and whenever the sort type is set. The ListView's own item click
 * does nothing. Taps arrive instead through actionListener, which each new EventAdapter receives,
 * and open EventDetails with the tapped event's id. On resume the ad view is hidden and detached
 * when any of the three ad checks holds.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventsFragment extends Fragment {
	public static final int SORT_BY_PRICE = 0;
	public static final int SORT_BY_DISTANCE = 1;
	public static final int CATEGORY_EVENTS = 3;

	private ListView eventsList = null;
	private int sortType = 0;
	private List<CityEvent> events = new ArrayList<CityEvent>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is created, so getView() stays null and updateContent never
		// sets an adapter.
		if (container == null) {
			return null;
		}
		View v = inflater.inflate(R.layout.events_tab_fragment_layout, container, false);
		if (v == null) {
			return null;
		}
		eventsList = ((ListView)v.findViewById(R.id.events_list));
		eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private OnTouchActionInterface actionListener = new OnTouchActionInterface() {

		@Override
		public void OnLongClick(View v, int position) {
		}

		@Override
		public void OnClick(View v, int position) {
			// Indexes events, which updateContent sorted with the same stable month comparator the
			// adapter applies again, so positions match the rows. A position of -1 or one out of
			// range is ignored.
			if ((position != -1) && (events != null) && (events.size() > position)) {
				CityEvent event = events.get(position);
				switchEvent(event);
			}
		}
	};

	/**
	 * Only the id travels in the intent; EventDetails looks the event up again from the content.
	 */
	protected void switchEvent(CityEvent entry) {
		Intent myIntent = new Intent(getActivity(), EventDetails.class);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		myIntent.putExtra("eventId",  entry.getId());
		startActivity(myIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(getActivity())) {
			View v = getActivity().findViewById(R.id.events_ad_view);
			if (v != null) {
				v.setVisibility(View.GONE);
				ViewParent viewParent = v.getParent();
				// Once the view is removed, later resumes find no ad view and skip this block.
				if (viewParent instanceof LinearLayout) {
					((LinearLayout)viewParent).removeView(v);
				}
			}
		}
		this.updateContent();
	}	

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
		this.updateContent();
	}

	public void updateContent() {
		// The list is replaced rather than cleared; actionListener always reads whichever list is
		// current.
		events = new ArrayList<CityEvent>();
		events.addAll(TravellerAudioGuideActivity.getContent(getActivity()).getEvents());
		Collections.sort(events, new Comparator<CityEvent>() {

			@Override
			public int compare(CityEvent lhs, CityEvent rhs) {
				return lhs.getMonthStarts() - rhs.getMonthStarts(); 
			}
		});

		// getView() is null before onCreateView runs, so only events is refreshed then, and
		// onResume sets the adapter later.
		View v = getView();
		if (v != null) {
			eventsList = ((ListView)v.findViewById(R.id.events_list));
			eventsList.setAdapter(new EventAdapter(getActivity(), R.layout.events_list_item,
					events.toArray(new CityEvent[events.size()]), actionListener));
		}
	}
}
