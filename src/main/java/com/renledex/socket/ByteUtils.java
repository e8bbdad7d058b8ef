/*
 * Converts shorts, ints and longs to little-endian byte arrays, reads shorts and ints back from an
 * offset, and packs an id string into a fixed 14-byte field. The methods are static and share no
 * state.
 */
package com.renledex.socket;

import java.nio.charset.Charset;

/**
 * Number and id conversions for the socket frames (FrameBean, PackageUtils and the device
 * servers). Every multi-byte value is little-endian (lowest byte first), in both directions, so
 * xxx2byte and byte2xxx are inverses and the peer reads the same order.
 */
public class ByteUtils {

	/** Device ids travel as a fixed 14-byte field. */
	private static final int DEVICE_ID_LEN = 14;

	public static byte[] short2byte(short value) {
		byte[] b = new byte[2];
		b[0] = (byte) value;
		// The cast keeps only the low 8 bits, so the sign bits brought in by the shift are
		// dropped; 0x1234 gives {0x34, 0x12}.
		b[1] = (byte) (value >> 8);
		return b;
	}

	public static byte[] int2byte(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Byte i holds bits 8i to 8i+7, so 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	public static byte[] long2byte(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/**
	 * The short at b[off], b[off+1].
	 */
	public static short byte2short(byte[] b, int off) {
		// Masking with 0xff stops each byte from sign-extending; unmasked, a 0xFF byte would
		// become -1 and set every high bit. Bytes b[off] and b[off+1] must exist.
		return (short) ((b[off] & 0xff) | ((b[off + 1] & 0xff) << 8));
	}

	/**
	 * The int at b[off]..b[off+3].
	 */
	public static int byte2Int(byte[] b, int off) {
		// The top byte shifted by 24 lands on the sign bit, so {0, 0, 0, 0x80} reads as
		// Integer.MIN_VALUE.
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16)
				| ((b[off + 3] & 0xff) << 24);
	}

	/**
	 * A device id as exactly 14 ASCII bytes: a shorter id is padded with zero bytes, a longer one
	 * cut; null gives 14 zero bytes.
	 */
	public static byte[] Str2Byte(String str) {
		byte[] b = new byte[DEVICE_ID_LEN];
		if (str != null) {
			// Characters outside US-ASCII are replaced by the charset's replacement byte rather
			// than failing.
			byte[] src = str.getBytes(Charset.forName("US-ASCII"));
			System.arraycopy(src, 0, b, 0, Math.min(src.length, DEVICE_ID_LEN));
		}
		return b;
	}
}
