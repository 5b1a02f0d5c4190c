package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class A2dpTest extends AppTest {

	/**
	 * Set by open and read by press, so each test calls open first.
	 */
	private Activity_A2dp a2dp;

	/** The music button of the main menu, run until the screen's opening command is answered. */
	private void open(StandInUnit unit) {
		host = AppRun.toMain(unit);
		a2dp = AppRun.open(host, R.id.imageA2DP, Activity_A2dp.class);
		// The screen sends its own opening commands, and a press made before they finish would
		// compete for the command lock.
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
	}

	private void press(int key) {
		AppRun.press(host, a2dp.findViewById(key));
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
		// The play/pause button being enabled again shows the screen has taken back its controls
		// after the reply.
		assertTrue(a2dp.findViewById(R.id.play_pause).isEnabled());
	}

	@Test
	public void playPauseTogglesAndSkipsGoForwardAndBack() {
		StandInUnit unit = StandInUnit.of("M5");
		open(unit);
		press(R.id.play_pause);
		assertTrue(unit.playing);
		press(R.id.play_pause);
		assertFalse(unit.playing);
		press(R.id.skip);
		press(R.id.skip);
		press(R.id.skip_rw);
		// From track 0, two skips forward give 2 and one back gives 1.
		assertEquals(1, unit.track);
	}

	@Test
	public void rewindGoesBackOnAB5LUnit() {
		StandInUnit unit = StandInUnit.of("B5L");
		open(unit);
		press(R.id.skip);
		press(R.id.skip_rw);
		// On a B5L unit one skip gives track 1 and rewind brings it back to 0.
		assertEquals(0, unit.track);
	}

	@Test
	public void openingSetsTheA2dpMenuOutsideTheM5Family() {
		StandInUnit unit = StandInUnit.of("B4");
		open(unit);
		// Outside the M5 family, opening the screen puts the unit in the A2DP menu and the service
		// records the same menu.
		assertEquals(Nolan.MENU_A2DP, unit.menu);
		assertEquals(Nolan.MENU_A2DP, Service_Bluetooth.getInstance().currentMenu);
		press(R.id.play_pause);
		assertTrue(unit.playing);
	}
}
