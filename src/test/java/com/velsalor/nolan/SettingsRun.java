package com.velsalor.nolan;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.velsalor.stubs.AndroidHost;
import com.velsalor.stubs.StandInUnit;

import java.util.Arrays;
import java.util.List;

/** Test helpers for the settings screen. */
final class SettingsRun {

	private SettingsRun() {
	}

	/**
	 * Runs the app to the main menu, opens the settings, presses the given dot button and waits
	 * for the reads that the pages opened make.
	 */
	static AndroidHost open(StandInUnit unit, int dotButton) {
		AndroidHost host = AppRun.toMain(unit);
		AppRun.open(host, R.id.imageSettings, Fragment_Container.class);
		pressAndWait(host, host.top().findViewById(dotButton));
		return host;
	}

	/** A press, then the app's work until the command chain it starts has released the lock. */
	static void pressAndWait(AndroidHost host, View v) {
		AppRun.press(host, v);
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
	}

	/** The bar dragged to value and let go, then the app's work until its chain has ended. */
	static void slide(AndroidHost host, SeekBar bar, int value) {
		bar.setProgress(value);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
	}

	/** The opcodes of the unit's last two requests, and the two expected: a set, then its get. */
	static void assertSetThenGet(StandInUnit unit, byte[] set, byte[] get) {
		List<Integer> r = unit.received;
		org.junit.Assert.assertEquals(Arrays.asList((int) set[0], (int) get[0]), r.subList(r.size() - 2, r.size()));
	}
}
