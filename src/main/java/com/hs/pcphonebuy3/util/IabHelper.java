/*
 * Connects to the billing service and then lets the app list owned items, buy one and consume it.
 * startSetup must bind first: every later call goes through the service field, which
 * onServiceConnected fills and dispose clears. queryInventoryAsync and consumeAsync call the
 * service on a new thread and post the result to the main looper. launchPurchaseFlow calls the
 * service on the caller's thread, starts the buy screen, and keeps the request code and listener
 * until handleActivityResult, fed from the activity's onActivityResult, hands back the purchase.
 * Every outcome reaches a listener as an IabResult, with the helper's own negative codes for local
 * failures.
 */
package com.hs.pcphonebuy3.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Wraps the Play Store's in-app billing service, API version 3, for items of type "inapp":
 * calls that wait for the service run on a background thread and answer on the main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * The helper's own codes, used when a service call throws or its answer can't be read;
	 * IabResult treats them as failure, like any non-zero code.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String signatureBase64;
	/**
	 * Tied to the main looper, so results from the worker threads reach listeners on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	/**
	 * requestCode and purchaseListener hold the one pending purchase; a second launchPurchaseFlow
	 * before the result comes replaces both.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// The binding is tied to the application context, which outlives any one activity that
		// builds the helper.
		this.context = context.getApplicationContext();
		signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface can give null, and then setup reports billing unavailable without
				// calling the service.
				service = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (service != null)
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Android delivers connection callbacks on the main thread, so the listener is
				// called there.
				listener.onIabSetupFinished(new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// No listener hears of the loss; calls made in the meantime throw on the null
				// field and end in their catch blocks.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding fails, the listener is called at once on the caller's thread, and the
		// connection is dropped so that dispose won't unbind it.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * A second call only resets the fields again, since the connection is null by then.
	 */
	public void dispose() {
		if (serviceConnection != null)
			context.unbindService(serviceConnection);
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			Inventory inventory = new Inventory();
			IabResult result = queryPurchases(inventory);
			// The inventory is passed along even on failure, and it is then empty or only partly
			// filled.
			mainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) {
		try {
			// A null continuation token asks for the first page, and no later page is requested.
			// If setup hasn't connected, the null service throws, and the catch turns that into
			// IABHELPER_REMOTE_EXCEPTION.
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = responseCode(owned);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// The two lists are parallel: entry i of each is the same purchase. A missing
				// list, or a data list shorter than the sku list, throws into the catch; a
				// repeated sku keeps its last entry.
				ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for (int i = 0; i < skus.size(); i++)
					inventory.purchases.put(skus.get(i), new Purchase(data.get(i)));
			}
			return new IabResult(response, "Inventory refresh");
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Inventory refresh: " + e);
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		IabResult result;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = responseCode(buy);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// These are stored only once the service has agreed, so a refused buy never leaves
				// a pending listener for handleActivityResult.
				this.requestCode = requestCode;
				purchaseListener = listener;
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku);
		} catch (Exception e) {
			// The exception may come after the listener was stored, from
			// startIntentSenderForResult, so the listener is dropped again and a later activity
			// result is ignored.
			purchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
		}
		// Failures reach the listener synchronously, before this method returns; success reaches
		// it later through handleActivityResult.
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// false tells the activity the result isn't the helper's: either another request code, or
		// no purchase is pending.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener is called, so a repeated result returns false.
		purchaseListener = null;
		// A missing RESPONSE_CODE counts as OK, so RESULT_OK with no code goes on to read the
		// purchase data.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : responseCode(data.getExtras());
		if (debugLog)
			Log.d("IabHelper", "Purchase result " + resultCode + ", response " + response);
		// For BillingStandIn's unpaid answer, RESULT_CANCELED with RESPONSE_CODE 1, this branch
		// passes on response 1, which is a failure.
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed or cancelled"), null);
			return true;
		}
		try {
			// A missing or malformed INAPP_PURCHASE_DATA makes the JSON parse throw, and that is
			// reported as IABHELPER_BAD_RESPONSE.
			Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful"), purchase);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(() -> {
			IabResult result = consume(purchase);
			mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		try {
			// The service is sent only the token, and its code goes out unchanged; the sku only
			// labels the message.
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			return new IabResult(response, "Consume " + purchase.getSku());
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume " + purchase.getSku() + ": " + e);
		}
	}

	// the service gives the code as an int or a long, and none for success
	private static int responseCode(Bundle bundle) {
		// A null bundle is treated like a missing key, so it also gives OK; a Long 6, for example,
		// gives 6.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}
}
