/*
 * Stand-in for the host framework, not the real one: big-endian numbers in byte arrays.
 */
package org.apache.tika.io;

/**
 * Reads unsigned big-endian numbers.
 */
public final class EndianUtils {

    private EndianUtils() {
    }

    /** The four bytes at offset as an unsigned number. */
    public static long getUIntBE(byte[] data, int offset) {
        return ((long) getUShortBE(data, offset) << 16) | getUShortBE(data, offset + 2);
    }

    /** The two bytes at offset as an unsigned number. */
    public static int getUShortBE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
