// Stand-in for Google Play services Status (a watch link, not served): the outcome of a call.
package com.google.android.gms.common.api;

public final class Status {
	private final boolean success;

	public Status(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
