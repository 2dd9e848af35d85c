/*
 * Shows the words of one category as a grid of flip tiles and lets the user reverse which side of
 * an entry shows, one tile by tapping it or all tiles from the menu. onCreate reads the category
 * name, tile colour and language from the intent extras, fetches the entry list and hands it to a
 * FlipDictionaryEntryAdapter. The static activeCategory list is the one the click listener and the
 * menu handler both change, so both toggle the same DictionaryEntry objects the adapter was given.
 * The bottom ad is created only when ads are not removed, and its resume, pause and destroy follow
 * the activity's.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.obroren.ObroRen.Warsaw.AnimFlipTile;
import com.obroren.ObroRen.Warsaw.FlipDictionaryEntryAdapter;
import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.MainActivity;
import com.obroren.ObroRen.Warsaw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DictionaryEntryActivity extends Activity
{
	public static final String DIR_TAG = "dirTag";
	public static final String ACTIVE_CATEGORY = "activeCategory";
	public static final String ACTIVE_COLOR = "activeColor";
	public static final String LANGUAGE_NAME_EXTRA = "lang";

	/**
	 * The four fields are static, so they are shared by every instance; activeCategory holds the
	 * list set by the most recently created instance.
	 */
	private static List<DictionaryCategory> categories = new ArrayList<DictionaryCategory>();
	private static int lastLangResId = -1;
	private static List<DictionaryEntry> activeCategory = null;
	private static HashMap<String,List<DictionaryEntry>> categoryToList = new HashMap<String,List<DictionaryEntry>>();
	
	private GridView list = null;
	/**
	 * Stays null when ads are hidden, which is why each lifecycle method checks it before
	 * forwarding the call to the ad.
	 */
	private AdView adBottom = null;
			
	@Override
	protected void onResume() 
	{
		if(adBottom != null)
			adBottom.resume();

		super.onResume();
	}



	@Override
	protected void onPause() 
	{
		if(adBottom != null)
			adBottom.pause();

		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{		
		if(adBottom != null)
			adBottom.destroy();

		super.onDestroy();
	}

	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		menu.add(Menu.NONE, R.id.menuDir, 0, R.string.switch_direction).setIcon(android.R.drawable.ic_menu_revert);
    	Helpers.prepareMenu(this, menu);

        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Toggles the direction of every entry the adapter counts, taking entry i from
	    // activeCategory, but plays the flip animation only for indices below getChildCount, the
	    // tiles currently attached to the grid.
	    if(item.getItemId() == R.id.menuDir)
	    {
	    	FlipDictionaryEntryAdapter adapter = (FlipDictionaryEntryAdapter)list.getAdapter();
	    	
	    	for(int i=0; i < adapter.getCount(); i++)
	    	{
	    		DictionaryEntry entry = activeCategory.get(i);
	    		
	    		if(entry.getTranslationDirection() == DictionaryEntry.DIR_NORMAL)
		    		entry.setTranslationDirection(DictionaryEntry.DIR_REVERSED);
	    		else
	    			entry.setTranslationDirection(DictionaryEntry.DIR_NORMAL);
	    			
	    		if(i < list.getChildCount())
	    		{
		    		View v = list.getChildAt(i);
		    		
		    		AnimFlipTile flipper = new AnimFlipTile(this, v, R.id.animFlipTileFace, R.id.animFlipTileFront, R.id.animFlipTileBack);
		    		flipper.flip();
	    		}
	    	}
	    }
	    
	    // Every item, menuDir included, falls through to the superclass, whose result is returned.
	    return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	       
		Helpers.setupActionBar(this);
		
		setContentView(R.layout.dictionary_entries);
		
		// getExtras() is used without a null check, so the activity must be started with these
		// extras; a missing ACTIVE_COLOR gives 0 from getInt.
		String selectedCategory = getIntent().getExtras().getString(ACTIVE_CATEGORY);
		int active_color = getIntent().getExtras().getInt(ACTIVE_COLOR);
        String lang = getIntent().getExtras().getString(LANGUAGE_NAME_EXTRA);
        
		activeCategory = DictionaryCategoryActivity.getWordsList(selectedCategory);
		
		list = (GridView)findViewById(R.id.dictionary_entries_list);
	       
        list.setAdapter(new FlipDictionaryEntryAdapter(this, R.layout.flip_tile_item, activeCategory, active_color, lang));
        
        list.setOnItemClickListener(
	    		new AdapterView.OnItemClickListener() 
	        	{
	    			// The tile animation and the entry's direction change together, so a second
	    			// tap on the same tile toggles it back to DIR_NORMAL.
	    			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	    			{
	    				// Animate the click		    		
			    		AnimFlipTile flipper = new AnimFlipTile(DictionaryEntryActivity.this, v, R.id.animFlipTileFace, R.id.animFlipTileFront, R.id.animFlipTileBack);
			    		flipper.flip();
			    		
	    				DictionaryEntry entry = activeCategory.get(position);
	    				
	    				if(entry.getTranslationDirection() == DictionaryEntry.DIR_NORMAL)
	    					entry.setTranslationDirection(DictionaryEntry.DIR_REVERSED);
	    				else
	    					entry.setTranslationDirection(DictionaryEntry.DIR_NORMAL);
	    			}
	    		});
        
        ((TextView)findViewById(R.id.dictionary_entries_header)).setText(selectedCategory);
        
        // Ads load only if none of the three removal checks is true; otherwise the ad view is
        // hidden and, when its parent is a LinearLayout, removed from it so it takes no space.
        if(!MainActivity.AdsRemoved && !MainActivity.FacebookLike && !Helpers.checkIfAdsRemoved(this))        
        	adBottom = Helpers.InitAds(this, R.id.ad_dictionary_entries);
        else
        {
        	View adView = findViewById(R.id.ad_dictionary_entries);
        	
        	if(adView != null)
        		adView.setVisibility(View.GONE);
        	
    		ViewParent parent = adView.getParent();
    		
    	    if(parent instanceof LinearLayout)
    	    	((LinearLayout)parent).removeView(adView);
        }
	}
	
	/**
	 * Returns null for a category that has no list in the map.
	 */
	public static List<DictionaryEntry> getWordsList(String category)
	{
		return categoryToList.get(category);
	}
}
