// Stand-in for Google Play services PendingResult (a watch link, not served): the result is ready at once.
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
	R await();
}
