/*
 * Test helpers shared by the Robolectric tests: one StubServer started lazily for the whole JVM, a
 * switch that points HttpHelper's static base URL and retry count either at a closed port or back
 * at that server, and loops that idle the main looper while answers posted from network threads
 * arrive. The server must be running before the application's start-up requests, which is why test
 * classes call server() in @BeforeClass.
 */
package com.bravelin.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravelin.client.api.HttpHelper;
import com.bravelin.server.StubServer;
import com.loopj.android.http.AsyncHttpClient;

import java.util.concurrent.Callable;

import cz.msebera.android.httpclient.client.protocol.RequestProxyAuthentication;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.client.NoopUserTokenHandler;

import org.robolectric.util.ReflectionHelpers;

/** Test support: the stand-in server on the manifest's port, and waiting for its answers. */
public final class AppTest {
	/**
	 * Shared by every test class in the JVM; it is set once, inside server().
	 */
	private static StubServer server;

	/**
	 * Synchronized so two callers cannot both find null and start two servers on the same port.
	 */
	public static synchronized StubServer server() {
		if (server == null) {
			server = StubServer.start(StubServer.DEFAULT_PORT);
			// loopj runs every request in one shared HttpContext, and httpclient's default user-token
			// handler reads "the" connection from it after a reply: when another request's connection
			// was released meanwhile, a reply that arrived fails with "Connection has been shut down"
			// (seen when a test's first call overlaps the app's start-up calls). No call here uses
			// client certificates or NTLM, so the token is always null. The proxy-auth interceptor reads
			// that connection too, before a request is sent, and drops the request the same way; no call
			// here goes through a proxy, so it never adds a header.
			AsyncHttpClient client = ReflectionHelpers.getStaticField(HttpHelper.class, "asyncClient");
			((DefaultHttpClient) client.getHttpClient()).setUserTokenHandler(NoopUserTokenHandler.INSTANCE);
			((DefaultHttpClient) client.getHttpClient()).removeRequestInterceptorByClass(RequestProxyAuthentication.class);
		}
		return server;
	}

	/** Offline: the app's requests go to a closed port and fail at once (no retries); online: back to the server. */
	public static void offline(boolean off) {
		// Going online calls server(), which also starts the server if no test has yet.
		ReflectionHelpers.setStaticField(HttpHelper.class, "baseServerUrl", off ? "http://127.0.0.1:1/" : server().baseUrl());
		AsyncHttpClient client = ReflectionHelpers.getStaticField(HttpHelper.class, "asyncClient");
		// Only the retry count changes between the modes (0 offline, 5 online); the 1500 ms
		// timeout is the same in both.
		client.setMaxRetriesAndTimeout(off ? 0 : 5, 1500);
	}

	/** Runs the main looper until the condition holds: HTTP answers arrive from other threads. */
	public static void waitFor(Callable<Boolean> condition) {
		// The deadline is checked only between polls, so a slow condition can run past 10 s; a
		// condition that throws fails the test at once as an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				// The pause gives network threads time to post their answers to the main looper
				// before the next idle.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in 10 s");
	}

	/** Lets the app work for a while: HTTP answers and timers. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early without failing.
				return;
			}
		}
	}
}
