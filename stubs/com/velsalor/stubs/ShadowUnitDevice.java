package com.velsalor.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * STAND-IN part of the intercom unit: Robolectric does not shadow the insecure RFCOMM socket call,
 * so this shadow creates a fresh Robolectric socket for each connection and hands it to the
 * paired StandInUnit with that address.
 */
@Implements(BluetoothDevice.class)
public class ShadowUnitDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		StandInUnit unit = StandInUnit.paired;
		if (unit != null && unit.address.equals(device.getAddress()))
			unit.attach(socket);
		return socket;
	}
}
