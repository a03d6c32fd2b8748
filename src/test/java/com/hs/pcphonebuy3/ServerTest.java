/*
 * Base for the activity tests. Each test gets its own copy of the members file, so writes made by
 * purchases don't reach stubs/members.txt or the next test. Each also gets a server on the fixed
 * ports, which @After closes again.
 */
package com.hs.pcphonebuy3;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.hs.pcphonebuy3.network.ConstantInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import server.AccountServer;

/** Runs the stand-in account server on a copy of stubs/members.txt, with the app pointed at it. */
public abstract class ServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File members;
	protected SharedPreferences prefs;
	private AccountServer server;

	@Before
	public void startServer() throws Exception {
		members = folder.newFile();
		Files.copy(new File("stubs/members.txt").toPath(), members.toPath(), StandardCopyOption.REPLACE_EXISTING);
		server = new AccountServer(members.getPath());
		server.start();
		ConstantInfo.IP = "127.0.0.1";
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void closeServer() throws Exception {
		server.close();
	}

	/** Idles the main looper until done, for at most five seconds. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 10 ms, then runs what was posted to the main looper, such as
		// IabHelper's posted results; giving up after 500 rounds fails nothing, so the caller's
		// next assert must.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
