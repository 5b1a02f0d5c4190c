/*
 * Checks that values built by Nolan's encoders come out as the same values after a reply frame
 * holding them is passed to Nolan.decodeMessageRx. Each test encodes a value and calls reply with
 * the request whose opcode the reply answers. It then reads the decoded result from the fields of
 * a Service_Bluetooth that Robolectric creates. The Before method builds a new service for every
 * test, so the assertions read the instance that exists when the static decode runs.
 */
package com.velsalor.nolan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the encoders write decodes, in the unit's reply, to the same value. */
@RunWith(RobolectricTestRunner.class)
public class NolanTest {

	private Service_Bluetooth sb;

	@Before
	public void service() {
		sb = Robolectric.buildService(Service_Bluetooth.class).create().get();
	}

	/**
	 * Lays the frame out as 0x21, 1, the opcode from request[0], then the data, so data[0] sits at
	 * frame index 3. A one-byte reply with value x therefore becomes {0x21, 1, opcode, x}.
	 */
	private static void reply(byte[] request, int... data) {
		int[] frame = new int[3 + data.length];
		frame[0] = 0x21;
		frame[1] = 1;
		frame[2] = request[0];
		System.arraycopy(data, 0, frame, 3, data.length);
		Nolan.decodeMessageRx(frame);
	}

	/**
	 * Widens each byte with sign extension, so bytes of 0x80 and above become negative ints. Bytes
	 * passed straight into reply's varargs elsewhere arrive the same way.
	 */
	private static int[] ints(byte[] bytes) {
		int[] out = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			out[i] = bytes[i];
		return out;
	}

	@Test
	public void frequenciesRoundTripThroughTheStatusReply() {
		for (String f : new String[]{"87.5", "99.95", "99.2", "101.25", "108.0"}) {
			byte[] e = Nolan.encodeFMFrequency(f);
			// The third data byte, 1, follows the two frequency bytes. The comparison is between
			// strings, so the decoder must give back the form that was encoded: one decimal for
			// 108.0 and two for 101.25.
			reply(Nolan.NOLAN_COMMAND_RADIO_STATUS_GENERAL_GET, e[0], e[1], 1);
			assertEquals(f, sb.radio_freq);
		}
		byte[] empty = Nolan.encodeFMFrequency("");
		// The memory-read reply holds one byte pair per memory. The first pair is the encoded
		// empty frequency, the second is expected to read as 87.5, and the rest are zero.
		reply(Nolan.NOLAN_COMMAND_RADIO_MEMORY_READ_ALL, ints(new byte[]{empty[0], empty[1], 0x22, 0x2E, 0, 0, 0, 0, 0, 0, 0, 0}));
		assertEquals("", sb.radio_freqMemDecoded[0]);
		assertEquals("87.5", sb.radio_freqMemDecoded[1]);
	}

	@Test
	public void levelsRoundTripThroughTheirReplies() {
		byte[] radio = Nolan.encodeRadioVolume("10");
		reply(Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUME_RADIOFM, radio[0], radio[1]);
		assertEquals(10, sb.setting_volumesDecoded[Service_Bluetooth.SET_RADIOFM]);

		reply(Nolan.NOLAN_COMMAND_SETTINGS_GETVOXLEVEL, Nolan.encodeVoxSensitivity(7));
		assertEquals(7, sb.setting_volumesDecoded[Service_Bluetooth.SET_VOX]);

		// The volumes reply carries SETVOLUMES bytes 2 to 20 from its byte 3.
		int[] volumes = new int[19];
		// Offsets count from reply byte 3, so offset 6 is SETVOLUMES byte 8 and reply frame index
		// 9. The first channel uses one byte of its encoding; the other three use three bytes
		// each.
		put(volumes, 6, Nolan.encodeArrayVolumes(8, 0), 1);
		put(volumes, 16, Nolan.encodeArrayVolumes(10, 1), 3);
		put(volumes, 13, Nolan.encodeArrayVolumes(9, 2), 3);
		put(volumes, 10, Nolan.encodeArrayVolumes(7, 3), 3);
		reply(Nolan.NOLAN_COMMAND_SETTINGS_GETVOLUMES, volumes);
		assertEquals(8, sb.setting_volumesDecoded[Service_Bluetooth.SET_A2DP]);
		assertEquals(10, sb.setting_volumesDecoded[Service_Bluetooth.SET_MICPHONE]);
		assertEquals(9, sb.setting_volumesDecoded[Service_Bluetooth.SET_MICINTERPHONE]);
		assertEquals(7, sb.setting_volumesDecoded[Service_Bluetooth.SET_BTAUDIO]);
	}

	private static void put(int[] volumes, int at, byte[] field, int length) {
		for (int i = 0; i < length; i++)
			volumes[at + i] = field[i];
	}

	@Test
	public void hardwareReplySetsTheFamilyAndUnparsableFirmwareStillParses() {
		// The string's chars go in as ints. The family is expected to be the text before the
		// space.
		reply(Nolan.NOLAN_COMMAND_INFO_GETHWVERSION, "B1v04 1.0".chars().toArray());
		assertEquals("B1v04", sb.device_family());
		reply(Nolan.NOLAN_COMMAND_INFO_GETFWVERSION, "beta".chars().toArray());
		// A firmware string that does not parse as a number is expected to leave
		// setting_firmwareVersionNumber reading as 0.
		assertEquals(0f, Float.valueOf(sb.setting_firmwareVersionNumber), 0f);
	}

	@Test
	public void anEmptyFriendNumberIsTheEmptyLiteral() {
		reply(Nolan.NOLAN_COMMAND_PHONE_FRIEND_NUMBERLAST_GET, 3, 0, 0, 0);
		// The test uses assertSame, not assertEquals: an all-zero number must leave the static
		// field holding the "" literal itself, not a new empty string.
		assertSame("", Service_Bluetooth.friend_phoneNumber);
	}
}
