/*
 * Shows one translation direction of the active category in an expandable list, with the direction
 * given by the DIR_TAG argument. onCreateView looks up the category's entries, sets every entry to
 * that direction, then builds a DictionaryAdapter over the list. When ads are removed, the
 * activity's tab ad view is hidden when the view is created, and on resume it is also taken out of
 * a LinearLayout parent.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.MainActivity;
import com.obroren.ObroRen.Warsaw.R;

import java.util.List;

public class DictionaryFragment extends Fragment
{
	public static final String DIR_TAG = "dirTag";
	public static final String ACTIVE_CATEGORY = "activeCategory";
	
	private static List<DictionaryEntry> activeCategory = null;

	private ExpandableListView list = null;
	private int dir = 0;
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.dictionary_tab, container, false);
		
		// The list, the adapter and the ad handling are all skipped if inflation returns null.
		if(v != null)
		{
			list = (ExpandableListView)v.findViewById(R.id.tab_dictionary_list);

			// Reads the category from the host activity's intent, not from the fragment arguments;
			// the DIR_TAG argument gives the direction of this tab's entries.
			String selectedCategory = getActivity().getIntent().getExtras().getString(ACTIVE_CATEGORY);
			
			activeCategory = DictionaryCategoryActivity.getWordsList(selectedCategory);
			// getArguments() must be non-null here, so the fragment has to be created with a
			// DIR_TAG bundle.
			dir = getArguments().getInt(DIR_TAG);
			// A category with no list leaves activeCategory null; the adapter is still created
			// with it.
			if(activeCategory != null)
				for(DictionaryEntry entry : activeCategory)
					entry.setTranslationDirection(dir);
		
			list.setAdapter(new DictionaryAdapter(getActivity(), activeCategory));
	        
	        // The inflated view is not attached yet, since inflate was called with attachToRoot
	        // false, so this lookup through the activity finds only an ad view already in the
	        // activity's layout.
	        if(MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(getActivity()))
	        {
	        	View adView = getActivity().findViewById(R.id.tab_ad_dictionary);
	        	
	        	if(adView != null)
	        		adView.setVisibility(View.GONE);
	        }
		}
		
		return v;
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
	}
	
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override 
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
	}
	
	@Override
	public void onResume() 
	{
        // Repeats the check on every resume and also removes the view from a LinearLayout parent,
        // so the hidden ad takes no layout space.
        if(MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(getActivity()))
        {
        	View adView = getActivity().findViewById(R.id.tab_ad_dictionary);
        	
        	if(adView != null)
        	{
        		adView.setVisibility(View.GONE);

    		ViewParent parent = adView.getParent();
    		
    	    if(parent instanceof LinearLayout)
    	    	((LinearLayout)parent).removeView(adView);
        	}
        }

		super.onResume();
	}
}
