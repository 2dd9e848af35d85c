package com.obroren.ObroRen.Warsaw;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The "About" screen: a TextFragment showing the about page, placed in the window's content view.
 */
public class InfoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("About");
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			// TextFragment takes the raw resource to show from this argument key; a different
			// resource id shows a different page here.
			args.putInt(TextFragment.RESOURCE_ID_TAG, R.raw.about);
			TextFragment fragment = new TextFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
