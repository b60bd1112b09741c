package org.apache.tika.parser.mobi;

import java.util.Arrays;

/**
 * PalmDoc (LZ77) decompression of text records, and the trailing
 * entries at the end of text records.
 */
final class PalmDoc {

    private PalmDoc() {
    }

    /**
     * Decompresses a compressed text record.
     *
     * @param maxLength the bound on the output
     * @return the record, uncompressed; cut where the record turns
     *         malformed (a back reference aimed before the beginning)
     */
    static byte[] decompress(PalmDatabase.Slice record, int maxLength) {
        byte[] data = record.data();
        // The output is taken to be at most 5 times the compressed record
        byte[] window = new byte[Math.min(maxLength, record.length() * 5)];
        // From here on the window, not the caller's bound, caps the output.
        maxLength = window.length;
        int written = 0;
        int i = record.offset();
        final int end = record.offset() + record.length();
        while (i < end && written < maxLength) {
            int c = data[i++] & 0xFF;
            if (c == 0) {
                // A single zero
                window[written++] = 0;
            } else if (c <= 8) {
                // Copy the next 1..8 bytes as they are
                int n = Math.min(c, Math.min(end - i, maxLength - written));
                System.arraycopy(data, i, window, written, n);
                written += n;
                // Moves past all c bytes even when fewer were copied; the loop then ends.
                i += c;
            } else if (c <= 0x7F) {
                // A single byte of text
                window[written++] = (byte) c;
            } else if (c >= 0xC0) {
                // A space followed by the byte with its high bit cleared
                window[written++] = 0x20; // Space
                if (written < maxLength) {
                    // With no room left the second byte is dropped.
                    window[written++] = (byte) (c ^ 0x80);
                }
            } else {
                if (i >= end) {
                    break;
                }
                // A back reference: an 11-bit distance and a 3-bit length (minus 3)
                int pair = (c << 8) | (data[i++] & 0xFF);
                // Bytes 0x80 0x1A give distance 3 and length 5.
                int distance = (pair >> 3) & 0x7FF;
                int runLength = (pair & 0x7) + 3;
                // A zero distance, or one past what is written, would read before the output;
                // decoding stops and what was written is returned.
                if (distance == 0 || distance > written) {
                    break;
                }
                // One byte at a time: a run may overlap what it copies
                for (int n = 0; n < runLength && written < maxLength; written++, n++) {
                    window[written] = window[written - distance];
                }
            }
        }
        return Arrays.copyOf(window, written);
    }

    /**
     * The length of the trailing entries at the end of a text record,
     * the ones the flags of the header name.
     */
    static int trailingEntriesLength(PalmDatabase.Slice record, int flags) {
        byte[] data = record.data();
        int offset = record.offset();
        int length = record.length();
        int trailing = 0;
        // Bits from 1 up each name one entry, stripped from the end of what is left, so the entry
        // of bit 1 is the last in the record.
        for (int bits = flags >> 1; bits != 0; bits >>= 1) {
            if ((bits & 1) != 0) {
                // Clamped to the record, so a bad size cannot strip more than it holds.
                trailing = Math.min(length,
                        trailing + trailingEntrySize(data, offset, length - trailing));
            }
        }
        // Bit 0: trailing multibyte bytes, their count in the low two
        // bits of the last byte left, plus one
        if ((flags & 1) != 0 && length - trailing > 0) {
            // A last byte of 0x02 strips 3 bytes.
            trailing += (data[offset + length - trailing - 1] & 0x3) + 1;
        }
        return Math.min(trailing, length);
    }

    /**
     * The size of a trailing entry, read as 7-bit groups backwards from
     * the end of the bytes left, up to a byte with its high bit set.
     */
    private static int trailingEntrySize(byte[] data, int offset, int length) {
        int size = 0;
        int shift = 0;
        while (length > 0) {
            int b = data[offset + length - 1] & 0xFF;
            size |= (b & 0x7F) << shift;
            shift += 7;
            length--;
            // The byte nearest the end gives the low 7 bits: ending in 0x81 0x05 reads as 5 + (1
            // << 7) = 133. At most 4 bytes are read.
            if ((b & 0x80) != 0 || shift >= 28) {
                break;
            }
        }
        return size;
    }
}
