/*
 * Callback that receives the refreshed map of user ids to their shared location lists.
 */
package com.obroren.ObroRen.Warsaw;

import android.location.Location;

import java.util.HashMap;
import java.util.Vector;

public interface LocationSharingServiceListener {
	public void onUpdatedSharedLocation(HashMap<String, Vector<Location>> locations);
}
