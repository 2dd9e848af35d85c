package com.obroren.ObroRen.Warsaw;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the guide's transport map: a TransportFragment in this screen's container.
 */
public class TransportActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Transport");
		// The layout must supply transport_container, the view the fragment is added to below.
		setContentView(R.layout.transport_activity);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.transport_container, new TransportFragment()).commit();
		}
	}
}
