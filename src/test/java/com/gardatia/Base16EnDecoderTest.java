/*
 * Checks Base16EnDecoder's edge cases. For decoding: mixed case, odd digit counts, and null for
 * null or non-hex text. For encoding: offset, length and a non-positive length.
 */
package com.gardatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Base16EnDecoderTest {

	@Test
	public void decodeReadsEitherCaseAndAnOddLengthAsIfAZeroStoodBefore() {
		assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, Base16EnDecoder.Decode("0aFf"));
		assertArrayEquals(new byte[] {0x0A, 0x00, 0x00, 0x33}, Base16EnDecoder.Decode("A000033"));
	}

	@Test
	public void decodeGivesNullForNullAndNonHexText() {
		assertNull(Base16EnDecoder.Decode(null));
		// A single non-hex character anywhere, here a space or a letter past F, makes the whole
		// result null.
		assertNull(Base16EnDecoder.Decode("test merchant"));
		assertNull(Base16EnDecoder.Decode("0G"));
	}

	@Test
	public void encodeWritesUpperCaseHexOfTheRangeAndNothingForNoLength() {
		byte[] data = {0x01, (byte) 0xAB, (byte) 0xCD};
		assertEquals("01ABCD", Base16EnDecoder.Encode(data));
		assertEquals("ABCD", Base16EnDecoder.Encode(data, 1, 2));
		// A negative length skips the loop, so nothing is read and no exception is thrown.
		assertEquals("", Base16EnDecoder.Encode(data, 0, -20));
	}
}
