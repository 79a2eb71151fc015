/*
 * Converts between hex text and bytes, two digits to a byte with the high nibble first, by finding
 * each digit's position in the HEX table.
 */
package com.gardatia;

/**
 * Hex text to bytes and back.
 */
public class Base16EnDecoder {

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * @param hex digits in either case; an odd count is read as if a 0 stood before it
	 * @return the bytes, or null for null or a character that is not a hex digit
	 */
	public static byte[] Decode(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			// Padding at the front keeps the value unchanged: "A000033" becomes "0A000033", which
			// decodes to 0A 00 00 33.
			hex = "0" + hex;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// indexOf gives -1 for a space, a G or any other non-hex character, and that makes the
			// whole result null.
			int high = HEX.indexOf(Character.toUpperCase(hex.charAt(2 * i)));
			int low = HEX.indexOf(Character.toUpperCase(hex.charAt(2 * i + 1)));
			if (high < 0 || low < 0) {
				return null;
			}
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}

	public static String Encode(byte[] data) {
		return Encode(data, 0, data.length);
	}

	/**
	 * @return len bytes from offset as upper-case hex; "" when len is 0 or less
	 */
	public static String Encode(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++) {
			// The shift sign-extends a negative byte, so the mask is needed. For 0xAB, which is
			// -85, -85 >> 4 is -6 and -6 & 0x0F is 10, giving 'A'.
			sb.append(HEX.charAt((data[i] >> 4) & 0x0F)).append(HEX.charAt(data[i] & 0x0F));
		}
		return sb.toString();
	}
}
