/*
 * Tags arrive as a short, so a tag such as 9F36 comes through negative; callers mask it with
 * 0xFFFF.
 */
package com.utils;

/**
 * Receives each data object that TLVUtils.parseTLVString finds.
 */
public interface SaveTLVOBJCallback {
	void saveTLVOBJ(short tag, int len, byte[] value);
}
