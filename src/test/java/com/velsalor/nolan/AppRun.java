package com.velsalor.nolan;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velsalor.stubs.AndroidHost;
import com.velsalor.stubs.StandInUnit;

/** Test helpers: the app started against a paired stand-in unit, and touches on its views. */
final class AppRun {

	private AppRun() {
	}

	/** Pairs the unit, launches the app and runs it until the main menu shows. */
	static AndroidHost toMain(StandInUnit unit) {
		unit.pair();
		AndroidHost host = new AndroidHost().launch();
		host.runUntilShown(Activity_Main.class, 20000);
		return host;
	}

	/** Presses a button of the screen in front (the main menu) and runs until the screen it opens shows. */
	static <T extends Activity> T open(AndroidHost host, int button, Class<T> screen) {
		press(host, host.top().findViewById(button));
		return host.runUntilShown(screen, 5000);
	}

	/** A finger down and up on the view, then the system's work that follows. */
	static void press(AndroidHost host, View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 0, 0, 0));
		host.step();
	}
}
