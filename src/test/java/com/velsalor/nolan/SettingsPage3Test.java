/*
 * Checks the info page. The tests rename the unit through a dialog, check that a name with
 * characters outside the plain set is refused, and choose the primary phone from the paired
 * devices list. On an M5 unit the info page is the third, reached with btn_goPage3; on a B4 unit
 * it is the second, reached with btn_goPage2. Each change is checked on the unit, by its last set
 * and get, and on the screen, by the value read back.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsalor.stubs.AndroidHost;
import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsPage3Test extends AppTest {

	@Test
	public void renameSetsTheNameAndShowsTheNameReadBack() {
		StandInUnit unit = StandInUnit.of("M5");
		host = SettingsRun.open(unit, R.id.btn_goPage3);
		// Collects every text under the list's root view, so the user name, the firmware and
		// hardware lines and the paired device names can be checked at once.
		List<String> texts = AndroidHost.texts(host.top().findViewById(R.id.list_PairedDevices).getRootView());
		assertTrue(texts.containsAll(List.of("Rider", "Firmware v4.1", "Hardware M5 2.1d", "N-ComM5Anna")));

		AppRun.press(host, host.top().findViewById(R.id.btn_Rename));
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.edt_DeviceName);
		// The dialog opens filled with the current name.
		assertEquals("Rider", name.getText().toString());
		name.setText("Bike");
		SettingsRun.pressAndWait(host, dialog.findViewById(R.id.btn_OKDialog));

		// The unit stores the name with its family in front, while the screen shows only the typed
		// part.
		assertEquals("N-Com M5 Bike", unit.name);
		SettingsRun.assertSetThenGet(unit, Nolan.NOLAN_COMMAND_INFO_SETUSERNAME, Nolan.NOLAN_COMMAND_INFO_GETUSERNAME);
		assertEquals("Bike", ((TextView) host.top().findViewById(R.id.txt_DeviceName)).getText().toString());
	}

	@Test
	public void aNameOutsidePlainCharactersShowsTheErrorAndSendsNothing() {
		StandInUnit unit = StandInUnit.of("B4");
		host = SettingsRun.open(unit, R.id.btn_goPage2);
		AppRun.press(host, host.top().findViewById(R.id.btn_Rename));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_DeviceName)).setText("Bïke");
		// Counts the requests so far, so the check below can show that OK sends none.
		int sent = unit.received.size();

		AppRun.press(host, dialog.findViewById(R.id.btn_OKDialog));
		// runFor gives any request time to reach the unit before the count is compared; the dialog
		// stays open with the error.
		host.runFor(300);
		assertTrue(dialog.isShowing());
		assertEquals(host.top().getString(R.string.Info_Error_Device_Name),
				((TextView) dialog.findViewById(R.id.txt_errorMessage)).getText().toString());
		assertEquals(sent, unit.received.size());

		// Cancel re-reads the name, which ends the chain and frees the command lock
		SettingsRun.pressAndWait(host, dialog.findViewById(R.id.btn_CancelDialog));
		assertFalse(dialog.isShowing());
		// The name on the unit is unchanged.
		assertEquals("N-Com B4 Rider", unit.name);
	}

	@Test
	public void aPhoneRowBecomesThePrimaryPhone() {
		StandInUnit unit = StandInUnit.of("B4");
		host = SettingsRun.open(unit, R.id.btn_goPage2);
		ListView devices = host.top().findViewById(R.id.list_PairedDevices);
		// Row 1 is the second paired phone, drawn in the Verdana font from the assets.
		TextView anna = devices.getChildAt(1).findViewById(R.id.deviceName);
		assertEquals("N-ComB4Anna", anna.getText().toString());
		assertEquals("fonts/Verdana.ttf", shadowOf(anna.getTypeface()).getFontDescription().getFamilyName());

		shadowOf(devices).performItemClick(0);
		// Clicking row 0 opens a confirmation dialog, and host.step lets it appear.
		host.step();
		SettingsRun.pressAndWait(host, ShadowDialog.getLatestDialog().findViewById(R.id.btn_OKDialog));

		assertEquals(0, unit.primaryPhone);
		SettingsRun.assertSetThenGet(unit, Nolan.NOLAN_COMMAND_INFO_SETPRIMARYPHONE, Nolan.NOLAN_COMMAND_INFO_GETPRIMARYPHONE);
		ImageView icon = devices.getChildAt(0).findViewById(R.id.deviceImage);
		// Row 0 now carries the primary-phone icon and keeps its font.
		assertEquals(R.drawable.ico_settings_principalphone, shadowOf(icon.getDrawable()).getCreatedFromResId());
		TextView primary = devices.getChildAt(0).findViewById(R.id.deviceName);
		assertEquals("fonts/Verdana.ttf", shadowOf(primary.getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void aB4UnitsPrimaryPhoneIsReadWhenThePageOpens() {
		StandInUnit unit = StandInUnit.of("B4");
		// Primary phone 0 is set on the unit before opening, so the icon on row 0 shows that the
		// page read it.
		unit.primaryPhone = 0;
		host = SettingsRun.open(unit, R.id.btn_goPage2);
		ListView devices = host.top().findViewById(R.id.list_PairedDevices);
		ImageView icon = devices.getChildAt(0).findViewById(R.id.deviceImage);
		assertEquals(R.drawable.ico_settings_principalphone, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
