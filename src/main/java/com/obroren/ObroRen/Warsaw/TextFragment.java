/*
 * Shows an HTML resource, chosen by id, in a WebView. The id comes from the arguments, the saved
 * state or the view bundle, is saved again in onSaveInstanceState, and is loaded each time the
 * fragment resumes; the view must already exist then, since updateContent looks up the WebView
 * through getView().
 */
package com.obroren.ObroRen.Warsaw;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

public class TextFragment extends Fragment {

	public static final String RESOURCE_ID_TAG = "resourceToLoad";
	/**
	 * helper member to store resource id
	 */
	private int resourceToShow = -1;
	/**
	 * reference to WebView used to present content of the loaded resource
	 */
	private WebView textWebView = null;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    	if(container==null) {
    		return null;
    	}
    	// The icon is copied only when the file is missing, so later views reuse the existing
    	// copy.
    	File f = new File(Environment.getExternalStorageDirectory()+"/TAGdata/images/tag_icon.png");
    	if (!f.exists())
    		Helpers.copyResourceToFile(getActivity(), R.drawable.tag_icon, f.getAbsolutePath());
        if(bundle!=null)
        	resourceToShow=bundle.getInt(RESOURCE_ID_TAG,resourceToShow);
		View view = inflater.inflate(R.layout.tab_fragment_layout,container,false);		
		return view;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(savedInstanceState!=null)
        	resourceToShow=savedInstanceState.getInt(RESOURCE_ID_TAG,resourceToShow);
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		// -1 means no resource was set, so nothing is stored and a restore keeps the default.
		if(resourceToShow!=-1)
			outState.putInt(RESOURCE_ID_TAG, resourceToShow);
		super.onSaveInstanceState(outState);
	}
    
    @Override
    public void setArguments(Bundle args) {
    	super.setArguments(args);
        // Passing the current id as the default keeps it when the bundle lacks the key.
        if(args!=null)
        	resourceToShow=args.getInt(RESOURCE_ID_TAG,resourceToShow);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        updateContent();        
    }
    
    /**
     * method for updating html content of this fragment.
     * executed in onResume
     */
    public void updateContent() {
        //load new content
        textWebView = (WebView)getView().findViewById(R.id.webViewText);
        textWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);   
        
        // Stays null if loading throws, and then the WebView keeps its previous content.
        String textContent=null;
        try {
			textContent=Helpers.loadResourceAsString(getActivity().getApplicationContext(), resourceToShow);
		} catch (IOException e) { e.printStackTrace(); }
        if (textContent!=null) {
    	  	textWebView.getSettings().setJavaScriptEnabled(true);
    	  	// Relative links in the HTML resolve against TAGdata/images, the directory that
    	  	// onCreateView copies tag_icon.png into.
    	  	textWebView.loadDataWithBaseURL("file://"+Environment.getExternalStorageDirectory()+"/TAGdata/images/", textContent, "text/html", "utf-8", "");
        }
    }
    
}
