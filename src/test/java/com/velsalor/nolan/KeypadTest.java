/*
 * Tests the keypad screen for B4 and M5 units: volume up and down, the intercom toggle with its
 * wait dialog, the play key, and cases where the unit refuses, stays silent or the service goes
 * away. press waits until the command lock is free and checks the toggle is enabled again. toggle
 * returns the dialog that the B4 toggle shows while the volume keys are disabled.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest extends AppTest {

	/**
	 * Widened to int so it matches the opcodes the unit records.
	 */
	private static final int MENU_GET = Nolan.NOLAN_COMMAND_MENU_GET[0];

	private Activity_Keypad keypad;

	private void open(StandInUnit unit) {
		host = AppRun.toMain(unit);
		keypad = AppRun.open(host, R.id.imageKpad, Activity_Keypad.class);
	}

	/** Presses a key and runs until its command chain has been answered. */
	private void press(int key) {
		AppRun.press(host, keypad.findViewById(key));
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
		assertTrue(keypad.findViewById(R.id.imv_toggle).isEnabled());
	}

	/** Presses the intercom toggle and returns the wait dialog it shows. */
	private Dialog toggle() {
		AppRun.press(host, keypad.findViewById(R.id.imv_toggle));
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		assertFalse(keypad.findViewById(R.id.imv_key_up).isEnabled());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void volumeKeysMoveTheUnitsVolumeAndTheToggleWaitsForTheMenu() {
		StandInUnit unit = StandInUnit.of("B4");
		open(unit);
		press(R.id.imv_key_up);
		// From 5, up gives 6; then two downs give 4.
		assertEquals(6, unit.globalVolume);
		press(R.id.imv_key_down);
		press(R.id.imv_key_down);
		assertEquals(4, unit.globalVolume);
		assertEquals(4, Service_Bluetooth.getInstance().a2dp_globalVolume);

		Dialog wait = toggle();
		assertTrue(unit.intercomOn);
		host.runUntil(() -> !wait.isShowing(), 10000);
		assertTrue(unit.received.contains(MENU_GET));
		assertTrue(keypad.findViewById(R.id.imv_key_up).isEnabled());
		assertTrue(Service_Bluetooth.cmd_isNotBusy());
	}

	@Test
	public void volumeStaysWithin0To9() {
		StandInUnit unit = StandInUnit.of("B4");
		// Up at 9 stays at 9, down at 0 stays at 0, and up from there gives 1.
		unit.globalVolume = 9;
		open(unit);
		press(R.id.imv_key_up);
		assertEquals(9, unit.globalVolume);
		assertEquals(9, Service_Bluetooth.getInstance().a2dp_globalVolume);
		// The unit's level is changed directly between presses.
		unit.globalVolume = 0;
		press(R.id.imv_key_down);
		assertEquals(0, unit.globalVolume);
		assertEquals(0, Service_Bluetooth.getInstance().a2dp_globalVolume);
		press(R.id.imv_key_up);
		assertEquals(1, unit.globalVolume);
	}

	@Test
	public void m5KeysSendTheirOwnVolumeCommandTheToggleAndPlay() {
		StandInUnit unit = StandInUnit.of("M5");
		open(unit);
		press(R.id.imv_key_up);
		assertEquals(6, unit.globalVolume);
		press(R.id.imv_key_down);
		press(R.id.imv_key_down);
		assertEquals(4, unit.globalVolume);
		// An M5 unit gets its own set-volume command, and the screen never reads the global
		// volume.
		assertTrue(unit.received.contains((int) Nolan.NOLAN_COMMAND_KEYPAD_SET_VOLUME_M5[0]));
		assertFalse(unit.received.contains((int) Nolan.NOLAN_COMMAND_KEYPAD_READ_GLOBAL_VOLUME[0]));

		// On M5 the toggle goes through press, which waits only for the lock, not for a dialog.
		press(R.id.imv_toggle);
		assertTrue(unit.intercomOn);
		press(R.id.imv_key_a2dp);
		assertTrue(unit.playing);
	}

	@Test
	public void anM5UnitRefusingTheToggleLeavesTheKeypadUsable() {
		StandInUnit unit = StandInUnit.of("M5");
		// The unit refuses the toggle command, and the next volume press must still work.
		unit.refused = Nolan.NOLAN_COMMAND_B2B_CALL_TOGGLE[0];
		open(unit);
		press(R.id.imv_toggle);
		press(R.id.imv_key_up);
		assertEquals(6, unit.globalVolume);
	}

	@Test
	public void volumeDownAfterTheServiceHasGoneSendsNothing() {
		open(StandInUnit.of("B4"));
		// the system ends the service; the screens learn of it only on the main looper's next turn
		host.service().onDestroy();
		AppRun.press(host, keypad.findViewById(R.id.imv_key_down));
		// The lock stays free, so the press started no command.
		assertTrue(Service_Bluetooth.cmd_isNotBusy());
	}

	@Test
	public void aUnitThatNeverAnswersTheMenuGetLeavesTheKeypadUsable() {
		StandInUnit unit = StandInUnit.of("B4");
		unit.menuGetSilent = true;
		open(unit);
		// The current menu is remembered to check that the failed gets leave it unchanged.
		int menu = Service_Bluetooth.getInstance().currentMenu;

		Dialog wait = toggle();
		// the first get after 6 s and eleven more, each given up after 2 s
		host.runUntil(() -> !wait.isShowing(), 40000);
		// The last get starts 6 + 11 × 2 = 28 s after the toggle, within the 40 s bound.
		assertEquals(12, unit.received.stream().filter(op -> op == MENU_GET).count());
		// The keypad stays in front instead of being closed.
		assertSame(keypad, host.top());
		assertEquals(menu, Service_Bluetooth.getInstance().currentMenu);
		press(R.id.imv_key_up);
		assertEquals(6, unit.globalVolume);
	}
}
