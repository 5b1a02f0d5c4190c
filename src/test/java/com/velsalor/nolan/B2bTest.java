/*
 * Tests the bike-to-bike intercom screens: Activity_B2b for a B4 unit and Activity_B2b_m5 for an
 * M5 unit. Each test opens its screen from the main menu and waits for the screen's opening
 * command chain. It then checks the rider names built from the unit's paired-device list and what
 * the unit receives when a rider row or the toggle is pressed. After a call, the screen keeps the
 * static command lock for a while, and replyThenWait checks that hold before waiting it out. The
 * toggle on the older screen instead shows a wait dialog and reads the unit's menu again.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class B2bTest extends AppTest {

	/** The B2B button of the main menu, run until the screen's opening command is answered. */
	private <T extends Activity> T open(StandInUnit unit, Class<T> screen) {
		host = AppRun.toMain(unit);
		T shown = AppRun.open(host, R.id.imageB2b, screen);
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
		return shown;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Runs until the unit has acted on a press and its reply has come in: the screen keeps the lock
	 * for 6 s, with the main thread free, then gives it back.
	 */
	private void replyThenWait(BooleanSupplier acted) {
		host.runUntil(acted, 5000);
		host.runFor(1000);
		// One second after the unit acted the lock is still held, which shows the screen keeps it
		// past the reply instead of freeing it when the reply arrives.
		assertFalse(Service_Bluetooth.cmd_isNotBusy());
		// The 10 s bound covers what is left of the 6 s hold.
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 10000);
	}

	@Test
	public void openingSetsTheB2bMenuAndTheToggleWaitsForTheUnitsMenu() {
		StandInUnit unit = StandInUnit.of("B4");
		Activity_B2b b2b = open(unit, Activity_B2b.class);
		assertEquals(Nolan.MENU_B2B, unit.menu);
		assertEquals(Nolan.MENU_B2B, Service_Bluetooth.getInstance().currentMenu);

		View home = b2b.findViewById(R.id.btn_Home);
		AppRun.press(host, b2b.findViewById(R.id.btn_B2b_Intercom));
		// The toggle shows a loading dialog, and the latest dialog shown is taken to be that one.
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals(b2b.getString(R.string.BikeToBike_Wait_Toggle), ((TextView) wait.findViewById(R.id.txtLoading)).getText().toString());
		assertTrue(unit.intercomOn);
		assertFalse(home.isEnabled());
		// While the dialog shows, the screen has not yet asked the unit for its menu.
		assertFalse(unit.received.contains((int) Nolan.NOLAN_COMMAND_MENU_GET[0]));
		// The unit is moved to another menu before the screen asks, so the screen's answer differs
		// from B2B.
		unit.menu = Nolan.MENU_GENERAL;

		// The dialog closes only once the menu get has gone out and its reply has come back.
		host.runUntil(() -> !wait.isShowing(), 10000);
		assertTrue(unit.received.contains((int) Nolan.NOLAN_COMMAND_MENU_GET[0]));
		assertTrue(home.isEnabled());
		// the unit answered another menu, so the screen sets the B2B menu again
		host.runUntil(() -> unit.menu == Nolan.MENU_B2B && Service_Bluetooth.cmd_isNotBusy(), 5000);
	}

	@Test
	public void riderNamesLoseThePrefixAndFamilyTagAndACallSendsTheSlot() {
		StandInUnit unit = StandInUnit.of("B4");
		// Entries with a second field of 1 to 4 fill User1 to User4. "N-ComB4Anna" loses the
		// prefix and the "B4" tag, giving "Anna". "N-COMB1-4Luca" shows the prefix matched in
		// capitals and the tag "B1-4" removed. "Headset" has no prefix, so slot 3 stays empty.
		unit.pairedDevices = Arrays.asList("2,0,Phone", "5,1,N-ComB4Anna", "6,2,N-COMB1-4Luca", "7,3,Headset", "8,4,N-ComB5LNina");
		Activity_B2b b2b = open(unit, Activity_B2b.class);
		assertEquals("Anna", text(b2b, R.id.txt_B2b_User1_Name));
		assertEquals("Luca", text(b2b, R.id.txt_B2b_User2_Name));
		assertEquals("", text(b2b, R.id.txt_B2b_User3_Name));
		assertEquals("Nina", text(b2b, R.id.txt_B2b_User4_Name));
		// Row 3 has no rider, so it is disabled.
		assertFalse(b2b.findViewById(R.id.LinearLayout_parameters1_3).isEnabled());

		AppRun.press(host, b2b.findViewById(R.id.LinearLayout_parameters1_2));
		// Pressing row 2 calls slot 1, and row 1 calls slot 0, so the slot sent is the row number
		// minus one.
		replyThenWait(() -> unit.lastCalledUser == 1);
		assertTrue(b2b.findViewById(R.id.LinearLayout_parameters1_2).isEnabled());
		AppRun.press(host, b2b.findViewById(R.id.LinearLayout_parameters1_1));
		// Once the hold has ended, a second call goes through without waiting.
		host.runUntil(() -> unit.lastCalledUser == 0, 5000);
	}

	@Test
	public void m5UsersAreNamedByDeviceIdUser1TogglesAndTheOthersAreCalled() {
		StandInUnit unit = StandInUnit.of("M5");
		// The second field, from 0 to 5, fills User1 to User6. Unlike the B4 screen, the M5 screen
		// keeps "Phone", a name without the prefix, as it is. No entry has 2, so the third user's
		// button is disabled.
		unit.pairedDevicesM5 = Arrays.asList("4,5,N-ComX5Eva", "2,1,Phone", "4,0,N-ComM5Anna", "4,3,N-COMB5Chiara", "4,4,N-ComB5LNina");
		Activity_B2b_m5 b2b = open(unit, Activity_B2b_m5.class);
		assertEquals("Anna", text(b2b, R.id.txt_B2b_User1_Name));
		assertEquals("Phone", text(b2b, R.id.txt_B2b_User2_Name));
		assertEquals("Chiara", text(b2b, R.id.txt_B2b_User4_Name));
		assertEquals("Nina", text(b2b, R.id.txt_B2b_User5_Name));
		assertEquals("Eva", text(b2b, R.id.txt_B2b_User6_Name));
		assertFalse(b2b.findViewById(R.id.imgUpB2b_n3).isEnabled());

		// User1's button toggles the intercom instead of calling a rider.
		AppRun.press(host, b2b.findViewById(R.id.imgUpB2b_n1));
		replyThenWait(() -> unit.intercomOn);
		AppRun.press(host, b2b.findViewById(R.id.imgUpB2b_on3));
		replyThenWait(() -> unit.lastCalledUser == 4);
	}
}
