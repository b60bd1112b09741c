/*
 * Builds Mobipocket files in memory for the parser tests. Fields hold header values that a test
 * changes before calling build or record0. exth appends EXTH records, while text and record append
 * database records after record 0. record0 lays out a 16-byte header (compression, text length,
 * record count, record size 4096, encryption), the MOBI header of length 0xe8, the EXTH block and
 * the full name. build writes the Palm Database header, with one offset per record, followed by
 * all records. The static methods make HUFF and CDIC records with fixed eight-bit codes, so
 * compressed text can be written as phrase indices.
 */
package org.apache.tika.parser.mobi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A book built as bytes: a Palm Database whose record 0 holds a MOBI header of length 0xe8, EXTH
 * records and the full name, followed by the records added.
 */
final class MobiBook {

    String type = "BOOKMOBI";
    int compression = 1;
    int encryption;
    int version = 6;
    long textLength;
    int textRecords;
    int locale = 0x409;
    int firstImage;
    int huffIndex;
    int huffCount;
    int fdst;
    int trailingFlags;
    String fullName = "Full Name";
    final List<byte[]> records = new ArrayList<>();
    private final ByteArrayOutputStream exth = new ByteArrayOutputStream();
    private int exthCount;

    MobiBook exth(int exthType, byte[] data) {
        // Type, then a length that counts the 8-byte record header too: "Ann" is stored with
        // length 11.
        exth.writeBytes(ByteBuffer.allocate(8).putInt(exthType).putInt(8 + data.length).array());
        exth.writeBytes(data);
        exthCount++;
        return this;
    }

    MobiBook exth(int exthType, String value) {
        return exth(exthType, value.getBytes(StandardCharsets.UTF_8));
    }

    MobiBook exth(int exthType, int value) {
        return exth(exthType, ByteBuffer.allocate(4).putInt(value).array());
    }

    /** Adds an uncompressed text record. */
    MobiBook text(String html) {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        // Only text updates textLength and textRecords. Tests that add compressed text through
        // record set both by hand.
        textLength += bytes.length;
        textRecords++;
        return record(bytes);
    }

    MobiBook record(byte[] data) {
        records.add(data);
        return this;
    }

    byte[] record0() {
        byte[] name = fullName.getBytes(StandardCharsets.UTF_8);
        // The MOBI header starts after the 16-byte header, and EXTH follows its 0xe8 bytes, at
        // offset 248.
        int exthAt = 16 + 0xe8;
        // The EXTH block has 12 bytes of identifier, length and count before its records; the full
        // name comes after them.
        int nameAt = exthAt + 12 + exth.size();
        ByteBuffer r = ByteBuffer.allocate(nameAt + name.length);
        r.putShort(0, (short) compression).putInt(4, (int) textLength).putShort(8, (short) textRecords)
                .putShort(10, (short) 4096).putShort(12, (short) encryption)
                .put(16, "MOBI".getBytes(StandardCharsets.US_ASCII)).putInt(0x14, 0xe8).putInt(0x1c, 65001)
                .putInt(0x24, version).putInt(0x54, nameAt).putInt(0x58, name.length).putInt(0x5c, locale)
                .putInt(0x6c, firstImage).putInt(0x70, huffIndex).putInt(0x74, huffCount).putInt(0x80, 0x40)
                .putInt(0xc0, fdst).putShort(0xf2, (short) trailingFlags)
                .put(exthAt, "EXTH".getBytes(StandardCharsets.US_ASCII)).putInt(exthAt + 4, 12 + exth.size())
                .putInt(exthAt + 8, exthCount).put(exthAt + 12, exth.toByteArray()).put(nameAt, name);
        return r.array();
    }

    byte[] build() {
        List<byte[]> all = new ArrayList<>(records);
        all.add(0, record0());
        // The record list takes 8 bytes per record plus 2 more after it, so the first record
        // starts at this offset. With two records, that is HEADER_SIZE + 18.
        int offset = PalmDatabase.HEADER_SIZE + all.size() * 8 + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(offset);
        // The 8-byte type goes at 60 and the record count at 76. All other header bytes stay zero.
        header.put(60, type.getBytes(StandardCharsets.US_ASCII)).putShort(76, (short) all.size());
        for (int i = 0; i < all.size(); i++) {
            // Each entry's first four bytes give where its record starts. The offset then moves
            // past that record for the next entry.
            header.putInt(PalmDatabase.HEADER_SIZE + i * 8, offset);
            offset += all.get(i).length;
        }
        out.writeBytes(header.array());
        all.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** A HUFF record whose codes are all eight bits long: code byte 255 - i stands for phrase i. */
    static byte[] huff() {
        // A 24-byte header, a table of 256 ints, and a second table of 64 ints that stays zero.
        ByteBuffer huff = ByteBuffer.allocate(24 + 256 * 4 + 64 * 4);
        huff.put("HUFF".getBytes(StandardCharsets.US_ASCII)).putInt(24).putInt(24).putInt(24 + 256 * 4);
        for (int first = 0; first < 256; first++) {
            // Every entry is the same: length 8 in the low bits, bit 0x80 set, and 255 shifted up
            // 8 bits.
            huff.putInt(24 + first * 4, 255 << 8 | 0x80 | 8);
        }
        return huff.array();
    }

    /** The code stream of the given phrase indices. */
    static byte[] codes(int... phrases) {
        byte[] codes = new byte[phrases.length];
        for (int i = 0; i < phrases.length; i++) {
            // For example, phrase 0 becomes byte 0xFF and phrase 2 becomes 0xFD.
            codes[i] = (byte) (255 - phrases[i]);
        }
        return codes;
    }

    /** A CDIC record of phrases made with {@link #phrase}. */
    static byte[] cdic(byte[]... phrases) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(16 + phrases.length * 2);
        // The header holds "CDIC", 16, the number of phrases, and 8.
        header.put("CDIC".getBytes(StandardCharsets.US_ASCII)).putInt(16).putInt(phrases.length).putInt(8);
        // Offsets count from the end of the 16-byte header, so the first phrase lies just past the
        // offset table. With three phrases it is at 6.
        int offset = header.capacity() - 16;
        for (byte[] phrase : phrases) {
            header.putShort((short) offset);
            offset += phrase.length;
        }
        out.writeBytes(header.array());
        for (byte[] phrase : phrases) {
            out.writeBytes(phrase);
        }
        return out.toByteArray();
    }

    static byte[] phrase(boolean literal, byte[] bytes) {
        // The low 15 bits hold the length and 0x8000 marks a literal. Without it, the bytes are
        // codes that are decoded again, as the nesting test uses.
        return ByteBuffer.allocate(2 + bytes.length).putShort((short) (bytes.length | (literal ? 0x8000 : 0)))
                .put(bytes).array();
    }
}
