/*
 * Shows places in tabs, with each tab's content a fragment swapped into one shared container,
 * while the TabHost itself only gets empty placeholder views from TabFactory. Restaurants, Bars
 * and Hotels tabs are always built. An Events tab is added only when the loaded content has
 * events, and a Transport tab only when the transport map file exists. onTabChanged detaches the
 * previous fragment, attaches or creates the new one, and records activeTag, which
 * onPrepareOptionsMenu uses to choose the visible menu items. Sort choices are pushed to every
 * created PlacesFragment, and the selected tab tag survives recreation through the saved-state
 * bundle.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class PlacesActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener {

	/**
	 * This instance's selected tab; it is set on each tab change and read when the options menu is
	 * prepared.
	 */
	private String activeTag = null;
	/**
	 * Found in onCreate by id rather than provided by a TabActivity, so setup() must run before
	 * any tab is added.
	 */
	private TabHost mTabHost;
	/**
	 * Maps each tab tag to its TabInfo; onTabChanged looks tabs up here, and a tab's fragment
	 * stays null until the tab is first shown.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * The tab whose fragment is currently attached; it is null until the first onTabChanged call.
	 */
	private TabInfo mLastTab = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.places);

		// Initialise the TabHost
		this.initialiseTabHost();
		// Restoring runs after initialiseTabHost because tags exist only once tabs are added, and
		// by then the listener is registered, so the switch also swaps fragments.
		if (savedInstanceState != null) {
			String tabName = savedInstanceState.getString("places_tab");
			mTabHost.setCurrentTabByTag(tabName);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the menu; the Events branch never calls super, so no menu appears
		// on that tab.
		boolean visible = false;
		if (activeTag.equals("EventsTab")) {
			visible = false;
		}
		else if (activeTag.equals("TransportTab")) {
			File transportMapCopyrightFile = new File(MainActivity.CONTENT_DIR_PATH + "/CopyrightTransportMap.txt");
			menu.findItem(R.id.transport_map_copyright).setVisible(transportMapCopyrightFile.exists());
			menu.findItem(R.id.places_sort_by_price).setVisible(false);
			menu.findItem(R.id.places_sort_by_distance).setVisible(false);
			visible = super.onPrepareOptionsMenu(menu);
		}
		else {
			menu.findItem(R.id.transport_map_copyright).setVisible(false);
			menu.findItem(R.id.places_sort_by_price).setVisible(true);
			menu.findItem(R.id.places_sort_by_distance).setVisible(true);
			visible = super.onPrepareOptionsMenu(menu);
			
		}
		return visible;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.places_menu, menu);
		return true;
	}
	
    /**
     * Reads the file line by line and appends "\n" after each line, so the result ends with a
     * newline. A missing file or read error only prints a stack trace and returns whatever was
     * read, which is empty for a missing file.
     */
    private String loadTextFile(File textFile) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = new FileInputStream(textFile);
            if (is != null) {
                InputStreamReader sr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(sr);
                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// -1 marks that no sort item was chosen, so the fragment loop below is skipped.
		int sortType = -1;
		switch (item.getItemId()) {
		case R.id.places_sort_by_price:
			sortType = PlacesFragment.SORT_BY_PRICE;
			break;
		case R.id.places_sort_by_distance:
			sortType = PlacesFragment.SORT_BY_DISTANCE;
			break;
		case R.id.transport_map_copyright:
		    File transportMapCopyrightFile = new File(MainActivity.CONTENT_DIR_PATH + "/CopyrightTransportMap.txt");
	        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	        builder1.setMessage(loadTextFile(transportMapCopyrightFile));
	        builder1.setCancelable(true);
	        builder1.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(final DialogInterface dialog, final int which) {
	                   dialog.dismiss();
	               }
	           });
	        AlertDialog alert11 = builder1.create();
	        alert11.show();		    
		    return true;
		}
		if (sortType != -1) {
			// Only tabs already shown have a fragment; unvisited tabs have null, which fails
			// instanceof, and they start later with PlacesFragment's default price sort.
			for (TabInfo tabInfo : mapTabInfo.values()) {
				if (tabInfo.getFragment() instanceof PlacesFragment) {
					((PlacesFragment) tabInfo.getFragment()).setSortType(sortType);
				}
			}
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back under the same "places_tab" key in onCreate.
		outState.putString("places_tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * The whole build runs in one try, so an exception prints a stack trace and leaves only the
	 * tabs added before it.
	 */
	private void initialiseTabHost() {
		try {
			mTabHost = (TabHost) findViewById(R.id.places_tabhost);
			mTabHost.setup();

			TabInfo tabInfo;
			TabHost.TabSpec tabSpec;
			Bundle args;

			// Restaurants

			args = new Bundle();
			args.putInt(PlacesFragment.CATEGORY_TAG,
					PlacesFragment.CATEGORY_RESTAURANTS);
			TextView tabTitle = new TextView(this);
			tabTitle.setText("Restaurants");
			PlacesActivity.this.addTab(mTabHost, tabSpec = mTabHost.newTabSpec("RestaurantsTab")
									.setIndicator("Restaurants", Helpers.getDrawable(this, R.drawable.tab_restaurant)),
									(tabInfo = new TabInfo("RestaurantsTab",
											PlacesFragment.class, args)));
			mapTabInfo.put(tabInfo.getTag(), tabInfo);

			// Bars

			args = new Bundle();
			args.putInt(PlacesFragment.CATEGORY_TAG, PlacesFragment.CATEGORY_BARS);
			TextView tabTitle1 = new TextView(this);
			tabTitle1.setText("Bars");
			
			PlacesActivity.this.addTab(mTabHost, tabSpec = mTabHost.newTabSpec("BarsTab")
							.setIndicator("Bars", Helpers.getDrawable(this, R.drawable.tab_bar)),
							(tabInfo = new TabInfo("BarsTab", PlacesFragment.class, args)));
			
			mapTabInfo.put(tabInfo.getTag(), tabInfo);

			// Hotels

			args = new Bundle();
			args.putInt(PlacesFragment.CATEGORY_TAG, PlacesFragment.CATEGORY_HOTELS);
			
			TextView tabTitle2 = new TextView(this);
			tabTitle2.setText("Hotels");
			
			PlacesActivity.this.addTab(mTabHost, tabSpec = mTabHost.newTabSpec("HotelsTab")
							.setIndicator("Hotels", Helpers.getDrawable(this, R.drawable.tab_hotel)),
							(tabInfo = new TabInfo("HotelsTab", PlacesFragment.class,
									args)));
			mapTabInfo.put(tabInfo.getTag(), tabInfo);

			// Events
			if (TravellerAudioGuideActivity.getContent(this).getEvents()
					.size() > 0) {
				args = new Bundle();
				args.putInt(PlacesFragment.CATEGORY_TAG, EventsFragment.CATEGORY_EVENTS);
				TextView tabTitle3 = new TextView(this);
				tabTitle3.setText("Events");
				PlacesActivity.this.addTab(mTabHost, tabSpec = mTabHost.newTabSpec("EventsTab")
								.setIndicator("Events", Helpers.getDrawable(this, R.drawable.lang_dates_32)),
								(tabInfo = new TabInfo("EventsTab",
										EventsFragment.class, args)));				
				mapTabInfo.put(tabInfo.getTag(), tabInfo);
			}

			// The Transport tab depends on this file's presence at build time.
			File transportMapFile = new File(MainActivity.CONTENT_DIR_PATH+"/TransportMap.gif");
			if (transportMapFile.exists()) {
				args = new Bundle();
				args.putInt(PlacesFragment.CATEGORY_TAG, TransportFragment.CATEGORY_TRANSPORT);
				TextView tabTitle4 = new TextView(this);
				tabTitle4.setText("Transport");
				PlacesActivity.this.addTab(mTabHost, tabSpec = mTabHost.newTabSpec("TransportTab")
								.setIndicator("Transport", Helpers.getDrawable(this, R.drawable.train_icon_32)),
								(tabInfo = new TabInfo("TransportTab",
										TransportFragment.class, args)));				
				mapTabInfo.put(tabInfo.getTag(), tabInfo);
			}
			// Default to first tab
			this.onTabChanged("RestaurantsTab");

			mTabHost.setOnTabChangedListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * After recreation the FragmentManager may already hold a fragment under this tag. It is
	 * reused in TabInfo but detached, so that only the tab chosen by onTabChanged is shown.
	 * executePendingTransactions applies the detach before the next tab is added.
	 */
	private void addTab(TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(new TabFactory(PlacesActivity.this));
		String tag = tabSpec.getTag();

		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state. If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		tabInfo.setFragment(getSupportFragmentManager().findFragmentByTag(tag));
		if (tabInfo.getFragment() != null && !tabInfo.getFragment().isDetached()) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.detach(tabInfo.getFragment());
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}

		tabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tag) {
		activeTag = tag;
		TabInfo newTab = this.mapTabInfo.get(tag);
		// Identity comparison, so reselecting the current tab does nothing.
		if (mLastTab != newTab) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (mLastTab != null) {
				if (mLastTab.getFragment() != null) {
					ft.detach(mLastTab.getFragment());
				}
			}
			if (newTab != null) {
				if (newTab.getFragment() == null) {
					// The new fragment is added under its tab tag, which lets addTab find it again
					// by findFragmentByTag after recreation.
					newTab.setFragment(Fragment.instantiate(PlacesActivity.this,
							newTab.getClazz().getName(), newTab.getArgs()));
					newTab.getFragment().setArguments(newTab.getArgs());
					ft.add(R.id.places_realtabcontent, newTab.getFragment(),
							newTab.getTag());
				} else {
					ft.attach(newTab.getFragment());
				}
			}

			mLastTab = newTab;
			ft.commit();
			// Runs the transaction now so the fragment's view exists before this method returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		// Tab content is an empty placeholder; the real content is a fragment
		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			// Zero minimums keep the placeholder from taking space over the fragment container.
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

}
