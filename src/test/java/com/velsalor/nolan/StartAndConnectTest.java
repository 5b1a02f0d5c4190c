package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.velsalor.stubs.AndroidHost;
import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartAndConnectTest extends AppTest {

	@Test
	public void m5UnitIsReadIntoTheServiceAndTheMainMenuShows() {
		StandInUnit unit = StandInUnit.of("M5");
		// A firmware string ending in a letter: the assertions below expect it split into the
		// number 4.1 and the version F.
		unit.firmware = "4.1F";
		host = AppRun.toMain(unit);

		Service_Bluetooth sb = Service_Bluetooth.getInstance();
		assertEquals("M5", sb.device_family());
		assertEquals("F", sb.device_version());
		assertEquals("4.1", sb.setting_firmwareVersionNumber);
		assertEquals("M5 2.1d", sb.setting_hardwareVersion);
		// The trailing d of the hardware string is expected to set this flag.
		assertTrue(sb.setting_hardwareSpecialChar_d);
		assertEquals("Rider", sb.setting_username4Display);
		assertEquals(3, sb.setting_listPairedDevices_m5.size());
		assertEquals("N-ComM5Anna", sb.setting_listPairedDevices_m5.get(1).getDeviceName());
		assertEquals(6, sb.setting_volumesDecoded[Service_Bluetooth.SET_MICPHONE]);
		assertEquals(4, sb.setting_volumesDecoded[Service_Bluetooth.SET_A2DP]);
		assertEquals("91.2", sb.radio_freqMemDecoded[1]);
		// An empty memory slot is expected to decode to an empty string, not to null.
		assertEquals("", sb.radio_freqMemDecoded[5]);
		// the M5 chain reads the brake and primary phone last
		assertEquals(Nolan.NOLAN_COMMAND_INFO_GETPRIMARYPHONE[0], (int) last(unit));
	}

	@Test
	public void oldFamilyReadsTheShorterChainAndLosesRadioAndB2b() {
		StandInUnit unit = StandInUnit.of("B1-4");
		host = AppRun.toMain(unit);

		assertEquals(3, Service_Bluetooth.getInstance().setting_listPairedDevices.size());
		// No radio memory read goes out for this family, and its chain ends with the battery level
		// instead of the primary phone request.
		assertFalse(unit.received.contains((int) Nolan.NOLAN_COMMAND_RADIO_MEMORY_READ_ALL[0]));
		assertEquals(Nolan.NOLAN_COMMAND_BATTERY_LEVEL[0], (int) last(unit));
		// Main menu buttons for features the family lacks are expected to be shown disabled.
		assertFalse(host.top().findViewById(R.id.imageRadio).isEnabled());
		assertFalse(host.top().findViewById(R.id.imageB2b).isEnabled());
	}

	@Test
	public void bluetoothOffEndsWithItsMessage() {
		StandInUnit.of("M5").pair();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEnd(R.string.End_Explain_Message_Bt_Disabled);
	}

	@Test
	public void noPairedUnitEndsWithItsMessage() {
		StandInUnit.of("M5").pair();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		assertEnd(R.string.End_Explain_Message_Bt_No_paired_devices);
	}

	@Test
	public void onlyAB9UnitEndsWithItsMessage() {
		StandInUnit unit = StandInUnit.of("M5");
		// Only the paired name differs from the default unit, and that alone is expected to lead
		// to the B901R message.
		unit.name = "B901 Rider";
		unit.pair();
		assertEnd(R.string.End_Explain_Message_B901R);
	}

	@Test
	public void aUnitThatStopsAnsweringEndsTheLink() {
		StandInUnit unit = StandInUnit.of("M5");
		// Silent from the start: no reply ever comes, so the link ends with the not-connected
		// message.
		unit.silent = true;
		unit.pair();
		assertEnd(R.string.End_Explain_Message_Not_Connect);
	}

	@Test
	public void aReadThatStopsAfterTheFamilyEndsOnceTheLoadersTimerDiesWithIt() {
		StandInUnit unit = StandInUnit.of("B4");
		unit.pair();
		host = new AndroidHost().launch();
		host.runUntilShown(Activity_Showing_Device.class, 20000);
		// Going silent only once the device screen shows means the family has already been read
		// and the loader's timer is running.
		unit.silent = true;
		Activity_End end = host.runUntilShown(Activity_End.class, 20000);
		assertEquals(end.getString(R.string.End_Explain_Message_Not_Connect), end.message);

		// the loader's 10 s timer, set when the family was read, must not open a second end screen
		host.runFor(10000);
		// The same end activity must still be in front after the timer's time has passed.
		assertSame(end, host.top());
	}

	@Test
	public void theTeardownAlsoClosesTheDeviceScreen() {
		StandInUnit unit = StandInUnit.of("B4");
		unit.pair();
		host = new AndroidHost().launch();
		Activity_Showing_Device device = host.runUntilShown(Activity_Showing_Device.class, 20000);
		unit.silent = true;
		// Posts the app-close command straight to the presentation handler while the device screen
		// is up; one step runs it, and the teardown it starts must finish that screen.
		Activity_Presentation.getInstance().getHandler().obtainMessage(17, Service_Bluetooth.BT_COMMAND_USER_APP_CLOSE, -1).sendToTarget();
		host.step();
		assertTrue(device.isFinishing());
	}

	@Test
	public void aRequestPostedWhileTheLastAwaitsItsReplyIsSentAfterIt() {
		StandInUnit unit = StandInUnit.of("M5");
		host = AppRun.toMain(unit);
		// The start-up chain must release the lock first, so the firmware request below is the
		// only one in flight.
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
		Handler service = Service_Bluetooth.getInstance().getHandler();
		// the unit holds the firmware request it has read while the hardware request is posted
		synchronized (unit.received) {
			service.obtainMessage(Service_Bluetooth.Info_Id, Service_Bluetooth.BT_COMMAND_INFO_GETFWVERSION, -1, "-1").sendToTarget();
			// The unit's reader thread blocks on the list this block holds, so the firmware
			// request can be neither recorded nor answered yet.
			host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().equals("stand-in unit") && t.getState() == Thread.State.BLOCKED), 5000);
			service.obtainMessage(Service_Bluetooth.Info_Id, Service_Bluetooth.BT_COMMAND_INFO_GETHWVERSION, -1, "-1").sendToTarget();
			// The hardware request is posted while the firmware request still awaits its reply.
			host.step();
		}
		host.runUntil(() -> last(unit) == Nolan.NOLAN_COMMAND_INFO_GETHWVERSION[0], 5000);
		// Firmware just before hardware on the unit: the later request waited for the earlier
		// reply.
		assertEquals(Nolan.NOLAN_COMMAND_INFO_GETFWVERSION[0], (int) unit.received.get(unit.received.size() - 2));
	}

	/**
	 * The end screen must carry the expected text, and no service may remain, because the host
	 * destroys a service that stopped itself.
	 */
	private void assertEnd(int message) {
		host = new AndroidHost().launch();
		Activity_End end = host.runUntilShown(Activity_End.class, 20000);
		assertEquals(end.getString(message), end.message);
		assertTrue(host.service() == null);
	}

	/**
	 * The opcode the unit received most recently; an empty list throws.
	 */
	private static Integer last(StandInUnit unit) {
		return unit.received.get(unit.received.size() - 1);
	}
}
