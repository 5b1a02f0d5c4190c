/*
 * Exercises the radio screen against a unit object. It covers power, presets, saving and renaming
 * presets, scanning one step or the whole band, typed frequencies, and the RDS text with its data
 * flow. A final loop checks that encoded frequencies survive SLIP framing. Every screen action
 * goes through open or press, both of which end in waitIdle. waitIdle runs the host until
 * Service_Bluetooth's command lock is free, so assertions see the state after the whole chain of
 * requests the action started. The unit holds frequencies in 10 kHz steps, so 10570 shows as
 * 105.7.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalor.protocol.Slip;
import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest extends AppTest {

	private Activity_Radio radio;

	@Test
	public void powerTurnsTheRadioOnAndOffAndTheStatusReadSetsTheScreen() {
		StandInUnit unit = unit("M5", false);
		open(unit);
		// With the radio off, the preset buttons start disabled.
		assertFalse(radio.findViewById(R.id.btnRadio1).isEnabled());

		// The frequency is set before power-on, and the status read that follows power-on puts it
		// in the edit box.
		unit.frequency = 10570;
		press(R.id.imgBtn_radio_power);
		assertTrue(unit.radioOn);
		assertEquals("105.7", text(R.id.edt_RadioFrequency));
		assertTrue(radio.findViewById(R.id.btnRadio1).isEnabled());

		press(R.id.imgBtn_radio_power);
		assertFalse(unit.radioOn);
		// Powering off disables the scan buttons as well as the presets.
		assertFalse(radio.findViewById(R.id.imageRadioScanUp).isEnabled());
	}

	@Test
	public void aPresetSelectsItsMemory() {
		StandInUnit unit = unit("M5", true);
		open(unit);
		// The unit's default memories put 95.5 on preset 3, which the screen reads when it opens.
		assertEquals("95.5", text(R.id.textRadio3));

		press(R.id.btnRadio3);
		assertEquals(9550, unit.frequency);
		assertEquals("95.5", text(R.id.edt_RadioFrequency));
	}

	@Test
	public void aLongPressSavesTheCurrentFrequencyIntoThePreset() {
		StandInUnit unit = unit("M5", true);
		unit.rdsText = "";
		unit.frequency = 10250;
		open(unit);

		radio.findViewById(R.id.btnRadio4).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(radio.getString(R.string.Radio_Popup_Delete_Channel), ((TextView) dialog.findViewById(R.id.txtViewAlertDialog)).getText().toString());
		// OK writes the current 10250 into the fourth memory, index 3. The default first three
		// memories and the empty last two stay as they were.
		dialog.findViewById(R.id.imgBtn_OK).performClick();
		waitIdle();

		assertArrayEquals(new int[]{8750, 9120, 9550, 10250, 0, 0}, unit.memories);
		assertEquals("102.5", text(R.id.textRadio4));
	}

	@Test
	public void aLongPressOnAPresetNameStoresAndShowsACustomName() {
		open(unit("M5", true));

		radio.findViewById(R.id.textRadio2).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_RdsCustom)).setText("Jazz");
		dialog.findViewById(R.id.btn_OKDialog).performClick();
		// The custom name replaces the preset's frequency label at once.
		assertEquals("Jazz", text(R.id.textRadio2));

		// the name outlives the screen: a new one reads the memories and still shows it
		AppRun.press(host, radio.findViewById(R.id.btn_Home));
		AppRun.press(host, host.runUntilShown(Activity_Main.class, 5000).findViewById(R.id.imageRadio));
		radio = host.runUntilShown(Activity_Radio.class, 5000);
		// The longer wait covers the new screen reading the memories back before the label is set.
		host.runUntil(() -> text(R.id.textRadio2).equals("Jazz"), 8000);
	}

	@Test
	public void scanUpAndDownMoveToTheUnitsNextStation() {
		StandInUnit unit = unit("M5", true);
		unit.frequency = 9550;
		open(unit);

		// 99.2 is 0x26C0: its low byte is the SLIP delimiter, escaped on the way to the screen
		press(R.id.imageRadioScanUp);
		// Scan up from 95.5 stops at the unit's next station above, 99.2; scan down then returns
		// to 95.5.
		assertEquals(9920, unit.frequency);
		assertEquals("99.2", text(R.id.edt_RadioFrequency));

		press(R.id.imageRadioScanDown);
		assertEquals(9550, unit.frequency);
		assertEquals("95.5", text(R.id.edt_RadioFrequency));
	}

	@Test
	public void aPressOnAnEmptyPresetGivesTheControlsBack() {
		open(unit("M5", true));
		// Preset 4 holds 0 by default, so there is nothing to tune to, and the controls must still
		// come back enabled.
		press(R.id.btnRadio4);
		assertTrue(radio.findViewById(R.id.btnRadio1).isEnabled());
		assertTrue(radio.findViewById(R.id.imageRadioScanUp).isEnabled());
	}

	@Test
	public void slidingOffTheBandScanButtonGivesTheControlsBack() {
		open(unit("M5", true));
		View scan = radio.findViewById(R.id.imgBtn_radio_scanBand);
		long now = SystemClock.uptimeMillis();
		scan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The move and the release land at -500,-500, outside the button, so no click fires;
		// host.step then runs what the release queued.
		scan.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, -500, -500, 0));
		scan.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, -500, -500, 0));
		host.step();
		assertTrue(radio.findViewById(R.id.btnRadio1).isEnabled());
		assertTrue(radio.findViewById(R.id.imageRadioScanUp).isEnabled());
	}

	/**
	 * ProgressRadioScan's timer sleeps 24 s of real time, which Robolectric's clock does not cover.
	 * A second radio screen's scan shows its own dialog, not the first screen's.
	 */
	@Test
	public void bandScanShowsItsProgressThenReadsTheMemoriesAgain() {
		StandInUnit unit = unit("M5", true);
		unit.stations = new int[]{8800, 9920, 10400};
		open(unit);

		AppRun.press(host, radio.findViewById(R.id.imgBtn_radio_scanBand));
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress has moved but the memories have not been read again yet, so preset 2 still
		// shows the default 91.2.
		host.runUntil(() -> progress.getProgress() > 0, 8000);
		assertTrue(progress.isShowing());
		assertEquals("91.2", text(R.id.textRadio2));

		// 30 s of host time covers the 24 s scan. After it, the memories hold the three stations
		// in order and the unused ones hold 0.
		host.runUntil(() -> !progress.isShowing(), 30000);
		waitIdle();
		assertArrayEquals(new int[]{8800, 9920, 10400, 0, 0, 0}, unit.memories);
		assertEquals("88.0", text(R.id.textRadio1));
		assertEquals("99.2", text(R.id.textRadio2));
		assertEquals("104.0", text(R.id.textRadio3));
		assertEquals("", text(R.id.textRadio4));

		AppRun.press(host, radio.findViewById(R.id.btn_Home));
		radio = AppRun.open(host, R.id.imageRadio, Activity_Radio.class);
		waitIdle();
		AppRun.press(host, radio.findViewById(R.id.imgBtn_radio_scanBand));
		// Waits for a progress dialog other than the first one; the next line checks that it was
		// built on the second screen's context.
		host.runUntil(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000);
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertSame(radio, ((ContextWrapper) second.getContext()).getBaseContext());
		host.runUntil(() -> !second.isShowing(), 30000);
		waitIdle();
	}

	@Test
	public void aFrequencyTypedInTheEditBoxIsTuned() {
		StandInUnit unit = unit("M5", true);
		open(unit);

		EditText edit = radio.findViewById(R.id.edt_RadioFrequency);
		edit.setText("");
		// Appending one char at a time runs the box's input check on each char, as a keyboard
		// would, so the final 3 is dropped.
		for (char c : "99.23".toCharArray())
			edit.append(String.valueOf(c));
		// a second decimal other than 0 or 5 is refused
		assertEquals("99.2", edit.getText().toString());
		// Done tunes the unit to the typed value, so 99.2 becomes 9920.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitIdle();

		assertEquals(9920, unit.frequency);
		assertEquals("99.2", text(R.id.edt_RadioFrequency));
	}

	@Test
	public void anM5UnitsRdsTextReachesTheScreenWhileTheRadioPlays() {
		StandInUnit unit = unit("M5", true);
		open(unit);
		host.runUntil(() -> text(R.id.txt_RadioRDS).equals("Radio One"), 5000);
		// Data flow is switched on while the radio screen of an M5 unit is showing.
		assertTrue(unit.dataFlow);

		unit.rdsText = "Jazz FM";
		// A new RDS text on the unit reaches the screen without any press.
		host.runUntil(() -> text(R.id.txt_RadioRDS).equals("Jazz FM"), 5000);

		AppRun.press(host, radio.findViewById(R.id.btn_Home));
		// Leaving the screen switches data flow off again.
		host.runUntil(() -> !unit.dataFlow, 5000);
	}

	@Test
	public void familiesOutsideTheM5GroupNeverSwitchDataFlowOn() {
		StandInUnit unit = unit("B4", true);
		open(unit);
		// runFor gives any delayed request one second to show up in unit.received before the
		// checks run.
		host.runFor(1000);

		// This family's radio screen has no power button.
		assertNull(radio.findViewById(R.id.imgBtn_radio_power));
		assertFalse(unit.received.contains((int) Nolan.NOLAN_COMMAND_RADIO_DATA_FLOW[0]));
		assertEquals(radio.getString(R.string.Radio_Rds_Default_Value), text(R.id.txt_RadioRDS));
	}

	/** Every frequency the edit box lets through, in 10 kHz steps, SLIP-framed both ways. */
	@Test
	public void frequencyEncodingRoundTripsThroughSlip() {
		// steps runs from 87.50 to 108.00 in fives, 411 values. typed always has two decimals, so
		// 9925 gives "99.25" and 10800 gives "108.00".
		for (int steps = 8750; steps <= 10800; steps += 5) {
			String typed = String.format("%d.%02d", steps / 100, steps % 100);
			byte[] mhz = Nolan.encodeFMFrequency(typed);
			byte[] tune = {Nolan.NOLAN_COMMAND_RADIO_TUNE_CHANNEL[0], mhz[0], mhz[1]};
			byte[] status = {0x21, 1, Nolan.NOLAN_COMMAND_RADIO_STATUS_GENERAL_GET[0], mhz[0], mhz[1], 1};
			int[] sent = unslip(tune), read = unslip(status);
			// The tune frame must carry steps high byte first: 9925 is 0x26C5, sent as 0x26 then
			// 0xC5.
			assertEquals(typed, steps, ((sent[1] & 0xFF) << 8) | (sent[2] & 0xFF));
			// The decoder must give Float's shortest text, so "108.00" is expected back as "108.0"
			// and "87.50" as "87.5".
			assertEquals(typed, String.valueOf(Float.parseFloat(typed)), Nolan.decodeFMFrequency(read[3], read[4]));
		}
	}

	private static int[] unslip(byte[] frame) {
		// Encodes the frame, then drops the first and last bytes around it. The rest is masked to
		// 0 to 255 before Slip.decode, so any escapes are undone on the way back.
		byte[] framed = Slip.encode(frame);
		List<Integer> inner = new ArrayList<>();
		for (int i = 1; i < framed.length - 1; i++)
			inner.add(framed[i] & 0xFF);
		return Slip.decode(inner);
	}

	private static StandInUnit unit(String family, boolean radioOn) {
		StandInUnit unit = StandInUnit.of(family);
		unit.radioOn = radioOn;
		return unit;
	}

	private void open(StandInUnit unit) {
		host = AppRun.toMain(unit);
		// Opens the radio screen from the main menu's radio icon.
		radio = AppRun.open(host, R.id.imageRadio, Activity_Radio.class);
		waitIdle();
	}

	private void press(int id) {
		AppRun.press(host, radio.findViewById(id));
		waitIdle();
	}

	/** Runs until the screen's chain of requests has ended and released the command lock. */
	private void waitIdle() {
		// Allows 10 s, since some radio chains take several requests before the lock is released.
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 10000);
	}

	private String text(int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}
}
