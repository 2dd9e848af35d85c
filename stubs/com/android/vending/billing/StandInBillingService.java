// Stand-in for the store's billing service (not served), bound only by a test on purpose: it answers
// unpaid - nothing owned, the SKU's price, and every buy request refused.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingService extends Service {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final String PRICE = "$0.99";

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					JSONObject detail = new JSONObject();
					detail.put("productId", sku);
					detail.put("type", type);
					detail.put("price", PRICE);
					details.add(detail.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle result = new Bundle();
			// Every buy request gets response code 3 and no BUY_INTENT, whereas the store's
			// service would hand back a purchase intent.
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			// No purchases are ever listed, so the app always sees the item as not owned.
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
