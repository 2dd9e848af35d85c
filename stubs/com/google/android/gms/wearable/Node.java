// Stand-in for Google Play services wearable Node (a watch, not served): none is ever connected.
package com.google.android.gms.wearable;

public interface Node {
}
