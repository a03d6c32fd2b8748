/*
 * Drives MainActivity's purchase of the three-month plan, with BillingStandIn bound as the billing
 * service and the account server from ServerTest holding the members file. Each test makes billing
 * pay or not and taps the plan. It then hands back the result that getBuyIntent fixed as the
 * activity result and checks the toast, the progress layout, the members file, and whether billing
 * still holds the purchase.
 */
package com.hs.pcphonebuy3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.BillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {
	private BillingStandIn billing;

	@Before
	public void registerBilling() {
		Application app = RuntimeEnvironment.getApplication();
		billing = new BillingStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		prefs.edit().putString("id", "kim").commit();
	}

	private MainActivity tapThreeMonths() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.button_threeMonths).performClick();
		return activity;
	}

	private void handBack(MainActivity activity) {
		// Replays the buy screen's result; handleActivityResult ignores it unless 4004 is the
		// request code MainActivity passed to launchPurchaseFlow.
		shadowOf(activity).callOnActivityResult(4004, billing.resultCode, billing.resultData);
	}

	private String membersFile() {
		try {
			return new String(Files.readAllBytes(members.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private boolean owned() {
		// Asks billing directly; it ignores the arguments and lists every purchase not yet
		// consumed.
		return !billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
	}

	@Test
	public void paidPlanIsConsumedAndMovesTheEndDateOn() throws Exception {
		billing.setPaid(true);
		MainActivity activity = tapThreeMonths();
		handBack(activity);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The server moves the later of the old end date and today forward by the sku's months, so
		// expecting today plus three months assumes kim's saved end date is not after today.
		String end = LocalDate.now().plusMonths(3).toString();
		assertEquals(activity.getString(R.string.purchase_send, end), ShadowToast.getTextOfLatestToast());
		assertTrue(membersFile().contains("kim,kim1234,2026-01-05," + end));
		assertFalse(owned());
	}

	@Test
	public void unpaidBuyConsumesAndSendsNothing() throws Exception {
		String before = membersFile();
		MainActivity activity = tapThreeMonths();
		handBack(activity);
		// No waitFor is needed here: a failed result reaches the listener synchronously inside
		// handleActivityResult.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_progress).getVisibility());
		assertEquals(before, membersFile());
	}

	@Test
	public void purchaseLeftOwnedIsConsumedAndSentAtStart() throws Exception {
		billing.setPaid(true);
		tapThreeMonths();
		assertTrue(owned());
		// No result was handed back, so the purchase stays owned; the new activity must find it at
		// start, consume it and send it to the server.
		Robolectric.setupActivity(MainActivity.class);
		String end = LocalDate.now().plusMonths(3).toString();
		waitFor(() -> membersFile().contains(end));
		assertFalse(owned());
	}

	@Test
	public void refusedPurchaseToastsAndHidesTheProgress() throws Exception {
		prefs.edit().putString("id", "nobody").commit();
		billing.setPaid(true);
		MainActivity activity = tapThreeMonths();
		handBack(activity);
		View progress = activity.findViewById(R.id.layout_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.purchase_nosend), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, progress.getVisibility());
	}
}
