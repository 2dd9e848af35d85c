/*
 * Shows the words of one dictionary category in an expandable list. The category name and language
 * arrive as intent extras. The word list itself comes from the static map that
 * DictionaryCategoryActivity fills when it loads a language, so that map must already hold the
 * category. onResume hides the ad views when ads are turned off.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.MainActivity;
import com.obroren.ObroRen.Warsaw.Pair;
import com.obroren.ObroRen.Warsaw.R;

import java.util.List;

public class DictionaryActivity extends Activity
{
	public static final String ACTIVE_CATEGORY = "activeCategory";
	public static final String LANGUAGE_NAME_EXTRA = "lang";
	/**
	 * Static, so when the activity starts without extras the adapter gets whatever list an earlier
	 * launch left here, or null.
	 */
	private static List<DictionaryEntry> activeCategory = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dictionary);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			String selectedCategory = extras.getString(ACTIVE_CATEGORY);
			// Looked up by exact name, matching the key stored when the category file was parsed;
			// an unknown name yields null.
			activeCategory = DictionaryCategoryActivity.getWordsList(selectedCategory);
			
			TextView categoryView = (TextView)(findViewById(R.id.dictionary_header));
			categoryView.setText(selectedCategory);
			
			// Returns a pair of images for the two translation-direction buttons, or null, in
			// which case the buttons are left untouched.
			Pair<Bitmap, Bitmap> dirSelectionBitmaps = Helpers.getButtonBitmapsByLanguage(this, extras.getString(LANGUAGE_NAME_EXTRA));
			if(dirSelectionBitmaps != null)
			{
				ImageButton normalDirButton = (ImageButton)findViewById(R.id.dir_selection_normal);
				normalDirButton.setImageBitmap(dirSelectionBitmaps.getElement0());
				
				normalDirButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
					}
				});

				ImageButton reversedDirButton = (ImageButton)findViewById(R.id.dir_selection_reversed);
				reversedDirButton.setImageBitmap(dirSelectionBitmaps.getElement1());
				
				reversedDirButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
					}
				});
			}
		}
		
		ExpandableListView expandableListView = (ExpandableListView)findViewById(R.id.dictionary_list);

		DictionaryAdapter dictionaryAdapter = new DictionaryAdapter(this, activeCategory);
        expandableListView.setAdapter(dictionaryAdapter);
	}

	@Override
	protected void onResume()
	{
		// If all ads have been removed, or if the user clicked to like FB, delete
		// the views of the ads if they appear to exist
		if(MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(this))
		{
			// Either ad view may be absent from the layout, so each is null-checked before it is
			// hidden.
			View adDictionary = findViewById(R.id.ad_dictionary);
			if(adDictionary != null)
			{
				adDictionary.setVisibility(View.GONE);
			}
			
			adDictionary = findViewById(R.id.tab_ad_dictionary);
			if(adDictionary != null)
			{
				adDictionary.setVisibility(View.GONE);
			}
		}		
		
		super.onResume();
	}

	/**
	 * Finishes this instance and restarts it with its own intent as a new-task launcher entry;
	 * CLEAR_TOP drops activities above it.
	 */
	private void relaunch()
	{
		finish();
		Intent myIntent = getIntent();
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(myIntent);
	}
}
