package com.paptap.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import devTools.Utils;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.StandinServer;
import standin.Store;

/**
 * The stand-in server for Robolectric tests: {@code @Rule public final Standin standin = new Standin();}
 * starts it once (on a free port), points the paptapUrl and themeUrl settings at it and puts its store
 * back to the seed data before each test.
 */
public class Standin extends ExternalResource {
	private static StandinServer server;

	@Override
	protected void before() throws IOException {
		if (server == null)
			server = StandinServer.start(0);
		server.store.reset();
		Context context = RuntimeEnvironment.getApplication();
		Utils.putPref("paptapUrl", server.baseUrl(), context);
		Utils.putPref("themeUrl", server.baseUrl(), context);
	}

	/** What the app has posted and the server sent (SMS, mail) in this test. */
	public Store store() {
		return server.store;
	}

	/**
	 * Runs the main looper until the condition holds, while the app's worker threads and AsyncTasks
	 * (real threads under the PAUSED looper) do their work; fails after 10 seconds.
	 */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
