/*
 * Preference screen that shows the app settings in portrait and wires three preferences to
 * actions. Changing the orientation preference applies the new orientation to this screen right
 * away. The two reset entries each open a confirmation dialog. One clears the visited state of
 * every point of interest and saves it. The other clears the in-memory walking path and deletes
 * the stored paths of the active guide. The same shared content object and path list are used by
 * other screens.
 */
package com.obroren.ObroRen.Warsaw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

public class Settings extends PreferenceActivity  {
	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// A window feature must be requested before the content view is set, so this runs
			// before super.onCreate and before the preferences are inflated.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch ( Exception ex ) { ex.printStackTrace(); }
		
		super.onCreate(savedInstanceState);
		// The screen always opens in portrait; the orientation preference takes effect only when
		// it is changed here.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		try { 
			addPreferencesFromResource(R.xml.preferences);
			getListView().setBackgroundResource(R.drawable.app_background_ics);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// interface orientation toggle listener
		Preference orientationPref = findPreference("prefInterfaceOrientation");
		// Maps the stored values "auto", "landscape" and "portrait" to sensor, landscape and
		// portrait; any other value leaves the orientation unchanged, and returning true lets the
		// new value be saved.
		orientationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.toString().equals("auto")) {
					Settings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else if (newValue.toString().equals("landscape")) {
					Settings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (newValue.toString().equals("portrait")) {
					Settings.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				return true;
			}
		});
		// reset visited tracking
		final Preference resetVisitedPref = findPreference("prefResetVisited");
		// Returning true marks the click as handled; the dialog itself is built on the UI thread.
		resetVisitedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder( Settings.this );
						builder.setTitle("Question");
						builder.setMessage("Visited status for all POIs is about to be erased, please confirm.");
						// One listener serves both buttons and branches on the button ID passed in
						// which.
						DialogInterface.OnClickListener resetDialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// clearing the visited timestamps
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Clears the visited flag and sets the visit time to
												// 0 for every point of interest, then saves the new
												// state and resets the cached content list.
												for (LocationDescriptor ld :TravellerAudioGuideActivity.getContent(Settings.this).getPointsOfInterest().values() ) {
													ld.setVisited(false);
													ld.setTimeVisited( 0 );
												}
												TravellerAudioGuideActivity.getContent(Settings.this).savePOIsState();
												TravellerAudioGuideActivity.resetContentList();
												Helpers.showToast( Settings.this, "POIs status was reseted" );
											}
										});                                        		
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										dialog.dismiss();
										break;
								}
							}
						};
						builder.setPositiveButton("Reset", resetDialogListener);
						builder.setNegativeButton("Cancel", resetDialogListener);
						builder.show();
					}
				
				});
			return true;
			}
		});   
		
		// reset paths tracking
		final Preference resetPathPref = findPreference("prefResetPaths");
		resetPathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder( Settings.this );
							builder.setTitle("Question");
							builder.setMessage("All stored waliking paths for the active guide are about to be deleted, please confirm.");
							DialogInterface.OnClickListener resetDialogListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														// Holds the list lock through the clear, the
														// database delete and the file save for the current
														// guide, so a concurrent path load cannot refill the
														// list partway through.
														synchronized ( PathOverlay.locations ) {
															PathOverlay.locations.clear();
															PathOverlayHelper.deleteDB( TravellerAudioGuideActivity.getContent(Settings.this).getID(), true );
															PathOverlayHelper.saveToFile( TravellerAudioGuideActivity.getContent(Settings.this).getID() );
														}
													} catch (Exception e) {
														// Any failure is only logged, and the confirmation
														// toast is shown either way.
														Helpers.saveStackToFile(e);
													};
													Helpers.showToast( Settings.this, "Walking paths were reseted" );
												}
											});
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											dialog.dismiss();
											break;
									}
								}
							};
							builder.setPositiveButton("Reset", resetDialogListener);
							builder.setNegativeButton("Cancel", resetDialogListener);
							builder.show();
						}
					});
				return true;
			}
		});
		
		// Opens the preference file named after the package with the "_preferences" suffix, which
		// is the default file that PreferenceActivity writes to.
		prefs = this.getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
	}
	
	/**
	 * Sets a checkbox preference by key, and does nothing when no preference has that key.
	 */
	private void setPrefBoolean(String prefName, boolean value) {
        CheckBoxPreference c = (CheckBoxPreference) getPreferenceScreen().findPreference(prefName);
        if (c != null) {
            c.setChecked(value);
        }
    }
}
