// Stand-in for Google Play services ConnectionResult (a watch link, not served): never produced, as
// connecting always succeeds.
package com.google.android.gms.common;

public class ConnectionResult {
}
