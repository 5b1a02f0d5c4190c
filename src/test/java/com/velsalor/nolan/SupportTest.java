/*
 * Opens the support screens, either from the main menu or from the end screen, and checks the
 * command manual pages, the manual picker dialog, the mail composed for support and the privacy
 * link. The support and commands helpers chain AppRun calls, so each test reaches its screen with
 * the host stored for AppTest to close. Mail and browser intents are not carried out: the host
 * only collects them in external, which the tests read. Image checks compare the drawable resource
 * each ImageView was created from.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velsalor.stubs.AndroidHost;
import com.velsalor.stubs.StandInUnit;
import com.velsalor.support.Email;
import com.velsalor.support.Support_Fragment_Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportTest extends AppTest {

	@Test
	public void commandsShowTheUnitsManualAndTheBulletsTurnThePages() {
		Support_Fragment_Container manual = commands(support(StandInUnit.of("M5")));

		View page = page(manual);
		// Texts of the page's visible views in layout order: the category title first, then its
		// command entries.
		assertEquals(Arrays.asList("Phone", "Answer a call", "Reject a call", "Voice call"), AndroidHost.texts(page));
		assertEquals(R.drawable.keypad_mfive_on, resId(page.findViewById(R.id.cmd_img_1)));
		// A standard firmware gives an empty Friends label next to the firmware text.
		assertEquals(Arrays.asList("", "Firmware 4.x"), header(manual));
		assertEquals(R.drawable.logo_mfive_footer, resId(manual.findViewById(R.id.imageFamily)));

		// The bullet row is the first child of this layout, with one bullet per page, so three
		// here.
		LinearLayout bullets = (LinearLayout) ((LinearLayout) manual.findViewById(R.id.LinearLayout_parameters2_1)).getChildAt(0);
		assertEquals(3, bullets.getChildCount());
		bullets.getChildAt(2).performClick();
		host.step();
		assertEquals("Music", title(manual));
		// Only the shown page's bullet is on: after clicking index 2, bullets 0 and 1 are off and
		// bullet 2 is on.
		for (int i = 0; i < 3; i++)
			assertEquals(i == 2 ? R.drawable.bullet_on : R.drawable.bullet_off, resId(bullets.getChildAt(i)));
	}

	@Test
	public void theFamilyLogoPicksAnotherManualAndSupportShowsIt() {
		Support_Fragment_Container first = commands(support(StandInUnit.of("M5")));

		// The footer logo opens the picker dialog, whose radio group lists each manual by its
		// label.
		first.findViewById(R.id.imageFamily).performClick();
		RadioGroup manuals = ShadowDialog.getLatestDialog().findViewById(R.id.radGrp_Manuals);
		assertEquals(Arrays.asList("B1/B1.4", "B1v04", "B3", "B4", "B5L Friends", "B5L", "B5 Friends", "B5", "BLUETOOTH KIT3",
				"BX1", "M1", "MULTI 3", "M5 Friends", "M5", "BX4", "BX5 Friends", "BX5"), AndroidHost.texts(manuals));
		pick(manuals, "M5 Friends");

		Support_Fragment_Container picked = (Support_Fragment_Container) host.top();
		// Picking a manual opens a new container in front and destroys the old one, rather than
		// reloading it.
		assertTrue(picked != first && first.isDestroyed());
		assertEquals(Arrays.asList("Friends", "Firmware 4.x Friends"), header(picked));
		assertEquals("Phone", title(picked));
	}

	@Test
	public void friendsFirmwareShowsTheFriendsManualAndThePickerGoesBackToStandard() {
		StandInUnit unit = StandInUnit.of("M5");
		// A Friends firmware makes the manual open as its Friends variant.
		unit.firmware = "4.1F";
		Support_Fragment_Container manual = commands(support(unit));
		assertEquals("Friends", header(manual).get(0));

		manual.findViewById(R.id.imageFamily).performClick();
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.radGrp_Manuals), "M5");
		// Picking the standard entry returns the header to an empty Friends label.
		assertEquals(Arrays.asList("", "Firmware 4.x"), header(host.top()));
	}

	@Test
	public void anX5UnitGetsItsOwnManualAndThePickerOpensAnotherFamilys() {
		Support_Fragment_Container manual = commands(support(StandInUnit.of("X5")));
		assertEquals(Arrays.asList("", "Firmware 4.x"), header(manual));
		assertEquals("Intercom", title(manual));
		// This unit gets its own footer logo, and its first page is Intercom instead of Phone.
		assertEquals(R.drawable.logo_bxfive_footer, resId(manual.findViewById(R.id.imageFamily)));

		manual.findViewById(R.id.imageFamily).performClick();
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.radGrp_Manuals), "B1v04");
		Support_Fragment_Container picked = (Support_Fragment_Container) host.top();
		assertEquals("Phone", title(picked));
		// The picked manual's family decides both the first page and the footer logo.
		assertEquals(R.drawable.logo_bonefour_footer, resId(picked.findViewById(R.id.imageFamily)));
	}

	@Test
	public void emailCarriesTheUserDataAndTheUnitsVersions() {
		Context app = RuntimeEnvironment.getApplication();
		// Stored before the app starts, so the mail text can read them when the button is pressed.
		Utility.setUsername(app, "Anna Rossi");
		Utility.setCountry(app, "IT");
		Utility.setEmailAddress(app, "anna@example.org");
		Activity_Support support = support(StandInUnit.of("M5"));
		// A mail app is registered only after support opens, so the press below finds a target for
		// the send intent.
		registerMailApp();

		AppRun.press(host, support.findViewById(R.id.imgBtn_Email));
		Intent mail = host.external.get(0);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("anna@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("info@support.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The text has to begin with the username and country lines and include the hardware and
		// firmware lines read from the unit.
		assertTrue(text, text.startsWith("Username: Anna Rossi\nCountry: IT\n") && text.contains("HW: M5 2.1d\n") && text.contains("FW: 4.1\n"));
	}

	@Test
	public void fromTheEndScreenTheMailHasPlaceholdersAndNeedsAMailApp() {
		Activity_Support support = supportFromEndScreen();
		// Without a registered mail app, sendEmail returns the alert value rather than sending
		// anything.
		assertEquals(Email.email_Alert, Email.sendEmail(support));

		registerMailApp();
		AppRun.press(host, support.findViewById(R.id.imgBtn_Email));
		Intent mail = host.external.get(0);
		assertEquals("info@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// From the end screen no user data or unit reads are used, so placeholders fill every
		// field and the support address takes the To field.
		assertTrue(text, text.startsWith("Username: X Y\nCountry: ZZ\n") && text.contains("HW: XX\n\nFW: XX"));
	}

	@Test
	public void privacyOpensThePolicyPage() {
		// The privacy button opens a view intent for the policy page, which the host collects as
		// external.
		supportFromEndScreen().findViewById(R.id.imgBtn_Privacy).performClick();
		host.step();
		Intent page = host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("https://www.helmet-maker.example/en/privacy-policy"), page.getData());
	}

	private Activity_Support support(StandInUnit unit) {
		host = AppRun.toMain(unit);
		return AppRun.open(host, R.id.imgBtn_servics, Activity_Support.class);
	}

	/**
	 * With Bluetooth off after pairing, the start ends on the end screen, and its services button
	 * opens support without a connection.
	 */
	private Activity_Support supportFromEndScreen() {
		StandInUnit.of("M5").pair();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		host = new AndroidHost().launch();
		host.runUntilShown(Activity_End.class, 20000).findViewById(R.id.btn_End_Services).performClick();
		return host.runUntilShown(Activity_Support.class, 5000);
	}

	private Support_Fragment_Container commands(Activity_Support support) {
		AppRun.press(host, support.findViewById(R.id.imgBtn_Commands));
		return host.runUntilShown(Support_Fragment_Container.class, 5000);
	}

	/** Checks the chooser's entry with this text, as a tap on it would. */
	private void pick(RadioGroup manuals, String text) {
		// Checking the matching entry fires the group's listener, as a tap would; if no entry
		// matches, nothing is checked and the step finds no change.
		for (int i = 0; i < manuals.getChildCount(); i++)
			if (((TextView) manuals.getChildAt(i)).getText().toString().equals(text))
				manuals.check(manuals.getChildAt(i).getId());
		host.step();
	}

	private void registerMailApp() {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "Compose";
		// The registration matches a send intent of type message/rfc822, so the mail path finds an
		// app to open.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
	}

	/** The view of the page the pager shows. */
	private static View page(Support_Fragment_Container manual) {
		ViewPager pager = manual.findViewById(R.id.pager);
		// The adapter's fragment at the pager's current index; its view holds that page's texts.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	private static String title(Support_Fragment_Container manual) {
		return ((TextView) page(manual).findViewById(R.id.txt_category)).getText().toString();
	}

	/** The Friends label and the firmware text. */
	private static List<String> header(Activity manual) {
		// Takes an Activity, so host.top() can be passed without a cast.
		return Arrays.asList(((TextView) manual.findViewById(R.id.txtView_Friend)).getText().toString(),
				((TextView) manual.findViewById(R.id.txtView_fw)).getText().toString());
	}

	private static int resId(View image) {
		// The resource id that Robolectric recorded when it created the drawable.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}
}
