package com.velsalor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for the Android system's part under Robolectric, which records startActivity and
 * startService but carries out neither. This host builds each started activity and service of the
 * app, pauses the screen being left, resumes the one uncovered, destroys finished activities and a
 * service that stopped itself, delivers the result of a screen started for one to the screen
 * below it, and runs the main looper while the service's threads work, its clock passing as real
 * time passes, as on a device.
 * Intents for other apps (dialer, mail, browser, contacts) are only collected in external.
 */
public class AndroidHost {

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> external = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private ServiceController<? extends Service> service;
	private final Map<Activity, Integer> requestCodes = new HashMap<>();
	private long lastStep = System.currentTimeMillis();

	/** Starts the app's launcher activity, as the home screen would. */
	public AndroidHost launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		step();
		return this;
	}

	/** The user goes to the home screen: the screen in front is paused and stopped. */
	public void home() {
		screens.get(screens.size() - 1).pause().stop();
		step();
	}

	/** Runs the app until the condition holds, failing after timeoutMs. */
	public void runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		step();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; screen: " + describe());
			sleep(10);
			step();
		}
	}

	/** Runs the app for a while, for things that must not happen. */
	public void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			sleep(10);
		}
	}

	/** Runs until the given activity is in front. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T runUntilShown(Class<T> cls, long timeoutMs) {
		runUntil(() -> cls.isInstance(top()), timeoutMs);
		return (T) top();
	}

	/** The activity in front, or null. */
	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	public Service service() {
		return service == null ? null : service.get();
	}

	/**
	 * One round of the system's work: the main looper's clock moves on by the real time since the
	 * last round, its due messages run, then starts and stops.
	 */
	public void step() {
		ShadowApplication shadowApp = shadowOf(app);
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
		lastStep = now;
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				startService(intent);
				changed = true;
			}
			if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
				ServiceController<? extends Service> stopped = service;
				service = null;
				stopped.destroy();
				changed = true;
			}
			while ((intent = shadowApp.getNextStartedActivity()) != null) {
				// Robolectric records each start twice, with and without its request code: take both
				startActivity(intent, shadowApp.getNextStartedActivityForResult().requestCode);
				changed = true;
			}
			for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
				if (screen.get().isFinishing()) {
					finish(screen);
					changed = true;
				}
			}
		}
	}

	private void startService(Intent intent) {
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		if (service == null)
			service = Robolectric.buildService(appClass(intent, Service.class), intent).create();
		service.withIntent(intent).startCommand(0, 1);
	}

	private void startActivity(Intent intent, int requestCode) {
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			external.add(intent);
			return;
		}
		Activity covered = top();
		if (covered != null && !covered.isFinishing())
			screens.get(screens.size() - 1).pause().stop();
		screens.add(Robolectric.buildActivity(appClass(intent, Activity.class), intent).setup());
		if (requestCode >= 0)
			requestCodes.put(top(), requestCode);
	}

	private void finish(ActivityController<? extends Activity> screen) {
		boolean wasTop = screen.get() == top();
		screens.remove(screen);
		if (wasTop)
			screen.pause();
		screen.stop().destroy();
		Integer requestCode = requestCodes.remove(screen.get());
		if (wasTop && top() != null && !top().isFinishing()) {
			if (requestCode != null)
				shadowOf(top()).callOnActivityResult(requestCode, shadowOf(screen.get()).getResultCode(),
						shadowOf(screen.get()).getResultIntent());
			screens.get(screens.size() - 1).restart().resume();
		}
	}

	/** Closes every screen and stops the service, as when the process ends. */
	public void close() {
		for (boolean front = true; !screens.isEmpty(); front = false) {
			ActivityController<? extends Activity> screen = screens.remove(screens.size() - 1);
			if (front)
				screen.pause().stop();
			screen.destroy();
		}
		if (service != null)
			service.destroy();
		service = null;
	}

	@SuppressWarnings("unchecked")
	private <T> Class<? extends T> appClass(Intent intent, Class<T> kind) {
		try {
			return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(intent.toString(), e);
		}
	}

	/** The front activity's class and the texts (or, for images, the descriptions) of its visible views. */
	public String describe() {
		Activity a = top();
		if (a == null)
			return "(no screen)";
		StringBuilder s = new StringBuilder(a.getClass().getSimpleName());
		for (String text : texts(a.getWindow().getDecorView()))
			s.append("\n  ").append(text);
		return s.toString();
	}

	/** The texts and image descriptions of the visible views under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		else if (v.getContentDescription() != null)
			out.add("[" + v.getContentDescription() + (v.isEnabled() ? "]" : "] (disabled)"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
