package com.velsalor.nolan;

import com.velsalor.stubs.AndroidHost;

import org.junit.After;

/** Base of the tests that run the app: the host it runs in is closed after each test. */
abstract class AppTest {

	protected AndroidHost host;

	@After
	public void closeHost() {
		if (host != null)
			host.close();
	}
}
