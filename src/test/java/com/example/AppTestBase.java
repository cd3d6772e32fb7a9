/*
 * Base for the app's Robolectric tests. The backend is started once per JVM and shared by every
 * test class. Setup clears two static fields so that each test begins with a fresh network handler
 * and no cached user. The helpers let tests run the main looper and query the backend directly as
 * any user.
 */
package com.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.example.myapplication.MainActivity;
import com.example.util.NetworkHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the backend stand-in once, on the port of the JVM's proxy setting, and resets the app's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws IOException {
		// A static field shared by all subclasses, so only the first test class starts the server.
		if (backend == null) {
			try {
				// The app's requests reach the backend through the JVM's http proxy settings, so
				// it listens on http.proxyPort. The stubs folder is read relative to the working
				// directory.
				backend = new BackendServer(new File("stubs")).start(Integer.getInteger("http.proxyPort"));
			} catch (BindException alreadyRunning) {
				// If the port is already bound, a server is taken to be running there already. It
				// is used as it is, and no handle is kept.
				backend = null;
			}
		}
	}

	@Before
	public void resetSingletons() throws Exception {
		// Clears NetworkHandler.instance and MainActivity.user_info through reflection, so that
		// state from one test cannot carry into the next. Reflection reaches them whatever their
		// access.
		for (String[] field : new String[][] { { NetworkHandler.class.getName(), "instance" },
				{ MainActivity.class.getName(), "user_info" } }) {
			java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The 10 ms sleep between checks lets the background network threads make progress.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Robolectric runs posted main-thread tasks only when the looper is idled, so Volley
			// callbacks are delivered here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		// Reached only when the condition never held within the ten seconds.
		fail("timed out");
	}

	/** A request to the backend as user uid; a form body makes it a POST. */
	protected static String call(String path, String uid, String form) throws IOException {
		// Routed to the backend by the JVM's http proxy settings, so the host name need not
		// resolve.
		HttpURLConnection c = (HttpURLConnection) new URL("http://quiz-server.example/" + path).openConnection();
		// The backend is told which user is calling through the uid cookie alone.
		c.setRequestProperty("Cookie", "uid=" + uid);
		// Without a body the request stays a GET. setDoOutput turns HttpURLConnection into a POST.
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
