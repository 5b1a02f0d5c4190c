/*
 * Frames outgoing bytes with SLIP delimiters and escapes, and unescapes incoming frame contents.
 * encode works in two passes: it counts the special bytes to size the output exactly, then copies
 * with escapes between two delimiters. decode walks a list of received values and collapses each
 * escape pair back to the byte it stands for.
 */
package com.velsalor.protocol;

import com.velsalor.nolan.Nolan;

import java.util.List;

/**
 *  -SLIP - Serial Line Internet Protocol is a packet framing protocol.
 */
public class Slip
	{
	// frame escape (ESC)
	public static final byte escapeByte = (byte) 0xDB;
	// transposed frame end (ESC_END)
	private static final byte escapedEndByte = (byte) 0xDC;
	// transposed frame escape (ESC_ESC)
	private static final byte escapedEscapeByte = (byte) 0xDD;
	// frame delimiter (END)
	public static final byte startByte = (byte) 0xC0;

	/**
	 * Example: {0x01, 0xC0} has one special byte, so the output is 2 + 1 + 2 = 5 bytes: C0 01 DB
	 * DC C0. A null packet gives null; an empty one gives just C0 C0.
	 */
	public static byte[] encode(final byte[] packet)
		{
			if (packet == null)
				{
					return null;
				}

			byte[] output = null;
			int i, j = 1;
			try
				{
					int specialCharCount = 0;
					int packetLen = packet.length;

					for (i = 0; i < packetLen; i++)
						{
							if (packet[i] == startByte)
								{
									++specialCharCount;
								}
							if (packet[i] == escapeByte)
								{
									++specialCharCount;
								}
						}

					output = new byte[packetLen + specialCharCount + 2];
					output[0] = startByte;
					packetLen = packet.length;

					for (i = 0; i < packetLen; i++)
						{
							output[j] = packet[i];

							if (packet[i] == startByte)
								{
									output[j] = escapeByte;
									j++;
									output[j] = escapedEndByte;
								}

							if (packet[i] == escapeByte)
								{
									output[j] = escapeByte;
									j++;
									output[j] = escapedEscapeByte;
								}

							j++;
						}

					output[j] = startByte;

				} catch (Exception e)
					{
						// Any failure while building the frame returns the Nolan constant instead
						// of a partial frame.
						return Nolan.NOLAN_COMMAND_FAKE;
					}
			
			return output;
		} /* encode */

	/**
	 * Expects the bytes between delimiters as ints; comparisons mask each value to its low 8 bits,
	 * so 0xDB and -37 both count as an escape. Example: [0x01, 0xDB, 0xDC, 0x02] decodes to [0x01,
	 * 0xC0, 0x02], and an empty list gives an empty array.
	 */
	public static int[] decode(final List<Integer> packet)
		{
			int[] output = null;

			output = new int[packet.size()];
			int outCount = 0;

			for (int r = 0; r < packet.size() - 1; r++)
				{
					output[outCount] = packet.get(r) ;
					outCount++;

					// At the last pair, the final element is copied here unless it was consumed as
					// the second half of an escape.
					if (r == (packet.size() - 2))
						{
							if ((((byte) (packet.get(r) & 0xFF) == escapeByte))
									&& (((byte) (packet.get(r + 1) & 0xFF) == escapedEndByte)))
								{
									output[outCount-1] = startByte;
									r++;
									continue;
								}

							if ((((byte) (packet.get(r) & 0xFF) == escapeByte))
									&& (((byte) (packet.get(r + 1) & 0xFF) == escapedEscapeByte)))
								{
									output[outCount-1] = escapeByte;
									r++;
									continue;
								}
							output[outCount] = packet.get(r+1);
							outCount++;
						}
					else
						{
							if ((((byte) (packet.get(r) & 0xFF) == escapeByte))
									&& (((byte) (packet.get(r + 1) & 0xFF) == escapedEndByte)))
								{
									output[outCount-1] = startByte;
									r++;
								}

							if ((((byte) (packet.get(r) & 0xFF) == escapeByte))
									&& (((byte) (packet.get(r + 1) & 0xFF) == escapedEscapeByte)))
								{
									output[outCount-1] = escapeByte;
									r++;
								}

							// An escape that ended on the second-to-last element leaves the loop
							// with the final element still to copy.
							if (r == (packet.size() - 2))
								{
									output[outCount] = packet.get(r+1);
									outCount++;
								}
						}
				
					}// for

			// Copies into an array of the exact decoded length, since escapes make it shorter than
			// the input.
			int rightSize[] = new int[outCount];
			
			for (int ii= 0; ii<outCount; ii++)
				{
					rightSize[ii]= output[ii]; 
				}
			return rightSize;

		} /* decode */

	}
