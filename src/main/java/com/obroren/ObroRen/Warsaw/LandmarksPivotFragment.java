package com.obroren.ObroRen.Warsaw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// Fragment that appears in the "pivoted" Activity layout.
//
// This fragment shows the Landmark description for one neighbourhood.
// It is contained within a LandmarksPivotFragmentAdapter displayed by a ViewPager, 
// allowing the user to swipe left and right (pivot) to see different neighbourhoods.
public class LandmarksPivotFragment extends Fragment
{
	// Key under which the neighbourhood ID is kept in the saved instance state.
	public final static String KEY_CONTENT = "LandmarksPivotFragment";
	
	// This is the neighbourhood whos info should be shown.
	private String mNeighborhoodId;
	private Neighborhood mNeighborhood = null;
	// the landmarks for this neighborhood
	private List<LocationDescriptor> landmarks = null;
		
	// Actions performed on tap and long tap.
	private OnTouchActionInterface actionListener = new OnTouchActionInterface(){
		// A long tap shows the landmark's preview in a dialog; the work is posted to the UI thread
		// before the dialog is built.
		public void OnLongClick(View v, final int position){
			getActivity().runOnUiThread(new Runnable(){
				public void run(){
					LocationDescriptorAdapter adapter = (LocationDescriptorAdapter)landmarksList.getAdapter();
				
					if(adapter != null && position != -1){								
						LocationDescriptor desc = adapter.getItem(position);
					
						// Create the popup									
						// Define AlertDialog...
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						// Title...
						adb.setTitle(Helpers.getDisplayText(desc.getName()));
						// Message...
						adb.setMessage(desc.getPreview(units));
						// Positive button...
						adb.setPositiveButton("Dismiss", new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialogInterface, int which){
								dialogInterface.dismiss();
							}							
						});
						
						// Show popup
						adb.show();
					}
				}				
			});	
			
		}
	
		// A tap marks the landmark as active with autoplay off and opens the details screen.
		public void OnClick(View v, final int position){
			LocationDescriptorAdapter adapter = (LocationDescriptorAdapter)landmarksList.getAdapter();
			
			if(adapter != null && position != -1){								
				LocationDescriptor desc = adapter.getItem(position);
				desc.setAutoPlayback(false);
					
				TravellerAudioGuideActivity.setActiveLocation(desc);
				
				Intent myIntent = new Intent(getActivity(), DetailsActivity.class);        		
				myIntent.putExtra("fromParent", true);			
			
				startActivityForResult(myIntent, 0);
			}
		}				
	};
	
	private GridView landmarksList = null;	
	private String units = "0";
	/**
	 * Static, so hiding the list applies to every instance of this fragment.
	 */
	private static boolean hiddenList = false;
	
	public LandmarksPivotFragment() {}
	
	@Override		
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);			
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT))
			mNeighborhoodId = savedInstanceState.getString(KEY_CONTENT);		
		// The fragment is recreated on configuration change, so the neighborhood is restored from
		// the ID saved in the state.
		setRetainInstance(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		  outState.putString(KEY_CONTENT, mNeighborhoodId);
		 
		  super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{			
		// While hidden, no view is created, and sortLandmarks also does nothing.
		if(isHiddenList())
			return null;
		
		// Registered so that sortLandmarks can be triggered from outside.
		TravellerAudioGuideActivity.addSortFragment(this);	
		
		// Get the user preferences for which units we're using.
		try {
			SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			this.units = prefs.getString(Helpers.UNITS_PREFERENCES_NAME, "0");	
		} catch(Exception e){
			// do nothing.
		}
		
		// After recreation only the ID survives, so the Neighborhood object is looked up again;
		// savedInstanceState must not be null here.
		if(this.mNeighborhood == null && savedInstanceState.containsKey(KEY_CONTENT)){
			this.mNeighborhoodId = savedInstanceState.getString(KEY_CONTENT);
			
			// Find the neighborhood in the neighborhoods list.
			List<Neighborhood> neighborhoods = TravellerAudioGuideActivity.getContent(getActivity()).getNeighborhoods();
			for(Neighborhood n : neighborhoods){
				if(n.getNeighborhoodId().equals( this.mNeighborhoodId )){
					this.mNeighborhood = n;
					break;
				}
			}
		}
		
		// Inflate the fragment.		
		View view = inflater.inflate(R.layout.landmarks_pivot_fragment, container, false);		
		TextView name = (TextView)view.findViewById(R.id.neighborhood_name);
		// Throws if no neighborhood matches the ID.
		name.setText(Helpers.getDisplayText(this.mNeighborhood.getName()));
	
		// Next, find and update the landmarks list.
		this.landmarksList = (GridView) view.findViewById(R.id.neighborhood_grid);
		this.landmarks = new ArrayList<LocationDescriptor>();
		LocationDescriptor[] locations = TravellerAudioGuideActivity.getContent(getActivity()).getPOIs();		
		for ( LocationDescriptor desc : locations )	{
			// Only landmarks whose neighborhood ID matches this fragment's neighborhood are shown.
			if ( desc.getNeighborhoodId().equals(this.mNeighborhood.getNeighborhoodId()) )
				this.landmarks.add(desc);			
		} 
		this.landmarksList.setAdapter(new LocationDescriptorAdapter(getActivity(), 
				R.layout.landmarks_list_item, 
				this.landmarks.toArray(new LocationDescriptor[this.landmarks.size()]), actionListener));
		
		// Finally, update the sort order for the POIs.
		sortLandmarks();
				
		return view;
	}
	
	// Apply the current sort order to the currently shown list of landmarks.
	public void sortLandmarks(){
		if(isHiddenList() || this.landmarks == null || this.landmarksList == null)
			return;
		
		LocationDescriptorAdapter adapter = (LocationDescriptorAdapter)this.landmarksList.getAdapter();

		// Sorts by LocationDescriptor's natural order, which can change when the sort setting
		// changes.
		adapter.sort(new Comparator<LocationDescriptor>(){
			public int compare(LocationDescriptor o1, LocationDescriptor o2) {return o1.compareTo(o2);}						
		});
		adapter.notifyDataSetChanged();
		// Invalidating forces the visible tiles to redraw in the new order.
		this.landmarksList.invalidateViews();
		this.landmarksList.scrollBy(0, 0);			
	}

    // Create a new instance of this fragment using a neighbourhood descriptor to store the neighborhood ID.
    public static Fragment newInstance(Neighborhood neighborhood) {
    	LandmarksPivotFragment lpf = new LandmarksPivotFragment();
    	     
        // The ID is stored as well as the object, because only the ID is saved in the instance
        // state.
        lpf.mNeighborhoodId = neighborhood.getNeighborhoodId();
        lpf.mNeighborhood = neighborhood;
        
        return lpf;
    }
    
    public static boolean isHiddenList() {
		return hiddenList;
	}

	public static void setHiddenList(boolean hiddenList) {
		LandmarksPivotFragment.hiddenList = hiddenList;
	}
}
