package com.quaratec;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.Parse;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.UserUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: plays the system's part under Robolectric (starting the screens the app asks for), waits for the
 * backend stand-in, and clears the app's process-wide state after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	@After
	public void endProcess() throws Exception {
		// Parse.destroy() without its offline queue, which the app never starts.
		Field queue = Parse.class.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		queue.set(null, null);
		Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		Field instance = ParseSwitches.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// UserUtils caches the signed-in user and their follow lists.
		for (String name : new String[] {"mCurrentUser", "mCurrentUserFollowingList", "mCurrentUserPendingFollowingList"}) {
			Field field = UserUtils.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field guest = UserUtils.class.getDeclaredField("mIsUserGuest");
		guest.setAccessible(true);
		guest.set(null, true);
	}

	/** Sets ParseConfig values on the backend stand-in (master key), e.g. {"platformSignInEnabled": false}. */
	public static void setServerConfig(String paramsJson) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/config").openConnection();
		http.setRequestMethod("PUT");
		http.setDoOutput(true);
		http.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
		http.setRequestProperty("X-Parse-Master-Key", "testMasterKey");
		http.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = http.getOutputStream()) {
			out.write(("{\"params\":" + paramsJson + "}").getBytes(StandardCharsets.UTF_8));
		}
		if (http.getResponseCode() != 200)
			throw new AssertionError("config not set: " + http.getResponseCode());
	}

	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			idle();
		}
	}

	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	/** Starts the next activity the app asked for, or returns null when it asked for none. */
	public static Activity next() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : start(intent);
	}

	/** Follows every screen the app starts until none has come for quietMs; returns the foreground one. */
	public static Activity settle(Activity screen, long quietMs) throws Exception {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMs) {
			idle();
			Activity next = next();
			if (next != null) {
				screen = next;
				quietSince = System.currentTimeMillis();
			}
		}
		return screen;
	}
}
