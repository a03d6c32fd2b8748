/*
 * Drives LoginActivity under Robolectric against the account server that ServerTest starts, and
 * checks which toast shows or which activity starts for each kind of login. The login finishes
 * asynchronously, so each check waits through waitFor first.
 */
package com.hs.pcphonebuy3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {
	/**
	 * Fills both fields and taps login; the outcome comes later, so callers must wait before
	 * asserting.
	 */
	private LoginActivity login(String id, String pw) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.edittext_id)).setText(id);
		((EditText) activity.findViewById(R.id.edittext_pw)).setText(pw);
		activity.findViewById(R.id.button_login).performClick();
		return activity;
	}

	/**
	 * Waits for any toast, then checks its text and that no activity was started, so a failed
	 * login never opens the main screen.
	 */
	private static void assertToast(LoginActivity activity, int text) throws InterruptedException {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void memberLogsInAndMainActivityStarts() throws Exception {
		LoginActivity activity = login("kim", "kim1234");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("kim", started.getStringExtra("id"));
		// A successful login must leave the id and password in the default shared preferences.
		assertEquals("kim", prefs.getString("id", ""));
		assertEquals("kim1234", prefs.getString("pw", ""));
	}

	@Test
	public void wrongPasswordIsNotAMember() throws Exception {
		assertToast(login("kim", "wrong"), R.string.notmember);
	}

	@Test
	public void serverNotReachedToastsLoginFail() throws Exception {
		// Closing the server early makes the connection fail; the @After close then runs on closed
		// sockets, where ServerSocket.close has no effect.
		closeServer();
		assertToast(login("kim", "kim1234"), R.string.loginfail);
	}

	@Test
	public void emptyIdAsksForIdAndPassword() throws Exception {
		assertToast(login("", "kim1234"), R.string.inputIdPw);
	}

	@Test
	public void automaticLoginStartsMainActivity() throws Exception {
		// commit writes the saved login synchronously, so it is there before the activity is
		// created.
		prefs.edit().putBoolean("autoLogin", true).putString("id", "lee").putString("pw", "lee5678").commit();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("lee", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void backTwiceExits() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		Thread.sleep(1600);
		activity.onBackPressed();
		// The first press must only toast and leave the activity running; the second, straight
		// after, must finish it.
		assertEquals(activity.getString(R.string.backExit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
