/*
 * Lists the dictionary categories of one language in a grid and opens the chosen category.
 * loadDictionary parses the dictionary, a raw text resource, into static collections: an ordered
 * category list for the grid and a name-to-entries map that other screens read through
 * getWordsList. On resume, parsing runs only when nothing is loaded or the language changed, so
 * coming back from a category reuses the data. Tapping a tile starts DictionaryEntryActivity with
 * the category name, tile colour and language. The banner ad, when shown, follows this activity's
 * pause, resume and destroy.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.obroren.ObroRen.Warsaw.FlipDictionaryCategoryAdapter;
import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.MainActivity;
import com.obroren.ObroRen.Warsaw.OnTouchActionInterface;
import com.obroren.ObroRen.Warsaw.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DictionaryCategoryActivity extends Activity
{
	/**
	 * Static, like the two fields below, so the loaded dictionary outlives each instance and is
	 * shared with getWordsList callers.
	 */
	private static List<DictionaryCategory> categories = new ArrayList<DictionaryCategory>();
	/**
	 * Resource id of the language currently loaded; it is -1 until the first load, so any valid id
	 * forces parsing.
	 */
	private static int lastLangResId = -1;
	private static HashMap<String, List<DictionaryEntry>> categoryToList = new HashMap<String, List<DictionaryEntry>>();
	private OnTouchActionInterface actionListener = new OnTouchActionInterface() {

		@Override
		public void OnLongClick(View v, int index) {}

		@Override
		public void OnClick(View v, int index)
		{
			// Guards against -1 and against an index past the list, which can change when a
			// different language is loaded.
			if(index != -1 && categories != null && categories.size() > index)
			{
				DictionaryCategory dc = categories.get(index);
				switchToCategory(dc, lang, FlipDictionaryCategoryAdapter.getColor(index));
			}
		}
	};
	private String lang = null;
	private AdView adBottom = null;
		
	@Override
	protected void onResume()
	{
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		if(extras != null)
		{
			lang = extras.getString("lang");
			// A result of -1 means the language has no dictionary resource, and the grid is left
			// unset.
			int resourceId = Helpers.getLangResource(lang);
			
			if(resourceId != -1)
			{
				// Forces a reload only when the language differs from the one last parsed.
				loadDictionary(resourceId, resourceId != lastLangResId);
				
				GridView categoryList = (GridView)findViewById(R.id.dictionary_category_list);
				// A new adapter is attached on every resume, over the same static categories list.
				FlipDictionaryCategoryAdapter fdca = new FlipDictionaryCategoryAdapter(this, R.layout.flip_tile_item, categories, actionListener);
				categoryList.setAdapter(fdca);
				categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				    	
				    }
				});				
			}
		}
		
		if(adBottom != null)
		{
			adBottom.resume();
		}
		
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		if(adBottom != null)
		{
			adBottom.pause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		if(adBottom != null)
		{
			adBottom.destroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Helpers.setupActionBar(this);
		setContentView(R.layout.dictionary_category);

		// If all ads have been removed, or if the user clicked to like FB, delete
		// the views of the ads if they appear to exist
		if(MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(this))
		{
			View adCategory = findViewById(R.id.ad_dictionary_category);
			if(adCategory != null)
			{
				adCategory.setVisibility(View.GONE);
				
				// Besides being hidden, the view is detached when its parent is a LinearLayout.
				ViewParent parent = adCategory.getParent();
				if(parent instanceof LinearLayout)
				{
					((LinearLayout)parent).removeView(adCategory);
				}
			}
		}
		else{
			// adBottom is set only in this branch, so the lifecycle methods skip the ad when ads
			// are removed.
			adBottom = Helpers.InitAds(this, R.id.ad_dictionary_category);
		}
	}
	
	protected void switchToCategory(DictionaryCategory category, String lang, int color)
	{
		Intent myIntent = new Intent(this, DictionaryEntryActivity.class);
		// The category name is passed exactly as it appears in the dictionary file, so
		// getWordsList can find it by the same key.
		myIntent.putExtra(DictionaryActivity.ACTIVE_CATEGORY, category.getCategory());
		myIntent.putExtra("activeColor", color);
		myIntent.putExtra(DictionaryActivity.LANGUAGE_NAME_EXTRA, lang);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		this.startActivity(myIntent);
	}
	
	public static List<DictionaryEntry> getWordsList(String category)
	{
		return categoryToList.get(category);
	}
	
	private void loadDictionary(int resourceId, boolean force)
	{
		// Example: the first resume for a language finds an empty map and loads; a later resume
		// with the same id and a filled map does nothing.
		if(categoryToList.size() <= 0 || force)
		{	
			// Recorded before reading, so a read that fails partway is not retried for the same
			// language while the map holds partial data.
			lastLangResId = resourceId;
			categoryToList.clear();
			categories.clear();
			
	        try
	        {
	        	InputStream is = this.getResources().openRawResource(resourceId);
	            InputStreamReader inputreader = new InputStreamReader(is, "UTF-8");
	            BufferedReader buffreader = new BufferedReader(inputreader);
	            
	            List<DictionaryEntry> currentList = null;
	            String line = null;
	            
	            // Lines starting with '#' open a new category; other lines are '|'-separated entries
	            while((line = buffreader.readLine()) != null)
	            {
	            	line = line.trim();
	            	
	            	if(line.startsWith("#"))
	            	{
	            		currentList = new ArrayList<DictionaryEntry>();
	            		// Every '#' is removed, not just the leading one, after trimming;
	            		// "#Basics" becomes the category Basics.
	            		DictionaryCategory category = new DictionaryCategory(line.replace("#", ""));
	            		category.setEntries(currentList);
	            		categories.add(category);
	            		categoryToList.put(category.getCategory(), currentList);
	            	}
	            	else
	            	{
		            	// split takes a regex, so the bar is escaped. A line such as a|b gives two
		            	// fields and becomes an entry, while a blank line gives one field and is
		            	// skipped.
		            	String []entry = line.split("\\|");
		            	if(entry.length > 1)
		        		{
		            		currentList.add(new DictionaryEntry(entry));
		        		}
	            	}
		        }
	            
	            is.close();
	        }
	        catch(Exception e)
	        {
	            // Errors are only logged; whatever was parsed before the failure stays in the
	            // collections.
	            e.printStackTrace();
	        }
		}
	}
}
