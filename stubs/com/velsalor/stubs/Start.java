package com.velsalor.stubs;

import android.app.Dialog;

import com.velsalor.nolan.Activity_End;
import com.velsalor.nolan.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric: pairs a StandInUnit whose state comes from the -Dunit.*
 * properties, starts the StandInServer knowing -Dserver.firmware as its newest firmware (the
 * unit's own by default) and points the app at it, launches the launcher activity, lets the
 * service connect and read the unit, and prints the screen it reaches and any dialog showing.
 * Run with: mvn -q test -Dtest=Start [-Dunit.family=B1-4 -Dserver.firmware=4.2 ...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInUnit unit = StandInUnit.fromProperties(System.getProperties(), "unit.");
		StandInServer server = new StandInServer(System.getProperty("server.firmware", unit.firmware));
		unit.pair();
		AndroidHost host = new AndroidHost();
		server.pointAppAt(host.app);
		host.launch();
		host.runUntil(() -> host.top() instanceof Activity_Main || host.top() instanceof Activity_End, 30000);
		System.out.println("Screen reached: " + host.describe());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + AndroidHost.texts(dialog.getWindow().getDecorView()));
		server.stop();
	}
}
