/*
 * Walks BER-TLV bytes depth-first through one recursive method, handing each data object to the
 * callback in the order it lies in the bytes. The callback runs as soon as each object is read. So
 * when an error code comes back, the objects in front of the fault have already been delivered.
 */
package com.utils;

import com.gardatia.CoreLogic;

/**
 * BER-TLV parsing.
 */
public class TLVUtils {

	/**
	 * Walks the first len bytes of data as BER-TLV (one- and two-byte tags; lengths in one byte or
	 * in the 81 and 82 forms) and hands each data object to the callback.
	 * @param data       the TLV bytes
	 * @param len        how many of them to walk
	 * @param expand     true goes down into a constructed data object and hands on its contents in
	 *                   its place; false hands it on whole
	 * @param callback   receives tag, length and value of each data object
	 * @return 0, or CoreLogic.ERR_PARSE_TAG, ERR_PARSE_LENGTH or ERR_PARSE_VALUE where the data
	 *         ends inside a data object
	 */
	public static int parseTLVString(byte[] data, int len, boolean expand, SaveTLVOBJCallback callback) {
		return parse(data, 0, len, expand, callback);
	}

	private static int parse(byte[] data, int pos, int end, boolean expand, SaveTLVOBJCallback callback) {
		while (pos < end) {
			int first = data[pos++] & 0xFF;
			int tag = first;
			// When the low five bits are all set, a second tag byte follows: 0x9F & 0x1F is 0x1F,
			// so 9F 36 reads as tag 9F36.
			if ((first & 0x1F) == 0x1F) {
				if (pos >= end) {
					return CoreLogic.ERR_PARSE_TAG;
				}
				tag = (first << 8) | (data[pos++] & 0xFF);
			}
			if (pos >= end) {
				return CoreLogic.ERR_PARSE_LENGTH;
			}
			int valueLen = data[pos++] & 0xFF;
			// A set high bit means the low bits count the length bytes that follow. 81 80 gives
			// 128 and 82 01 00 gives 256, while 80 and 83 upward are refused.
			if (valueLen > 0x7F) {
				int lenBytes = valueLen & 0x7F;
				if (lenBytes < 1 || lenBytes > 2 || pos + lenBytes > end) {
					return CoreLogic.ERR_PARSE_LENGTH;
				}
				valueLen = 0;
				for (int i = 0; i < lenBytes; i++) {
					valueLen = (valueLen << 8) | (data[pos++] & 0xFF);
				}
			}
			if (pos + valueLen > end) {
				return CoreLogic.ERR_PARSE_VALUE;
			}
			// Bit 0x20 of the first tag byte marks a constructed object; 72 has it, while 91 and
			// 86 do not.
			if (expand && (first & 0x20) != 0) {
				// The child walk stops at the end of the parent's value. So a nested length that
				// runs past it, as in 72 03 9F 18 05, fails with ERR_PARSE_VALUE.
				int ret = parse(data, pos, pos + valueLen, true, callback);
				if (ret != 0) {
					return ret;
				}
			} else {
				byte[] value = new byte[valueLen];
				System.arraycopy(data, pos, value, 0, valueLen);
				callback.saveTLVOBJ((short) tag, valueLen, value);
			}
			pos += valueLen;
		}
		return 0;
	}
}
