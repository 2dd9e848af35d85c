// Stand-in for Google Play services Wearable (a watch, not served): the query succeeds and finds no node.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class Wearable {
	public static final Api API = new Api();

	public static final NodeApi NodeApi = new NodeApi() {
		@Override
		public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
			return new PendingResult<GetConnectedNodesResult>() {
				@Override
				public GetConnectedNodesResult await() {
					return new GetConnectedNodesResult() {
						@Override
						public Status getStatus() {
							return new Status(true);
						}

						@Override
						public List<Node> getNodes() {
							// The result is always a successful status with an empty node list,
							// whatever watches are paired.
							return new ArrayList<Node>();
						}
					};
				}
			};
		}
	};
}
