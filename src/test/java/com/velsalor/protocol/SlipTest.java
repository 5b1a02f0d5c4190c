package com.velsalor.protocol;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SlipTest {

	/** The bytes between the opening and the closing delimiter, as the reader collects them. */
	private static List<Integer> body(byte[] framed) {
		List<Integer> list = new ArrayList<>();
		for (int i = 1; framed[i] != Slip.startByte; i++)
			list.add(framed[i] & 0xFF);
		return list;
	}

	private static int[] unsigned(int[] decoded) {
		int[] out = new int[decoded.length];
		for (int i = 0; i < decoded.length; i++)
			out[i] = decoded[i] & 0xFF;
		return out;
	}

	@Test
	public void delimiterAndEscapeAreEscapedAndFramed() {
		byte[] framed = Slip.encode(new byte[]{0x21, (byte) 0xC0, 0x05, (byte) 0xDB});
		// The closing END is the last byte: nothing follows it on the link.
		assertArrayEquals(new byte[]{(byte) 0xC0, 0x21, (byte) 0xDB, (byte) 0xDC, 0x05, (byte) 0xDB, (byte) 0xDD, (byte) 0xC0},
				framed);
	}

	@Test
	public void escapesDecodeBackWhereverTheyStand() {
		int[][] packets = {
				{0x21, 0x01, 0x17, 0x26, 0xC0},       // escape at the end
				{0x21, 0x01, 0x17, 0x26, 0xC0, 0x01}, // escape just before the last byte
				{0xDB, 0x21, 0x01, 0x17},             // escape first
				{0x21, 0xC0, 0xDB, 0x05},             // two escapes in a row
		};
		for (int[] packet : packets) {
			byte[] bytes = new byte[packet.length];
			for (int i = 0; i < packet.length; i++)
				bytes[i] = (byte) packet[i];
			assertArrayEquals(packet, unsigned(Slip.decode(body(Slip.encode(bytes)))));
		}
	}
}
