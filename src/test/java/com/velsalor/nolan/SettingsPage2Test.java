/*
 * Checks the brake light, brake sensor, brake threshold, VOX and vocal answer settings on the
 * second page. Each control sends a set, then the matching get, and shows the value read back. The
 * page also reads some values when it opens: the brake values on a B5L unit and the vocal answer
 * on an X5 unit. The waits in SettingsRun end when the command lock is released, so assertions see
 * each finished chain.
 */
package com.velsalor.nolan;

import static com.velsalor.nolan.SettingsRun.assertSetThenGet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsPage2Test extends AppTest {

	@Test
	public void brakeLightSensorAndThresholdAreSetAndReadBack() {
		StandInUnit unit = StandInUnit.of("M5");
		unit.brakeLight = true;
		host = SettingsRun.open(unit, R.id.btn_goPage2);
		Activity screen = host.top();
		CheckBox light = screen.findViewById(R.id.checkBox_BrakeLight);
		CheckBox sensor = screen.findViewById(R.id.checkBox_BrakeSensor);
		SeekBar threshold = screen.findViewById(R.id.seekBar_BrakeThreshold);
		TextView thresholdText = screen.findViewById(R.id.txt_BrakeThreshold);
		assertTrue(light.isChecked());
		// The label formats the threshold read on opening; the unit's default here is 3.
		assertEquals("Brake light threshold: 3", thresholdText.getText().toString());

		// Pressing the checked light box turns the light off on the unit.
		SettingsRun.pressAndWait(host, light);
		assertFalse(unit.brakeLight);
		assertSetThenGet(unit, Nolan.NOLAN_COMMAND_BRAKE_LIGHT_STATUS_SET, Nolan.NOLAN_COMMAND_BRAKE_LIGHT_STATUS_GET);
		assertFalse(light.isChecked());

		// The sensor starts off, so pressing its box turns it on.
		SettingsRun.pressAndWait(host, sensor);
		assertTrue(unit.brakeSensor);
		assertSetThenGet(unit, Nolan.NOLAN_COMMAND_BRAKE_SNS_STATUS_SET, Nolan.NOLAN_COMMAND_BRAKE_SNS_STATUS_GET);
		assertTrue(sensor.isChecked());

		SettingsRun.slide(host, threshold, 7);
		assertEquals(7, unit.brakeThreshold);
		assertSetThenGet(unit, Nolan.NOLAN_COMMAND_BRAKE_BRAKE_TH_SET, Nolan.NOLAN_COMMAND_BRAKE_BRAKE_TH_GET);
		// The static brake_light_th holds the value read back, and the label is rebuilt from it.
		assertEquals(7, Service_Bluetooth.brake_light_th);
		assertEquals("Brake light threshold: 7", thresholdText.getText().toString());
	}

	@Test
	public void aB5lUnitsBrakeValuesAreReadWhenThePageOpens() {
		StandInUnit unit = StandInUnit.of("B5L");
		unit.brakeLight = true;
		unit.brakeThreshold = 5;
		host = SettingsRun.open(unit, R.id.btn_goPage2);
		Activity screen = host.top();
		assertTrue(((CheckBox) screen.findViewById(R.id.checkBox_BrakeLight)).isChecked());
		// The sensor keeps the unit's default, which reads as unchecked, while the light and the
		// threshold of 5 were set before opening.
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBox_BrakeSensor)).isChecked());
		assertEquals("Brake light threshold: 5", ((TextView) screen.findViewById(R.id.txt_BrakeThreshold)).getText().toString());
	}

	@Test
	public void voxAndVocalAnswerAreSetAndReadBack() {
		StandInUnit unit = StandInUnit.of("X5");
		unit.vocalAnswer = true;
		host = SettingsRun.open(unit, R.id.btn_goPage2);
		Activity screen = host.top();
		CheckBox vox = screen.findViewById(R.id.checkBox_Vox);
		CheckBox vocalAnswer = screen.findViewById(R.id.checkBox_VocalAnswer);
		// The vocal answer was set on the unit before opening, so a checked box shows that the
		// page read it.
		assertTrue(vocalAnswer.isChecked());

		SettingsRun.pressAndWait(host, vox);
		assertTrue(unit.vox);
		assertSetThenGet(unit, Nolan.NOLAN_COMMAND_SETTINGS_SETVOXINTERCOMSTATUS, Nolan.NOLAN_COMMAND_SETTINGS_GETVOXINTERCOMSTATUS);
		// The service keeps the VOX state read back, and the box follows it.
		assertTrue(Service_Bluetooth.getInstance().setting_voxEnabled);
		assertTrue(vox.isChecked());

		SettingsRun.pressAndWait(host, vocalAnswer);
		assertFalse(unit.vocalAnswer);
		assertSetThenGet(unit, Nolan.NOLAN_COMMAND_SETTINGS_USBSETVOCALANSWERSTATUS, Nolan.NOLAN_COMMAND_SETTINGS_USBGETVOCALANSWERSTATUS);
		assertFalse(vocalAnswer.isChecked());
	}
}
