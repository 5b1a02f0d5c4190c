/*
 * Tests firmware-version checks and user lookups in MyHTTP against a StandInServer. It does not
 * extend AppTest, so close() shuts down whichever host, service and server a test created.
 * Firmware tests point the app at the server and give a Service_Bluetooth a firmware string.
 * Lookups call HttpGetProcess on the server's user URL and expect either three fields or a
 * NolanRegistrationExceptions carrying a status and body.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.velsalor.stubs.AndroidHost;
import com.velsalor.stubs.StandInServer;
import com.velsalor.stubs.StandInUnit;
import com.velsalor.web.MyHTTP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FirmwareAndRegistrationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AndroidHost host;
	private StandInServer server;
	private ServiceController<Service_Bluetooth> service;

	/**
	 * Each test sets only some of these fields, so each is null-checked.
	 */
	@After
	public void close() {
		if (host != null)
			host.close();
		if (service != null)
			service.destroy();
		if (server != null)
			server.stop();
	}

	@Test
	public void aNewerFirmwareOnTheServerShowsTheDialogAtTheMainMenu() throws Exception {
		StandInUnit unit = StandInUnit.of("M5");
		// With "4.1F" on the unit and "4.2" on the server, the server's version is newer.
		unit.firmware = "4.1F";
		server = new StandInServer("4.2").pointAppAt(app);
		host = AppRun.toMain(unit);

		// The latest dialog on reaching the main menu is taken to be the firmware dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("4.2", ((TextView) dialog.findViewById(R.id.txt_fwVersion)).getText().toString());
		// The static flag is set as well as the dialog.
		assertTrue(Service_Bluetooth.setting_firmwareNewAvailable);
	}

	@Test
	public void aCurrentFirmwareGetsTheVersionWithoutNF() throws Exception {
		server = new StandInServer("4.2").pointAppAt(app);
		// With "4.2F" on the unit, the call returns "4.2", matching the server's version.
		unitFirmware("4.2F");
		assertEquals("4.2", MyHTTP.getFirmwareVersion(app));
	}

	@Test
	public void serverErrorUnreachableServerAndNoNetworkGiveTheirTexts() throws Exception {
		server = new StandInServer("4.2").pointAppAt(app);
		unitFirmware("4.1");
		String serverError = app.getString(R.string.Info_Popup_Error_ServerError);
		// A failing server and a stopped server both give the same server-error text.
		server.failing = true;
		assertEquals(serverError, MyHTTP.getFirmwareVersion(app));
		server.stop();
		assertEquals(serverError, MyHTTP.getFirmwareVersion(app));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With neither mobile nor wifi network info, the result is the missing-network text
		// instead of the server error.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(app.getString(R.string.Info_Popup_Error_Missing_Network_Connection), MyHTTP.getFirmwareVersion(app));
	}

	@Test
	public void aRegisteredUserIsLookedUp() throws Exception {
		server = new StandInServer("4.2");
		server.users.put("rider 7", new String[] {"Zoë", "Müller", "DE"});
		// Non-ASCII names come back unchanged.
		assertArrayEquals(new String[] {"Zoë", "Müller", "DE"}, MyHTTP.HttpGetProcess(server.userUrl("rider 7"), null));
	}

	@Test
	public void failedLookupsCarryTheStatusAndBody() throws Exception {
		server = new StandInServer("4.2");
		server.users.put("rider", new String[] {"Anna", "Rossi", "IT"});
		Nolan.NolanRegistrationExceptions unknown = lookupFails(server.userUrl("nobody"));
		// An unknown user gives status 404 with the server's message as the body.
		assertEquals(404, unknown.getStatus());
		assertEquals("unknown user: nobody", unknown.getBody());

		server.failing = true;
		Nolan.NolanRegistrationExceptions error = lookupFails(server.userUrl("rider"));
		assertEquals(500, error.getStatus());
		assertEquals("server error", error.getBody());

		server.stop();
		Nolan.NolanRegistrationExceptions unreachable = lookupFails(server.userUrl("rider"));
		// With no server, there is no HTTP reply: the status is -1 and the body is null.
		assertEquals(-1, unreachable.getStatus());
		assertNull(unreachable.getBody());
	}

	/** A service that has read the unit's firmware, for MyHTTP.getFirmwareVersion to post. */
	private void unitFirmware(String firmware) {
		service = Robolectric.buildService(Service_Bluetooth.class).create();
		service.get().setting_firmwareVersion = firmware;
	}

	private static Nolan.NolanRegistrationExceptions lookupFails(String url) throws Exception {
		try {
			MyHTTP.HttpGetProcess(url, null);
		} catch (Nolan.NolanRegistrationExceptions e) {
			return e;
		}
		// fail throws, so the return after it only meets Java's rule that the method must return a
		// value.
		fail("no exception for " + url);
		return null;
	}
}
