// Stand-in for Google Play services Api (a watch link, not served): names an API to add to a client.
package com.google.android.gms.common.api;

public final class Api {
}
