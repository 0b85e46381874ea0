package de.cyridex.commons.utils.bytes;

/**
 * Stand-in for the maker's byte helpers: only the members the driver calls.
 */
public final class ByteTool {
	private ByteTool() {
	}

	public static int unsignByte(byte b) {
		return b & 0xFF;
	}

	public static int unsignShort(short s) {
		return s & 0xFFFF;
	}
}
