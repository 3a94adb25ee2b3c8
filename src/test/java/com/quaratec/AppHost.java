package com.quaratec;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: plays the system's part under Robolectric (starting the screens the app asks for) and waits for the backend. */
public class AppHost {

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
