/*
 * Drives the phone screen against a unit object and a registered contacts provider, and checks
 * several things. Calls pressed on the screen must reach the unit. Favourite slots are filled from
 * the contacts picker and stored in the default shared preferences. Tapping a slot dials with an
 * ACTION_CALL intent, and the friend number is read from and cleared on the unit. Each test starts
 * through open, which waits until Service_Bluetooth's command lock is free, and fills slots
 * through add, which answers the picker intent that the long press sent. Slots and labels are
 * looked up by resource name, so a position maps to imageUserN and txt_UserN.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velsalor.stubs.StandInContacts;
import com.velsalor.stubs.StandInUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to see the contact photo in its slot
public class PhoneTest extends AppTest {

	/**
	 * Both numbers keep their plus sign and spaces, and tappingAFavouriteDialsItsNumber expects
	 * them unchanged after tel:.
	 */
	private static final String ANNA = "+39 333 1111111", LUCA = "+39 333 2222222";
	private StandInUnit unit;
	private Activity_Phone phone;
	private Uri anna, luca;

	/**
	 * Runs before every test. It registers the contacts provider and adds two contacts: the first
	 * with an 8x8 all-red PNG photo, the second with no photo, so a slot's background shows which
	 * one it holds.
	 */
	@Before
	public void contacts() {
		StandInContacts.register();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		anna = StandInContacts.add("Anna", ANNA, png.toByteArray());
		luca = StandInContacts.add("Luca", LUCA, null);
	}

	@Test
	public void voiceCallAndLastCallReachTheUnit() {
		open("M5");
		AppRun.press(host, phone.findViewById(R.id.imgBtn_VoiceCall));
		// Each press waits until the unit has logged its action and the command lock is free. The
		// second press therefore starts from an idle service, and the log order matches the press
		// order.
		host.runUntil(() -> unit.actions.size() == 1 && Service_Bluetooth.cmd_isNotBusy(), 5000);
		AppRun.press(host, phone.findViewById(R.id.imgBtn_LastCall));
		host.runUntil(() -> unit.actions.size() == 2 && Service_Bluetooth.cmd_isNotBusy(), 5000);
		assertEquals("[voice call, last call]", unit.actions.toString());
	}

	@Test
	public void aPickedContactFillsItsSlotAndStays() {
		open("M5");
		add(2, anna);
		// The favourite's name is stored under n_caller_name followed by the slot number.
		assertEquals("Anna", PreferenceManager.getDefaultSharedPreferences(phone).getString("n_caller_name2", ""));
		Bitmap photo = ((BitmapDrawable) slot(2).getBackground()).getBitmap();
		// The centre pixel is sampled, so it stays red however the 8x8 photo is scaled into the
		// slot.
		assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
		// leaving and coming back reads the favourite from the preferences
		AppRun.press(host, phone.findViewById(R.id.btn_Home));
		AppRun.press(host, host.runUntilShown(Activity_Main.class, 5000).findViewById(R.id.imagePhone));
		phone = host.runUntilShown(Activity_Phone.class, 5000);
		assertEquals("Anna", name(2));
	}

	@Test
	public void tappingAFavouriteDialsItsNumber() {
		open("M5");
		add(4, luca);
		AppRun.press(host, slot(4));
		// The dial intent is the last one sent outside the app; the picker intent from add comes
		// before it.
		Intent dial = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + LUCA, dial.getDataString());
	}

	@Test
	public void removingAFavouriteGoesThroughItsDialog() {
		open("B4");
		add(3, luca);
		slot(3).performLongClick();
		// On a B4 unit this dialog's OK button empties the slot and its preference. On an M5 unit
		// the same button makes the contact the friend, as the next test shows.
		AppRun.press(host, ShadowDialog.getLatestDialog().findViewById(R.id.btn_OKDialog));
		assertEquals("", name(3));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(phone).getString("n_caller_name3", ""));
	}

	@Test
	public void aFavouriteBecomesTheFriendAndIsRemovedFromTheUnit() {
		open("M5");
		add(1, luca);
		add(2, anna);
		slot(2).performLongClick();
		AppRun.press(host, ShadowDialog.getLatestDialog().findViewById(R.id.btn_OKDialog));
		// the screen reads the number back from the unit and marks its slot
		host.runUntil(() -> border(2) == R.drawable.my_selector_phone_border_pref, 5000);
		// The friend number is stored on the unit exactly as the contact holds it, and only the
		// chosen slot gets the friend border.
		assertEquals(ANNA, unit.friendNumber);
		assertEquals(R.drawable.my_selector_phone_border_normal, border(1));

		slot(2).performLongClick();
		// Delete on the friend's slot clears the number on the unit and empties that slot only;
		// slot 1 keeps its contact.
		AppRun.press(host, ShadowDialog.getLatestDialog().findViewById(R.id.btn_DeleteDialog));
		host.runUntil(() -> unit.friendNumber.isEmpty(), 5000);
		assertEquals("", name(2));
		assertEquals("Luca", name(1));
	}

	@Test
	public void aContactWithNoNumberIsNotSavedAndAnEmptySlotDoesNotDial() {
		Uri nobody = StandInContacts.add("Nobody", null, null);
		open("M5");
		add(5, nobody);
		// The contact has no number, so the slot stays empty and a toast reports it.
		assertEquals("The contact was not saved.", ShadowToast.getTextOfLatestToast());
		assertEquals("", name(5));
		ShadowToast.reset();
		AppRun.press(host, slot(5));
		assertEquals("The contact was not saved.", ShadowToast.getTextOfLatestToast());
		// Only the picker intent from add was sent, so pressing the empty slot started no call.
		assertEquals(1, host.external.size());
	}

	@Test
	public void aFriendInNoSlotIsShownInTheFirst() {
		StandInUnit u = StandInUnit.of("M5");
		// The friend number is set on the unit before the screen opens and matches no saved slot.
		// The screen is expected to put the matching contact's name in slot 1 with the friend
		// border.
		u.friendNumber = LUCA;
		open(u);
		host.runUntil(() -> name(1).equals("Luca"), 5000);
		assertEquals(R.drawable.my_selector_phone_border_pref, border(1));
	}

	private void open(String family) {
		open(StandInUnit.of(family));
	}

	/**
	 * Keeps the unit in a field for the assertions. It then runs to the main menu, opens the phone
	 * screen from its icon and waits until the screen's startup requests release the command lock.
	 */
	private void open(StandInUnit u) {
		unit = u;
		host = AppRun.toMain(unit);
		phone = AppRun.open(host, R.id.imagePhone, Activity_Phone.class);
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
	}

	/** A long press on the empty slot, and the contacts picker handing back the contact. */
	private void add(int position, Uri contact) {
		slot(position).performLongClick();
		// host.step lets the long press launch the picker before its intent is read back from
		// host.external.
		host.step();
		Intent pick = host.external.get(host.external.size() - 1);
		// Hands the picker's result back with RESULT_OK and the contact's Uri as data, then waits
		// for the requests the new favourite starts.
		shadowOf(phone).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		host.runUntil(Service_Bluetooth::cmd_isNotBusy, 5000);
	}

	private ImageButton slot(int position) {
		// The view is found by name, so position must be a slot the layout defines; the tests use
		// 1 to 5.
		return phone.findViewById(phone.getResources().getIdentifier("imageUser" + position, "id", phone.getPackageName()));
	}

	private String name(int position) {
		TextView t = phone.findViewById(phone.getResources().getIdentifier("txt_User" + position, "id", phone.getPackageName()));
		return t.getText().toString();
	}

	private int border(int position) {
		// Returns the drawable resource the slot's image was created from, which tells the normal
		// border from the friend border.
		return shadowOf(slot(position).getDrawable()).getCreatedFromResId();
	}
}
