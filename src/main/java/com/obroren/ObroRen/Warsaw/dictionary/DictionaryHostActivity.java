/*
 * Hosts a two-tab screen, "From English" and "To English", where each tab is a DictionaryFragment
 * whose arguments carry DIR_NORMAL or DIR_REVERSED. onCreate reads the category and language from
 * the intent and sets the header, then initialiseTabHost builds both tabs with icons chosen by
 * language. Each tab's own content is an empty placeholder from TabFactory; the visible fragment
 * sits in dictionary_realtabcontent, and onTabChanged swaps it by detaching the previous tab's
 * fragment and adding or attaching the new one. The selected tab tag is saved under "dict_dir_tab"
 * and restored after the tabs exist.
 */
package com.obroren.ObroRen.Warsaw.dictionary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.obroren.ObroRen.Warsaw.Helpers;
import com.obroren.ObroRen.Warsaw.MainActivity;
import com.obroren.ObroRen.Warsaw.Pair;
import com.obroren.ObroRen.Warsaw.R;
import com.obroren.ObroRen.Warsaw.TabInfo;

import java.util.HashMap;

public class DictionaryHostActivity extends FragmentActivity implements TabHost.OnTabChangeListener 
{
	public static final String LANGUAGE_NAME_EXTRA = "lang";
	
    private TabHost mTabHost;
    /**
     * Maps each tab tag to its TabInfo for onTabChanged; mLastTab is the tab whose fragment is
     * currently attached.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    private TabInfo mLastTab = null;
    /**
     * When this stays null, initialiseTabHost builds no tabs and mTabHost stays null.
     */
    private String activeLang = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.dictionary_host);
        
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        
        if (extras != null)
        {
            String selectedCategory = extras.getString(DictionaryFragment.ACTIVE_CATEGORY);
            
            if(savedInstanceState != null)
            	savedInstanceState.putString(DictionaryFragment.ACTIVE_CATEGORY, selectedCategory);
            
            activeLang = extras.getString(LANGUAGE_NAME_EXTRA);
            
			TextView header = (TextView)findViewById(R.id.host_dictionary_header);
			header.setText(selectedCategory);
        }
        
        initialiseTabHost();
        
        // The tab is restored only after initialiseTabHost, since setCurrentTabByTag needs the
        // tabs to exist already.
        if (savedInstanceState != null) 
        {
            String tabName = savedInstanceState.getString("dict_dir_tab");
            mTabHost.setCurrentTabByTag(tabName);
        }
	}
	
	@Override
	protected void onResume() 
	{
        // Hides both the host's own ad view and the fragment's tab ad view when ads are removed.
        if(MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(this))        
        {
        	View adView = findViewById(R.id.ad_dictionary);
        	
        	if(adView != null)
        		adView.setVisibility(View.GONE);
        	
        	adView = findViewById(R.id.tab_ad_dictionary);
        	
        	if(adView != null)
        		adView.setVisibility(View.GONE);
        }

		super.onResume();
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) 
    {
        outState.putString("dict_dir_tab", mTabHost.getCurrentTabTag()); //save the tab selected 
        super.onSaveInstanceState(outState);
    }
	
    private void initialiseTabHost()
    {
    	TabInfo tabInfo = null;
    	
    	try
    	{
    		if(activeLang != null)
    		{
		    	Pair<Bitmap, Bitmap> pair = Helpers.getButtonBitmapsByLanguage(this, activeLang);
		    	
		        mTabHost = (TabHost)findViewById(R.id.dictionary_tabhost);
		        mTabHost.setup();
		        
		        Bundle normalArgs = new Bundle();
		        normalArgs.putInt(DictionaryFragment.DIR_TAG, DictionaryEntry.DIR_NORMAL);
		        
		        TextView indicatorView = new TextView(this);
		        
		        DisplayMetrics dm = getResources().getDisplayMetrics();
		        
		        // Icons are scaled by 1.65, or by 0.7 on low-density screens; a 40x40 bitmap
		        // becomes 66x66, or 28x28, with the int casts truncating any fraction.
		        double scaleRatio =  1.65;
		        
		        if(dm.densityDpi == DisplayMetrics.DENSITY_LOW)
		        	scaleRatio =  0.7;
		        
		        Drawable normalDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(pair.getElement0(), (int)(pair.getElement0().getWidth() * scaleRatio), (int)(pair.getElement0().getHeight() * scaleRatio), true));
		        // 10000 is the highest level a Drawable accepts.
		        normalDrawable.setLevel(10000);
		        
		        TabHost.TabSpec normalSpec = mTabHost.newTabSpec("DirNormal").setIndicator("From English", normalDrawable);
		        
		        // TabInfo keeps the tag, fragment class and arguments, so onTabChanged can create
		        // the fragment only when the tab is first shown.
		        tabInfo = new TabInfo("DirNormal", DictionaryFragment.class, normalArgs);
		        
		        this.addTab(mTabHost, normalSpec, tabInfo);
		        
		        this.mapTabInfo.put(tabInfo.getTag(), tabInfo);
		        
		        Bundle reversedArgs = new Bundle();
		        reversedArgs.putInt(DictionaryFragment.DIR_TAG, DictionaryEntry.DIR_REVERSED);
		        
		        indicatorView = new TextView(this);
		        		        
		        Drawable reversedDrawable = new BitmapDrawable(Bitmap.createScaledBitmap(pair.getElement1(), (int)(pair.getElement1().getWidth() * scaleRatio), (int)(pair.getElement1().getHeight() * scaleRatio), true));
		        		        
		        TabHost.TabSpec reversedSpec = mTabHost.newTabSpec("DirReversed").setIndicator("To English", reversedDrawable);
		        
		        tabInfo = new TabInfo("DirReversed", DictionaryFragment.class, reversedArgs);
		        
		        this.addTab(mTabHost, reversedSpec, tabInfo);
		        
		        this.mapTabInfo.put(tabInfo.getTag(), tabInfo);
		        
		        // Default to first tab
		        this.onTabChanged("DirNormal");
				
		       mTabHost.setOnTabChangedListener(this);
    		}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
    }
    
    /**
     * Before adding the tab, looks for a fragment already registered under the same tag, as after
     * recreation, and detaches it if attached, so only onTabChanged decides which fragment is
     * shown; executePendingTransactions applies the detach at once.
     */
    private void addTab(TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo)
    {
        tabSpec.setContent(new TabFactory(this));
        String tag = tabSpec.getTag();
 
        tabInfo.setFragment(this.getSupportFragmentManager().findFragmentByTag(tag));
        
        if(tabInfo.getFragment() != null && !tabInfo.getFragment().isDetached()) 
        {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.getFragment());
            ft.commit();
            this.getSupportFragmentManager().executePendingTransactions();
        }
 
        tabHost.addTab(tabSpec);
    }
    
    /**
     * Returns a zero-size empty view for each tab, because the real content is the fragment placed
     * in dictionary_realtabcontent.
     */
    class TabFactory implements TabHost.TabContentFactory 
    {
    	private final Context mContext;

        public TabFactory(Context context) 
        {
            mContext = context;
        }

        public View createTabContent(String tag) 
        {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
 
    @Override
    public void onTabChanged(String tag) 
    {
        TabInfo newTab = this.mapTabInfo.get(tag);
 
        // Choosing the tab that is already current does nothing.
        if (mLastTab != newTab) 
        {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            
            if(mLastTab != null && mLastTab.getFragment() != null)
                ft.detach(mLastTab.getFragment());
            
            if (newTab != null) 
            {
                if (newTab.getFragment() == null) 
                {
                    // The new fragment is added under the tab's tag, which is what addTab's
                    // findFragmentByTag matches after the activity is recreated.
                    newTab.setFragment(Fragment.instantiate(this,
                            newTab.getClazz().getName(), newTab.getArgs()));
                    
                    newTab.getFragment().setArguments(newTab.getArgs());
                    ft.add(R.id.dictionary_realtabcontent, newTab.getFragment(), newTab.getTag());
                } 
                else 
                {
                    ft.attach(newTab.getFragment());
                }
            }
            
            mLastTab = newTab;
            
            ft.commit();
            // Runs the detach and the add or attach at once instead of leaving them queued.
            this.getSupportFragmentManager().executePendingTransactions();
        }
    }
}
