// Stands in for the Play Store's billing service, which can't be had here. It keeps owned purchases in
// memory and answers unpaid: every buy ends as the user cancelling until a test's own call setPaid(true).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final List<JSONObject> owned = new ArrayList<>();
	private boolean paid;
	/** The buy screen's last result, for the host to hand back to the activity. */
	public int resultCode;
	public Intent resultData;

	public BillingStandIn(Context context) {
		this.context = context;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		// Unlike the Play Store, which adds a purchase only after the user confirms on the buy
		// screen, this adds it here when paid and fixes the screen's result in advance; BUY_INTENT
		// opens no buy screen.
		resultData = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
		resultCode = paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		if (paid) {
			JSONObject purchase = new JSONObject(Map.of("orderId", UUID.randomUUID().toString(), "productId", sku,
					"purchaseTime", System.currentTimeMillis(), "purchaseToken", UUID.randomUUID().toString(),
					"developerPayload", developerPayload));
			owned.add(purchase);
			resultData.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>();
		for (JSONObject purchase : owned) {
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.removeIf(purchase -> purchase.optString("purchaseToken").equals(purchaseToken)) ? 0 : 8;
	}
}
