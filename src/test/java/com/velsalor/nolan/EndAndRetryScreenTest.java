package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.velsalor.stubs.AndroidHost;
import com.velsalor.stubs.StandInUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EndAndRetryScreenTest extends AppTest {

	/** Starts with no unit bonded, so the app ends on the end screen. */
	private Activity_End toEnd(StandInUnit unit) {
		unit.pair();
		// Emptying the set after pair removes the bond that pair made.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		host = new AndroidHost().launch();
		return host.runUntilShown(Activity_End.class, 20000);
	}

	@Test
	public void endScreenShowsItsMessageAndReloadStartsAgainFromTheLauncher() {
		StandInUnit unit = StandInUnit.of("M5");
		Activity_End end = toEnd(unit);
		TextView text = end.findViewById(R.id.textView_End);
		assertEquals(end.getString(R.string.End_Explain_Message_Bt_No_paired_devices), text.getText().toString());

		// A fresh pairing lets the reload find the M5 unit.
		unit.pair();
		end.findViewById(R.id.btn_End_close).performClick();
		host.runUntilShown(Activity_Main.class, 20000);
		// The family is read from the newly found unit.
		assertEquals("M5", Service_Bluetooth.getInstance().device_family());
	}

	@Test
	public void supportOpensTheSupportScreen() {
		Activity_End end = toEnd(StandInUnit.of("M5"));
		end.findViewById(R.id.btn_End_Services).performClick();
		host.runUntilShown(Activity_Support.class, 10000);
	}

	@Test
	public void backOnTheEndScreenStopsTheService() {
		Activity_End end = toEnd(StandInUnit.of("M5"));
		// Starting the service gives back a service to stop.
		host.app.startService(new Intent(host.app, Service_Bluetooth.class));
		host.step();
		end.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A null top means no activity is left in front.
		host.runUntil(() -> host.top() == null, 5000);
		assertNull(host.service());
	}

	@Test
	public void reconnectingScreenShowsAndIgnoresBack() {
		host = new AndroidHost();
		// Starting from the application context needs FLAG_ACTIVITY_NEW_TASK.
		host.app.startActivity(new Intent(host.app, Activity_Retry.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity_Retry retry = host.runUntilShown(Activity_Retry.class, 5000);
		// The retry text must appear in the host's description of what is shown.
		assertTrue(host.describe().contains(((TextView) retry.findViewById(R.id.txtViewRetry)).getText()));
		assertNotNull(retry.findViewById(R.id.imgView_loader).getAnimation());
		retry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.step();
		// Back leaves the same reconnecting screen in front.
		assertEquals(retry, host.top());
	}
}
