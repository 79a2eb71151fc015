/*
 * Checks parseTLVString on hand-built hex: long lengths, two-byte tags, templates handed on whole
 * or opened, and each error code together with what was delivered before it.
 */
package com.utils;

import static org.junit.Assert.assertEquals;

import com.gardatia.Base16EnDecoder;
import com.gardatia.CoreLogic;

import org.junit.Test;

public class TLVUtilsTest {

	/**
	 * Records each object as TAG:length:value with the tag masked to 16 bits, and asserts the
	 * return code.
	 */
	private static String walk(String hex, boolean expand, int expected) {
		StringBuilder found = new StringBuilder();
		byte[] data = Base16EnDecoder.Decode(hex);
		assertEquals(expected, TLVUtils.parseTLVString(data, data.length, expand, (tag, len, value) ->
				found.append(String.format("%X:%d:%s ", tag & 0xFFFF, len, Base16EnDecoder.Encode(value)))));
		return found.toString();
	}

	@Test
	public void walksTwoByteTagsAndLongLengths() {
		// 128 bytes need the 81 form and 256 bytes the 82 form, written as 81 80 and 82 01 00.
		String long81 = "00".repeat(0x80);
		String long82 = "11".repeat(0x100);
		assertEquals("9F36:2:0011 91:128:" + long81 + " 86:256:" + long82 + " ",
				walk("9F360200119181" + "80" + long81 + "86820100" + long82, false, 0));
	}

	@Test
	public void handsTemplatesOnWholeOrGoesDownIntoThem() {
		String script = "720A9F180400000001860100";
		assertEquals("72:10:9F180400000001860100 ", walk(script, false, 0));
		assertEquals("9F18:4:00000001 86:1:00 ", walk(script, true, 0));
	}

	@Test
	public void stopsWhereTheDataEndsInsideADataObject() {
		// The trailing 9F lacks its second tag byte, but the 91 object in front of it has already
		// been handed on.
		assertEquals("91:1:AA ", walk("9101AA9F", false, CoreLogic.ERR_PARSE_TAG));
		assertEquals("", walk("91", false, CoreLogic.ERR_PARSE_LENGTH));
		assertEquals("", walk("9181", false, CoreLogic.ERR_PARSE_LENGTH));
		assertEquals("", walk("910500", false, CoreLogic.ERR_PARSE_VALUE));
		assertEquals("", walk("72039F1805", true, CoreLogic.ERR_PARSE_VALUE));
	}
}
