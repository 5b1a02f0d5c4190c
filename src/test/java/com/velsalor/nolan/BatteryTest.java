/*
 * Tests the battery poll: the icon each screen shows for the unit's level, the delay before the
 * next poll, the power-save end after polls in the background, and a poll racing the cancel of the
 * timer. poll() runs one BatteryTask by hand on a Battery whose timer is swapped for one that only
 * records delays. A test can therefore read the next delay without waiting for it. The command
 * lock of Service_Bluetooth is static and shared between tests, so the tests that take it release
 * it in finally.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.velsalor.stubs.AndroidHost;
import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest extends AppTest {

	@Test
	public void theIconOfTheScreenInFrontFollowsTheUnitsLevelOnTheNextPoll() throws Exception {
		StandInUnit unit = StandInUnit.of("M5");
		unit.battery = 0;
		host = AppRun.toMain(unit);
		ImageView icon = host.top().findViewById(R.id.BatteryImg);
		// Each icon number is 5 minus the level: level 0 gives 5 and level 4 gives 1, then 2 gives
		// 3, 1 gives 4 and 3 gives 2.
		assertEquals(R.drawable.ico_battery_5, shadowOf(icon.getDrawable()).getCreatedFromResId());

		unit.battery = 4;
		// A poll that gets the lock schedules the next one 300000 ms (five minutes) later.
		assertEquals(300000L, poll());
		// The icon changes only after the unit's reply is handled on the main looper, hence the
		// wait.
		host.runUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ico_battery_1, 5000);

		pollOn(unit, R.id.imageSettings, Fragment_Container.class, 2, R.drawable.ico_battery_3);
		pollOn(unit, R.id.imageA2DP, Activity_A2dp.class, 1, R.drawable.ico_battery_4);
		pollOn(unit, R.id.imageB2b, Activity_B2b_m5.class, 3, R.drawable.ico_battery_2);
	}

	/** Opens a screen from the main menu, polls a new level there, and goes back. */
	private void pollOn(StandInUnit unit, int button, Class<? extends Activity> screen, int level, int drawable) throws Exception {
		Activity shown = AppRun.open(host, button, screen);
		ImageView icon = shown.findViewById(R.id.BatteryImg);
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
		unit.battery = level;
		poll();
		host.runUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable, 5000);
		// Going back to the main menu lets the next pollOn open its screen from there.
		shown.finish();
		host.runUntilShown(Activity_Main.class, 5000);
	}

	@Test
	public void twoPollsInTheBackgroundEndTheLinkAsPowerSave() throws Exception {
		StandInUnit unit = StandInUnit.of("M5");
		host = AppRun.toMain(unit);
		// Sends the app to the background before polling.
		host.home();
		// Only commands sent after this count, so the first poll is detected by growth.
		int sent = unit.received.size();
		poll();
		// The first poll must have sent its command and freed the lock before the second poll
		// runs.
		host.runUntil(() -> unit.received.size() > sent && Service_Bluetooth.cmd_isNotBusy(), 5000);
		poll();

		// After the second background poll, the app shows the power-save message on the end screen
		// and no service is left.
		Activity_End end = host.runUntilShown(Activity_End.class, 10000);
		assertEquals(end.getString(R.string.powersave), end.message);
		assertTrue(host.service() == null);
	}

	@Test
	public void aBusyCommandLockRetriesThePollSooner() throws Exception {
		ServiceController<Service_Bluetooth> service = Robolectric.buildService(Service_Bluetooth.class).create();
		// the lock is static, so take every permit that earlier tests left
		while (Service_Bluetooth.cmd_lockTry())
			;
		try {
			// With no permit free, the next poll comes after 30000 ms, a tenth of the normal
			// delay.
			assertEquals(30000L, poll());
		} finally {
			Service_Bluetooth.cmd_release();
			service.destroy();
		}
	}

	@Test
	public void theLinkEndingWhileAPollRunsWaitsForThePoll() throws Exception {
		ServiceController<Service_Bluetooth> service = Robolectric.buildService(Service_Bluetooth.class).create();
		while (Service_Bluetooth.cmd_lockTry())
			;
		// Never launched; used only for its runUntil loop.
		host = new AndroidHost();
		Battery battery = new Battery();
		Throwable[] failure = new Throwable[1];
		Thread poll = new Thread(() -> {
			try {
				// The poll runs on its own thread so this thread can hold the monitor it needs.
				battery.new BatteryTask().run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		Thread cancel = new Thread(battery::timerCancel);
		try {
			// the poll waits on the command lock while the service cancels the battery timer
			synchronized (Service_Bluetooth.class) {
				// The test holds the monitor of Service_Bluetooth.class, so the poll thread parks
				// in BLOCKED on it.
				poll.start();
				host.runUntil(() -> poll.getState() == Thread.State.BLOCKED, 5000);
				cancel.start();
				// The cancel may block on the same monitor or finish at once, and either is
				// accepted.
				host.runUntil(() -> cancel.getState() == Thread.State.BLOCKED || !cancel.isAlive(), 5000);
			}
			// Leaving the synchronized block lets both threads go on.
			poll.join();
			cancel.join();
			assertNull(failure[0]);
			// The timer stays cleared even though the poll finished after the cancel.
			assertNull(battery.getTimer());
		} finally {
			Service_Bluetooth.cmd_release();
			service.destroy();
		}
	}

	/**
	 * Runs one poll of a Battery as its timer would (its own first poll, 300 s on, never runs)
	 * and returns the delay of the poll it schedules next.
	 */
	private static long poll() throws Exception {
		List<Long> delays = new ArrayList<>();
		Battery battery = new Battery();
		battery.timerCancel();
		// mBatteryTimer is private, so reflection swaps in the recording timer.
		Field timer = Battery.class.getDeclaredField("mBatteryTimer");
		timer.setAccessible(true);
		// A daemon timer whose schedule only records the delay, so the task is never run again.
		timer.set(battery, new Timer(true) {
			@Override
			public void schedule(TimerTask task, long delay) {
				delays.add(delay);
			}
		});
		battery.new BatteryTask().run();
		battery.timerCancel();
		// get(0) throws IndexOutOfBoundsException if the task scheduled nothing.
		return delays.get(0);
	}
}
