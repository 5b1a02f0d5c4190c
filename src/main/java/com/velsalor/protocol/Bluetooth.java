/*
 * Checks the device's default Bluetooth adapter and lists bonded devices whose names match set
 * prefixes. Bluetooth_Init looks up the adapter, caches it in a static field and returns one of
 * the three BT_ADAPTER codes. get_PairedDevice reads that cached adapter, so it returns null until
 * Bluetooth_Init has run and found one. The constructor sets the static device_UUID, which every
 * instance shares.
 */
package com.velsalor.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Bluetooth
	{
		/**
		 * Static and public, so it is the same for every instance; it stays null until the first
		 * constructor call.
		 */
		public static UUID device_UUID = null;
		private static BluetoothAdapter mBluetoothAdapter = null;

		public static final int BT_ADAPTER_ENABLED = 1;
		public static final int BT_ADAPTER_NOTENABLED = 0;
		public static final int BT_ADAPTER_NOTFOUND = -1;

		public Bluetooth()
			{
				// The standard Serial Port Profile UUID.
				device_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
			}

		/**
		 * Only queries the adapter: it never turns Bluetooth on, and it caches the adapter even
		 * when it is off.
		 */
		private int adapter_Enable()
			{
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				if (mBluetoothAdapter == null)
					{
						return BT_ADAPTER_NOTFOUND;
					}

				if (!mBluetoothAdapter.isEnabled())
					{
						return BT_ADAPTER_NOTENABLED;
					}

				return BT_ADAPTER_ENABLED;
			}

		public int Bluetooth_Init()
			{
				return adapter_Enable();
			}

		//..returns the paired devices whose name starts with "N-Com ", "N-COM " or "B9"
		public List<BluetoothDevice> get_PairedDevice()
			{
				if (mBluetoothAdapter == null)
					{
						return null;
					}

				Set<BluetoothDevice> pairedDevices = null;

				try
					{
						pairedDevices = mBluetoothAdapter.getBondedDevices();

						List<BluetoothDevice> pairedBTDevice = new ArrayList<BluetoothDevice>();
						List<String> btDeviceList = new ArrayList<String>();

						for (BluetoothDevice bt : pairedDevices)
							{
								btDeviceList.add( bt.getName() );

								// Names shorter than six characters are skipped before the prefix
								// test, so a device named just "B9" or "B9 X" is never returned.
								if (((bt.getName().length() < 6)))
									{
										continue;
									}
								if (!bt.getName().startsWith( "N-Com " ) && !bt.getName().startsWith( "N-COM " )
										&& !bt.getName().startsWith( "B9" ))
									{
										continue;
									}

								String deviceMAC = bt.getAddress();
								pairedBTDevice.add( mBluetoothAdapter.getRemoteDevice( deviceMAC ) );
							} // for BluetoothPaired
						return pairedBTDevice;
					}
				catch (Exception e)
					{
						return null;
					}
			}

	} // class
