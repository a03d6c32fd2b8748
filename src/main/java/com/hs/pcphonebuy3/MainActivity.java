/*
 * Sells seven consumable in-app items through IabHelper and reports each one to a server for the
 * logged-in id. When setup succeeds, the inventory is queried so that an item still owned from
 * earlier is consumed. A button press opens the purchase flow, and its result comes back through
 * onActivityResult to the helper. After the payload is checked, the purchase is consumed, and
 * consuming it sends a record through SendPurchaseThread, whose message hides the progress overlay
 * and shows a toast. All listeners share mHelper, which onDestroy sets to null, and each one stops
 * when it finds mHelper null.
 */
package com.hs.pcphonebuy3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hs.pcphonebuy3.network.SendPurchaseThread;
import com.hs.pcphonebuy3.util.IabHelper;
import com.hs.pcphonebuy3.util.IabResult;
import com.hs.pcphonebuy3.util.Inventory;
import com.hs.pcphonebuy3.util.Purchase;

public class MainActivity extends Activity {
	private MainActivity context;

	private Button button_oneMonth_200m, button_oneMonth, button_threeMonths, button_sixMonths, 
				   button_oneMonth_5g, button_threeMonths_5g, button_sixMonths_5g;

	// Request code passed to the purchase flow
	private final int RC_REQUEST = 4004;
	/**
	 * Product ids given to launchPurchaseFlow, also used to find owned items in the inventory and
	 * to recognize finished purchases.
	 */
	private final String ONE_MONTH_200m = "one1month_200m";
	private final String ONE_MONTH = "one1month";
	private final String THREE_MONTH = "three3month";
	private final String SIX_MONTH = "six6month";
	private final String ONE_MONTH_5g = "one1month_5g";
	private final String THREE_MONTH_5g = "three3month_5g";
	private final String SIX_MONTH_5g = "six6month_5g";
	
	private IabHelper mHelper;
	private RelativeLayout layout_progress;
	/**
	 * payload goes with every purchase and must come back unchanged for verifyDeveloperPayload to
	 * accept it; id is the login id that starts each provisioning record.
	 */
	private String payload = "abcd1234", id;
	private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		init();
		initPurchase();
		setListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting mHelper to null is the signal every asynchronous listener checks to stop work
		// once the activity is gone.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After onDestroy the result is dropped without reaching super.
		if (mHelper == null)
			return;
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so pass it on to the default handling
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.v("---", "onActivityResult handled by IABUtil.");
		}
	}

	private void init() {
		context = this;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Empty when no login has been saved; LoginActivity writes this key after a successful
		// login.
		id = prefs.getString("id", "");
		
		button_oneMonth_200m = findViewById(R.id.button_oneMonth_200m);
		button_oneMonth = findViewById(R.id.button_oneMonth);
		button_threeMonths = findViewById(R.id.button_threeMonths);
		button_sixMonths = findViewById(R.id.button_sixMonths);
		button_oneMonth_5g = findViewById(R.id.button_oneMonth_5g);
		button_threeMonths_5g = findViewById(R.id.button_threeMonths_5g);
		button_sixMonths_5g = findViewById(R.id.button_sixMonths_5g);
		layout_progress = findViewById(R.id.layout_progress);
	}
	
	private void initPurchase() {
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		
		// Setup runs asynchronously; only a successful setup leads to the inventory query that
		// consumes items left unconsumed.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.v("---", "Setup finished");
				if (!result.isSuccess()) {
					Log.v("---", "problem setting up in app billing : " + result);
				} else {
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper != null)
						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}
	
	private void setListener() {
		// The seven buttons differ only in SKU; each starts the store purchase UI with the same
		// request code, listener and payload.
		button_oneMonth_200m.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.launchPurchaseFlow(context, ONE_MONTH_200m, RC_REQUEST, 
		    			   purchaseFinishedListener, payload);
			}
		});
		button_oneMonth.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.launchPurchaseFlow(context, ONE_MONTH, RC_REQUEST, 
	    			   					   purchaseFinishedListener, payload);
			}
		});
		button_threeMonths.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.launchPurchaseFlow(context, THREE_MONTH, RC_REQUEST, 
		    			   					purchaseFinishedListener, payload);
			}
		});
		button_sixMonths.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.launchPurchaseFlow(context, SIX_MONTH, RC_REQUEST, 
	    			   					   purchaseFinishedListener, payload);
			}
		});
		button_oneMonth_5g.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.launchPurchaseFlow(context, ONE_MONTH_5g, RC_REQUEST, 
		    			   					purchaseFinishedListener, payload);
			}
		});	
		button_threeMonths_5g.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.launchPurchaseFlow(context, THREE_MONTH_5g, RC_REQUEST, 
						   purchaseFinishedListener, payload);
			}
		});
		button_sixMonths_5g.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.launchPurchaseFlow(context, SIX_MONTH_5g, RC_REQUEST, 
    			   purchaseFinishedListener, payload);
			}
		});
	}
 
	/*
	 * if an owned item is still unconsumed, consume it
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.v("---", "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.v("---", "Failed to query inventory: " + result);
			} else {
				Log.d("---", "Query inventory was successful.");

				/*
				 * Check for items we own. Notice that for each purchase, we check
				 * the developer payload to see if it's correct! See
				 * verifyDeveloperPayload().
				 */

				// Only the first owned item is consumed
				Purchase ONE_MONTH_200m_premium = inventory.getPurchase(ONE_MONTH_200m);
				// SKUs are checked in a fixed order and only the first one owned is looked at.
				// Owning both three3month and six6month consumes only three3month now, and
				// six6month waits for a later query. If that first owned item fails the payload
				// check, nothing is consumed in this pass.
				if (inventory.hasPurchase(ONE_MONTH_200m)) {
					if (ONE_MONTH_200m_premium != null && verifyDeveloperPayload(ONE_MONTH_200m_premium)) {
						Log.v("---", "We have gas. Consuming it.");
							mHelper.consumeAsync(inventory.getPurchase(ONE_MONTH_200m), 
												 consumeFinishedListener);
					}
				} else {
					Purchase ONE_MONTH_premium = inventory.getPurchase(ONE_MONTH);
					if (inventory.hasPurchase(ONE_MONTH)) {
						if (ONE_MONTH_premium != null && verifyDeveloperPayload(ONE_MONTH_premium)) {
							Log.v("---", "We have gas. Consuming it.");
								mHelper.consumeAsync(inventory.getPurchase(ONE_MONTH),
													 consumeFinishedListener);
						}
					} else {
						Purchase THREE_MONTH_premium = inventory.getPurchase(THREE_MONTH);
						if (inventory.hasPurchase(THREE_MONTH)) {
							if (THREE_MONTH_premium != null && verifyDeveloperPayload(THREE_MONTH_premium)) {
								Log.v("---", "We have gas. Consuming it.");
									mHelper.consumeAsync(inventory.getPurchase(THREE_MONTH),
														 consumeFinishedListener);
							}
						} else {
							Purchase SIX_MONTH_premium = inventory.getPurchase(SIX_MONTH);
							if (inventory.hasPurchase(SIX_MONTH)) {
								if (SIX_MONTH_premium != null && verifyDeveloperPayload(SIX_MONTH_premium)) {
									Log.v("---", "We have gas. Consuming it.");
										mHelper.consumeAsync(inventory.getPurchase(SIX_MONTH),
															 consumeFinishedListener);
								}
							} else {
								Purchase ONE_MONTH_5g_premium = inventory.getPurchase(ONE_MONTH_5g);
								if (inventory.hasPurchase(ONE_MONTH_5g)) {
									if (ONE_MONTH_5g_premium != null && verifyDeveloperPayload(ONE_MONTH_5g_premium)) {
										Log.v("---", "We have gas. Consuming it.");
											mHelper.consumeAsync(inventory.getPurchase(ONE_MONTH_5g),
														         consumeFinishedListener);
									}
								} else {
									Purchase THREE_MONTH_5g_premium = inventory.getPurchase(THREE_MONTH_5g);
									if (inventory.hasPurchase(THREE_MONTH_5g)) {
										if (THREE_MONTH_5g_premium != null && verifyDeveloperPayload(THREE_MONTH_5g_premium)) {
											Log.v("---", "We have gas. Consuming it.");
												mHelper.consumeAsync(inventory.getPurchase(THREE_MONTH_5g),
																	 consumeFinishedListener);
										}
									} else {
										Purchase SIX_MONTH_5g_premium = inventory.getPurchase(SIX_MONTH_5g);
										if (inventory.hasPurchase(SIX_MONTH_5g)) {
											if (SIX_MONTH_5g_premium != null && verifyDeveloperPayload(SIX_MONTH_5g_premium)) {
												Log.v("---", "We have gas. Consuming it.");
													mHelper.consumeAsync(inventory.getPurchase(SIX_MONTH_5g),
																		 consumeFinishedListener);
											}
										}
									}
								}						
							}
						}
					}
				}
			}
		}
	};  
	
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.v("---", "Purchase finished: " + result + ", purchase: " + purchase);
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) 
				return;

			if (result.isFailure()) 
				Log.v("---", "Error purchasing: " + result);
			else {
				if (!verifyDeveloperPayload(purchase))
					Log.v("---", "Error purchasing. Authenticity verification failed.");
				else {
					Log.v("---", "Purchase successful.");

					// All seven SKUs are listed, so every verified purchase is consumed at once.
					// The progress overlay stays up until the handler receives a message from
					// SendPurchaseThread.
					if (purchase.getSku().equals(ONE_MONTH)  || purchase.getSku().equals(THREE_MONTH)
							|| purchase.getSku().equals(SIX_MONTH) || purchase.getSku().equals(ONE_MONTH_5g) 
							|| purchase.getSku().equals(THREE_MONTH_5g) || purchase.getSku().equals(SIX_MONTH_5g)
							|| purchase.getSku().equals(ONE_MONTH_200m)) {
						Log.v("---", "Purchase is ont month. Starting one month consumption.");
							mHelper.consumeAsync(purchase, consumeFinishedListener);
							showProgressBar();
					}
				}
			}
		}
	};
	
	IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.v("---", "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) 
				return;

			if (result.isSuccess()) {
				/*
				 * Send the purchase details (id, sku, order id, purchase time)
				 * to the server to provision them to the user's account.
				 */
				Log.d("---", "Consumption successful. Provisioning.");
				// Fields are joined by commas in this order: id user1, SKU one1month, order id A1
				// and time 1500 give "user1,one1month,A1,1500".
				String purchaseInfos = id + "," + purchase.getSku() + "," + purchase.getOrderId()
									   + "," + purchase.getPurchaseTime();
				// Also runs for items consumed after the startup inventory query, where no
				// progress overlay was shown.
				new SendPurchaseThread(handler, id, purchaseInfos);

			} else {
				Log.v("---", "Error while consuming: " + result);
			}
			Log.v("---", "End consumption flow.");
		}
	};
	
	/**
	 * True only when the payload returned with the purchase is exactly equal to this activity's
	 * payload string.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return (payload.equals(this.payload)) ? true : false;
	}
	
	private void showProgressBar() {
		layout_progress.setVisibility(View.VISIBLE);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The overlay is hidden for every message, so the wait ends on both success and
			// failure.
			layout_progress.setVisibility(View.GONE);
			switch (msg.what) {
			// Code 1 reports success using the "end" string from the message's Bundle; code 2
			// reports that the purchase was not sent.
			case 1:
				Toast.makeText(context, getString(R.string.purchase_send, msg.getData().getString("end")),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(context, R.string.purchase_nosend, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
