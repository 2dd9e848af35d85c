/*
 * Shows the transport map image from the content directory in a pan-and-zoom view and keeps the
 * user's position across pauses. onCreateView inflates the layout and sets the view to fit the
 * screen. onResume hides the ad view when ads are off, then calls updateContent, which decodes the
 * map file and restores a saved 3x3 display matrix from shared preferences. onPause writes the
 * current scale and display matrix back to those preferences. The matrix keys start with
 * MainActivity.CONTENT_DIR_PATH, so each content directory keeps its own map position.
 * updateContent uses the view found in onCreateView, so it relies on that call having run first.
 */
package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.sephiroth.android.library.imagezoom.utils.DecodeUtils;

import java.io.File;

public class TransportFragment extends Fragment {
    /* Image View */
	private ImageViewTouch transportMapImage = null;
	/**
	 * Rebuilt on each updateContent call, either from the saved preference values or as a new
	 * identity matrix.
	 */
	private Matrix imageMatrix;

    public static final int CATEGORY_TRANSPORT = 4;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		
		// Without a parent container there is nothing to attach to, so no view is inflated and
		// transportMapImage stays null.
		if (container == null) return null;

        v = inflater.inflate(R.layout.transport_tab_fragment_layout, container, false);
		
		if (v != null) {
			transportMapImage = (ImageViewTouch) v.findViewById(R.id.transport_map);
			transportMapImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);			
		}		
	
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		/*
		 * user may have moved the map, so we store the map's location
		 */
		SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
	    
		SharedPreferences.Editor editor = prefs.edit();
	    
		editor.putFloat("TransportMapScale", transportMapImage.getScale());

		// Matrix.getValues fills the nine entries row by row; they are saved under the keys
		// <CONTENT_DIR_PATH>:MatrixValue0 through <CONTENT_DIR_PATH>:MatrixValue8, which
		// updateContent reads back.
		float[] matrixValues = new float[9];  /* 3x3 matrix */
		transportMapImage.getDisplayMatrix().getValues(matrixValues);
		
		for (int i=0; i<matrixValues.length; i++) {
			editor.putFloat(MainActivity.CONTENT_DIR_PATH  + ":" + "MatrixValue" +  String.valueOf(i), matrixValues[i]);
		}
	    	    
	    // commit writes synchronously, so the values are stored before the fragment finishes
	    // pausing.
	    editor.commit();
	    
		super.onPause();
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
		
		// The ad view is hidden if any one of the three checks reports that ads are off.
		if (MainActivity.AdsRemoved || MainActivity.FacebookLike || Helpers.checkIfAdsRemoved(getActivity())) {
		
            View transport_ad_view = getActivity().findViewById(R.id.transport_ad_view);
            if (transport_ad_view != null) {
                // setting to GONE will save space as well; setting to INVISIBLE still leaves free space for the view
                transport_ad_view.setVisibility(View.GONE);
                ViewParent parent = transport_ad_view.getParent();
                // The view is removed from its parent only when that parent is a LinearLayout;
                // otherwise it is just marked GONE.
                if (parent instanceof LinearLayout) {
                    ((LinearLayout) parent).removeView(transport_ad_view);
                }
            }            
		}
		// The map is decoded again on every resume, so a changed file or a newly saved matrix is
		// picked up.
		updateContent();
	}

	public void updateContent()
	{		
		/* Read the large map image */
		File mapFile = new File(MainActivity.CONTENT_DIR_PATH + "/TransportMap.gif");		
		
		// If the map file is missing, nothing is loaded and no message is shown.
		if (mapFile.exists()) {
			
			Bitmap b = DecodeUtils.decode(getActivity(), Uri.fromFile(mapFile), -1, -1);	   
						
			if (b != null) {	
				SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);

				// MatrixValue0 acts as the marker that a matrix was saved; without it the identity
				// matrix is used.
				if (!(prefs.contains(MainActivity.CONTENT_DIR_PATH + ":" + "MatrixValue0"))) {
					imageMatrix = new Matrix();
				} else {					
					float[] matrixValues = new float[9];

					for (int i=0; i<matrixValues.length; i++) {
						matrixValues[i] = prefs.getFloat(MainActivity.CONTENT_DIR_PATH  + ":" + "MatrixValue" +  String.valueOf(i), 0);
					}
					
					imageMatrix = new Matrix();
					imageMatrix.setValues(matrixValues);
				}
				
				// An identity matrix is passed as null, so the view applies its own fit-to-screen
				// layout; any other matrix restores the saved pan and zoom.
				transportMapImage.setImageBitmap(b, imageMatrix.isIdentity() ? null : imageMatrix, -1, -1);
	    	} else {
	    		// Shown only when the file exists but cannot be decoded.
	    		Toast.makeText(getActivity(), "Failed to load the transport map", Toast.LENGTH_LONG).show();
	    	}	    	
		}	
	}
}
