package com.lorsavia.framework.fusion.persistent.cluster.util;

/**
 * Byte helpers for the route table layout: unsigned 16-bit big-endian integers and hex text.
 */
public class SerializeUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Reads arr[offset] and arr[offset + 1] as an unsigned big-endian 16-bit value. */
	public static int twoBytesToInt(byte[] arr, int offset) {
		// The masks undo sign extension, e.g. bytes {0x01, 0xff} give 511, where an unmasked
		// second byte of -1 would make it -1.
		return ((arr[offset] & 0xff) << 8) | (arr[offset + 1] & 0xff);
	}

	/** Writes the low 16 bits of value big-endian into arr[offset] and arr[offset + 1]. */
	public static void intToTwoBytes(int value, byte[] arr, int offset) {
		// Bits above 16 are dropped, e.g. 70000 (0x11170) is written as 0x1170, which reads back
		// as 4464.
		arr[offset] = (byte) (value >>> 8);
		arr[offset + 1] = (byte) value;
	}

	public static byte[] intToTwoBytes(int value) {
		byte[] arr = new byte[2];
		intToTwoBytes(value, arr, 0);
		return arr;
	}

	/** Lower-case hex of all the arrays one after the other. */
	public static String concatBytesToHex(byte[]... arrays) {
		StringBuilder sb = new StringBuilder();
		for (byte[] arr : arrays) {
			for (byte b : arr) {
				sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
			}
		}
		return sb.toString();
	}
}
