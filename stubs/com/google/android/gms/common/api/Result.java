// Stand-in for Google Play services Result (a watch link, not served).
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
