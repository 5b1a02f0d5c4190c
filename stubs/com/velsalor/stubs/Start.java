package com.velsalor.stubs;

import com.velsalor.nolan.Activity_End;
import com.velsalor.nolan.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: pairs a StandInUnit whose state comes from the -Dunit.*
 * properties, launches the launcher activity, lets the service connect and read the unit, and
 * prints the screen it reaches. Run with: mvn -q test -Dtest=Start [-Dunit.family=B1-4 ...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		StandInUnit.fromProperties(System.getProperties(), "unit.").pair();
		AndroidHost host = new AndroidHost().launch();
		host.runUntil(() -> host.top() instanceof Activity_Main || host.top() instanceof Activity_End, 30000);
		System.out.println("Screen reached: " + host.describe());
	}
}
