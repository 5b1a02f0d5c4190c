/*
 * Checks the first settings page against a unit object. A seek bar and the check boxes each send a
 * set, then a get, and the control shows the value read back. The Friends box first asks for
 * confirmation in a dialog. Further tests check which pages and controls each family has.
 * SettingsRun.open reaches a page through its dot button and waits for the page's reads.
 * pressAndWait and slide wait until the command lock is released, so every assertion sees the end
 * of the chain.
 */
package com.velsalor.nolan;

import static com.velsalor.nolan.SettingsRun.assertSetThenGet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsPage1Test extends AppTest {

	@Test
	public void seekBarSetsTheChannelAndShowsTheLevelReadBack() {
		StandInUnit unit = StandInUnit.of("M5");
		host = SettingsRun.open(unit, R.id.btn_goPage1);
		Activity screen = host.top();
		// The FM channel is selected first, so the bar drives the FM volume.
		AppRun.press(host, screen.findViewById(R.id.radio0FM));
		SeekBar bar = screen.findViewById(R.id.seekBar_Volume);
		assertEquals(10, bar.getMax());
		// The bar runs from 0 to 10 and starts at 5, the level read when the page opened.
		assertEquals(5, bar.getProgress());

		SettingsRun.slide(host, bar, 8);

		assertEquals(8, unit.radioVolume);
		// The unit's last two requests are the FM volume set, then its get.
		assertSetThenGet(unit, Nolan.NOLAN_COMMAND_SETTINGS_SETVOLUME_RADIOFM, Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUME_RADIOFM);
		// The service's decoded level and the bar both show 8, the value read back rather than the
		// value dragged.
		assertEquals(8, Service_Bluetooth.getInstance().setting_volumesDecoded[Service_Bluetooth.SET_RADIOFM]);
		assertEquals(8, bar.getProgress());
	}

	@Test
	public void checkBoxSetsTheUnitAndShowsItsReply() {
		StandInUnit unit = StandInUnit.of("M5");
		host = SettingsRun.open(unit, R.id.btn_goPage1);
		CheckBox single = host.top().findViewById(R.id.checkBox_Single);

		SettingsRun.pressAndWait(host, single);

		assertTrue(unit.single);
		assertSetThenGet(unit, Nolan.NOLAN_COMMAND_SETTINGS_SETSINGLE, Nolan.NOLAN_COMMAND_SETTINGS_GETSINGLE);
		assertTrue(single.isChecked());
		// The end of the chain enables the RDS box again.
		assertTrue(host.top().findViewById(R.id.checkBox_RDS).isEnabled());
	}

	@Test
	public void friendsGoesThroughItsDialog() {
		StandInUnit unit = StandInUnit.of("M5");
		host = SettingsRun.open(unit, R.id.btn_goPage1);
		CheckBox friends = host.top().findViewById(R.id.checkBox_B2b);
		assertEquals("Friends", friends.getText().toString());

		AppRun.press(host, friends);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Opening the dialog sends nothing to the unit yet.
		assertFalse(unit.friends);
		// the unit is read again a second after it takes the setting
		SettingsRun.pressAndWait(host, dialog.findViewById(R.id.btn_OK));
		assertTrue(unit.friends);
		assertSetThenGet(unit, Nolan.NOLAN_COMMAND_SETTINGS_SETFRIENDS, Nolan.NOLAN_COMMAND_SETTINGS_GETFRIENDS);
		assertTrue(friends.isChecked());

		// Cancel sends no set; the box shows the value read again
		AppRun.press(host, friends);
		// The box is pressed again while checked; Cancel closes the dialog and the chain still
		// ends with a read.
		SettingsRun.pressAndWait(host, ShadowDialog.getLatestDialog().findViewById(R.id.btn_Cancel));
		assertTrue(unit.friends);
		assertTrue(friends.isChecked());
	}

	@Test
	public void m5GroupHasThreePagesAndGreysMonoMusicAndTheMicrophones() {
		// A B5L unit counts in the M5 group, so the pager has three pages.
		host = SettingsRun.open(StandInUnit.of("B5L"), R.id.btn_goPage1);
		Activity screen = host.top();

		assertEquals(3, Fragment_Container.mPager.getAdapter().getCount());
		assertFalse(screen.findViewById(R.id.checkBox_Mono).isEnabled());
		assertFalse(screen.findViewById(R.id.radio1A2DP).isEnabled());
		assertFalse(screen.findViewById(R.id.radio2MicPhoneSens).isEnabled());
		assertFalse(screen.findViewById(R.id.radio3MicInterSensi).isEnabled());
		assertTrue(screen.findViewById(R.id.radio0FM).isEnabled());
	}

	@Test
	public void otherFamiliesHaveTwoPagesAndTheOldOnesLoseRadioAndB2b() {
		StandInUnit unit = StandInUnit.of("B1-4");
		// With hardware 2.1 this family is expected to have two pages and no usable radio or B2b
		// controls.
		unit.hardware = "2.1";
		host = SettingsRun.open(unit, R.id.btn_goPage2);
		Activity screen = host.top();

		assertEquals(2, Fragment_Container.mPager.getAdapter().getCount());
		// the second dot of two shows the info page
		assertEquals(1, Fragment_Container.mPager.getCurrentItem());
		// The info page, with its Rename button, is the one showing.
		assertTrue(screen.findViewById(R.id.btn_Rename).isShown());
		assertFalse(screen.findViewById(R.id.radio0FM).isEnabled());
		assertFalse(screen.findViewById(R.id.radioRadioSearchSensitivity).isEnabled());
		assertFalse(screen.findViewById(R.id.checkBox_RDS).isEnabled());
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBox_B2b)).isChecked());
		assertTrue(screen.findViewById(R.id.checkBox_Mono).isEnabled());
		assertTrue(screen.findViewById(R.id.radio2MicPhoneSens).isEnabled());

		// the end of a volume chain gives back only the boxes the family has
		SettingsRun.slide(host, screen.findViewById(R.id.seekBar_Volume), 3);
		// The volume chain gives back Mono, while RDS and B2b stay disabled after it.
		assertTrue(screen.findViewById(R.id.checkBox_Mono).isEnabled());
		assertFalse(screen.findViewById(R.id.checkBox_RDS).isEnabled());
		assertFalse(screen.findViewById(R.id.checkBox_B2b).isEnabled());
	}
}
