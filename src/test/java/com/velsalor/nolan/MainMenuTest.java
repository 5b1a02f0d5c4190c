package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTest {

	@Test
	public void eachButtonOpensItsScreen() {
		host = AppRun.toMain(StandInUnit.of("M5"));
		// An M5 unit gets Activity_B2b_m5 from the B2B button.
		open(R.id.imagePhone, Activity_Phone.class);
		open(R.id.imageB2b, Activity_B2b_m5.class);
		open(R.id.imageRadio, Activity_Radio.class);
		open(R.id.imageA2DP, Activity_A2dp.class);
		open(R.id.imageSettings, Fragment_Container.class);
		open(R.id.imageKpad, Activity_Keypad.class);
		open(R.id.imgBtn_servics, Activity_Support.class);
	}

	@Test
	public void aCancelledPressLeavesTheOtherButtonsWorking() {
		host = AppRun.toMain(StandInUnit.of("M5"));
		View phone = host.top().findViewById(R.id.imagePhone);
		long now = SystemClock.uptimeMillis();
		phone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// CANCEL instead of UP, so the phone button gets no click.
		phone.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		open(R.id.imageRadio, Activity_Radio.class);
	}

	@Test
	public void b2bOpensTheOlderIntercomScreenOutsideTheM5Group() {
		host = AppRun.toMain(StandInUnit.of("B4"));
		open(R.id.imageB2b, Activity_B2b.class);
	}

	@Test
	public void b4FollowsTheUnitsB2bSetting() {
		StandInUnit unit = StandInUnit.of("B4");
		// With the unit's B2B setting off, only the B2B button is disabled, and radio stays
		// enabled.
		unit.b2b = false;
		host = AppRun.toMain(unit);
		assertEquals(false, host.top().findViewById(R.id.imageB2b).isEnabled());
		assertEquals(true, host.top().findViewById(R.id.imageRadio).isEnabled());
	}

	@Test
	public void theFamilyLogoShows() {
		host = AppRun.toMain(StandInUnit.of("X5"));
		// An X5 unit shows the bxfive footer logo.
		assertEquals(R.drawable.logo_bxfive_footer, shadowDrawable(host.top(), R.id.imageFamily));
	}

	@Test
	public void backStopsTheServiceAndClosesTheScreens() {
		host = AppRun.toMain(StandInUnit.of("M5"));
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back must close every screen and stop the service.
		host.runUntil(() -> host.top() == null && host.service() == null, 5000);
		// The static instance is cleared too.
		assertNull(Service_Bluetooth.getInstance());
	}

	private void open(int button, Class<? extends Activity> screen) {
		Activity main = host.top();
		AppRun.open(host, button, screen).finish();
		// assertSame checks the main menu was not created again.
		assertSame(main, host.runUntilShown(Activity_Main.class, 10000));
	}

	private static int shadowDrawable(Activity a, int id) {
		android.widget.ImageView v = a.findViewById(id);
		// The resource id that the shown drawable was made from.
		return org.robolectric.Shadows.shadowOf(v.getDrawable()).getCreatedFromResId();
	}
}
