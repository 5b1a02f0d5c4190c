package com.velsalor.nolan;

import com.velsalor.stubs.AndroidHost;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that run the app: each starts with the command lock free, and the host it
 * runs in is closed after it.
 */
abstract class AppTest {

	protected AndroidHost host;

	/**
	 * The command lock is static, and leaving a screen or a non-M5 status read releases it
	 * without taking it: each test starts with it free once, as a new process would.
	 */
	@Before
	public void freeLock() {
		while (Service_Bluetooth.cmd_lockTry())
			;
		Service_Bluetooth.cmd_release();
	}

	@After
	public void closeHost() {
		if (host != null)
			host.close();
	}
}
