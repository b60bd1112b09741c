package org.apache.tika.parser.mobi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.EndianUtils;

/**
 * The HUFF/CDIC bit stream used by
 * {@link MobiHeader.Compression#HUFF_CDIC}: a Huffman code whose symbols
 * are references into a phrase dictionary.
 *
 * <p>The HUFF record holds a table of 256 big-endian words, one entry per
 * starting byte, and a table of two words per code length. A code is read as
 * at most 32 bits; its top byte either settles its code length, or gives the
 * shortest length it may have. The matching length fixes the bits that
 * follow and the base they are turned into an index with; the index selects a
 * phrase out of the CDIC dictionary, where a phrase either is its own bytes or
 * another encoded stream decoded one level deeper.</p>
 */
final class HuffCdic {

    private static final byte[] HUFF = {'H', 'U', 'F', 'F'};
    private static final byte[] CDIC = {'C', 'D', 'I', 'C'};

    /**
     * The header must reach past the two table offsets read at 8 and 12.
     */
    private static final int HUFF_HEADER_SIZE = 24;
    private static final int CDIC_HEADER_SIZE = 16;

    private static final int FIRST_BYTE_VALUES = 256;
    private static final int MAX_CODE_LENGTH = 32;
    /**
     * Caps a CDIC record at 1 << 16 = 65536 phrases, as many as its 16-bit offsets can address.
     */
    private static final int MAX_INDEX_BITS = 16;
    private static final int CODE_WINDOW_BITS = 32;

    /**
     * Bounds how deeply phrases may refer to other phrases, which is also the recursion depth of
     * decode.
     */
    static final int MAX_DEPTH = 32;
    /** Bounds the dictionary a record can build up. */
    private static final int MAX_DICTIONARY_BYTES = 16 * 1024 * 1024;
    /** Dictionary space charged per phrase on top of its bytes. */
    private static final int PHRASE_OVERHEAD = 64;
    /** Most bytes a nested phrase may decode to. */
    private static final int MAX_PHRASE_LENGTH = 0x10000;

    /**
     * A dictionary entry; its index is its position across all CDIC records taken in order.
     */
    private static final class Phrase {
        /** Its encoded bytes before decoding, its decoded bytes afterwards. */
        byte[] bytes;
        /** Set once the phrase contains no reference to another phrase. */
        boolean literal;
        /** Set while the phrase is being decoded, to reject self-reference. */
        boolean decoding;

        Phrase(byte[] bytes, boolean literal) {
            this.bytes = bytes;
            this.literal = literal;
        }
    }

    // Indexed by the byte that starts a code: the code length the byte
    // settles, or the shortest length the code may have when it does not.
    private final int[] lengthByFirstByte = new int[FIRST_BYTE_VALUES];
    private final boolean[] settledByFirstByte = new boolean[FIRST_BYTE_VALUES];
    private final long[] baseByFirstByte = new long[FIRST_BYTE_VALUES];

    /** The smallest code of each length, left-aligned to 32 bits. */
    private final long[] smallestCodeByLength = new long[MAX_CODE_LENGTH + 1];
    /** Per length, the value a left-aligned code is subtracted from to give its index. */
    private final long[] baseByLength = new long[MAX_CODE_LENGTH + 1];

    private final List<Phrase> phrases = new ArrayList<>();

    /** Dictionary memory charged so far, see {@link #charge}. */
    private long dictionaryBytes;

    /**
     * Reads the HUFF tables, then the phrases of every CDIC record in order.
     */
    HuffCdic(byte[] huff, List<byte[]> cdics)
            throws TikaException {
        readTables(huff);
        for (byte[] cdic : cdics) {
            readPhrases(cdic);
        }
    }

    /**
     * Reads the HUFF record and the CDIC records that follow it,
     * `cdicCount` records in all, as the MOBI header numbers them.
     */
    static HuffCdic read(PalmDatabase pdb, long huffIndex, long cdicCount)
            throws TikaException {
        // Record 0 is never the HUFF record, and the count includes the HUFF record, so fewer than
        // two leaves no CDIC. Example: index 10 with count 3 reads records 10 to 12 and needs at
        // least 13 records.
        if (huffIndex <= 0 || cdicCount < 2 ||
                huffIndex + cdicCount > pdb.recordCount()) {
            throw new TikaException(
                    "The MOBI header names no usable HUFF/CDIC records");
        }
        List<byte[]> cdics = new ArrayList<>();
        for (int i = 1; i < cdicCount; i++) {
            cdics.add(pdb.record((int) (huffIndex + i)));
        }
        return new HuffCdic(pdb.record((int) huffIndex), cdics);
    }

    private void readTables(byte[] huff) throws TikaException {
        if (huff.length < HUFF_HEADER_SIZE ||
                !PalmDatabase.hasMagic(huff, 0, HUFF)) {
            throw new TikaException("The HUFF record has no HUFF header");
        }
        long firstByteTable = EndianUtils.getUIntBE(huff, 8);
        long lengthTable = EndianUtils.getUIntBE(huff, 12);
        // Long arithmetic keeps a large table offset from wrapping; the tables take 256 * 4 = 1024
        // and 32 * 8 = 256 bytes.
        if (firstByteTable + 4L * FIRST_BYTE_VALUES > huff.length ||
                lengthTable + 4L * 2 * MAX_CODE_LENGTH > huff.length) {
            throw new TikaException("The HUFF record is shorter than its tables");
        }
        for (int first = 0; first < FIRST_BYTE_VALUES; first++) {
            long entry = EndianUtils
                    .getUIntBE(huff, (int) firstByteTable + first * 4);
            // The low five bits hold the length, 0x80 the settled flag, and the bits above the low
            // byte the base.
            int length = (int) (entry & 0x1f);
            boolean settled = (entry & 0x80) != 0;
            if (length == 0 || (length <= 8 && !settled)) {
                // A length must be set, and one of eight bits or fewer must be
                // settled by the first byte.
                throw new TikaException(
                        "The HUFF table has an invalid entry for first byte " +
                                first);
            }
            lengthByFirstByte[first] = length;
            settledByFirstByte[first] = settled;
            baseByFirstByte[first] = indexBase(entry >>> 8, length);
        }
        for (int length = 1; length <= MAX_CODE_LENGTH; length++) {
            int at = (int) lengthTable + (length - 1) * 8;
            // Left-aligns a code of this length in the 32-bit window, so whole windows compare
            // against it: the 3-bit code 101 becomes 0xA0000000.
            smallestCodeByLength[length] =
                    EndianUtils.getUIntBE(huff, at) << (CODE_WINDOW_BITS - length);
            baseByLength[length] =
                    indexBase(EndianUtils.getUIntBE(huff, at + 4), length);
        }
    }

    /**
     * The value a left-aligned code of the given length is subtracted from to
     * give its index.
     */
    private static long indexBase(long base, int length) {
        // The low bits are filled with ones so every window starting with a given code gives the
        // same index after the shift. Example: length 3, base 5 gives 0xBFFFFFFF; code 101 leaves
        // 0 to 0x1FFFFFFF, shifted right by 29 to index 0, and code 100 gives index 1, so an index
        // is base minus code.
        return ((base + 1) << (CODE_WINDOW_BITS - length)) - 1;
    }

    private void readPhrases(byte[] cdic) throws TikaException {
        if (cdic.length < CDIC_HEADER_SIZE ||
                !PalmDatabase.hasMagic(cdic, 0, CDIC)) {
            throw new TikaException("A CDIC record has no CDIC header");
        }
        long total = EndianUtils.getUIntBE(cdic, 8);
        long bits = EndianUtils.getUIntBE(cdic, 12);
        if (bits > MAX_INDEX_BITS) {
            throw new TikaException(
                    "A CDIC record claims " + bits + " index bits");
        }
        // Each record holds up to 1 << bits phrases and the last only what remains of total: total
        // 70000 with 16 bits reads 65536, then 4464. A total already reached gives zero or less,
        // and nothing is read.
        long count = Math.min(1L << bits, total - phrases.size());
        for (int i = 0; i < count; i++) {
            int offsetAt = CDIC_HEADER_SIZE + i * 2;
            if (offsetAt + 2 > cdic.length) {
                throw new TikaException("A CDIC record ends inside its offset table");
            }
            // Offsets count from the end of the 16-byte header.
            int start = CDIC_HEADER_SIZE +
                    EndianUtils.getUShortBE(cdic, offsetAt);
            if (start + 2 > cdic.length) {
                throw new TikaException("A CDIC phrase starts past the record");
            }
            // The top bit marks a literal phrase; the low 15 bits give its length, at most 32767.
            int lengthAndFlag = EndianUtils.getUShortBE(cdic, start);
            int length = lengthAndFlag & 0x7fff;
            if (start + 2 + length > cdic.length) {
                throw new TikaException("A CDIC phrase ends past the record");
            }
            // Charged before copying, so the copy never takes the dictionary past its bound.
            charge(PHRASE_OVERHEAD + length);
            phrases.add(
                    new Phrase(Arrays.copyOfRange(cdic, start + 2,
                            start + 2 + length),
                            (lengthAndFlag & 0x8000) != 0));
        }
    }

    /**
     * A running total over every CDIC record and every decoded phrase; a negative amount gives
     * space back when a phrase decodes shorter than its encoding.
     */
    private void charge(int bytes) throws TikaException {
        dictionaryBytes += bytes;
        if (dictionaryBytes > MAX_DICTIONARY_BYTES) {
            throw new TikaException(
                    "The CDIC dictionary is larger than " +
                            MAX_DICTIONARY_BYTES + " bytes");
        }
    }

    /**
     * Decodes a text record's Huffman stream to at most `maxLength` bytes; a
     * phrase that does not fit is cut short and ends the text.
     *
     * <p>A dictionary with a self-referencing phrase would recurse without
     * limit, so the nesting depth is bounded.</p>
     */
    byte[] decode(PalmDatabase.Slice record, int maxLength) throws TikaException {
        return decode(record, maxLength, 0);
    }

    private byte[] decode(PalmDatabase.Slice stream, int maxLength, int depth)
            throws TikaException {
        // Capacity is capped so a large maxLength is not allocated up front.
        ByteArrayOutputStream text =
                new ByteArrayOutputStream(Math.min(maxLength, 8192));
        long totalBits = (long) stream.length() * 8;
        long bitPosition = 0;
        while (true) {
            // Bits past the stream read as zero; a code that needs them is caught by the length
            // check below.
            long window = next32Bits(stream, bitPosition);
            int first = (int) (window >>> 24);
            int codeLength = lengthByFirstByte[first];
            long base = baseByFirstByte[first];
            // Longer codes have smaller left-aligned values, so the first length whose smallest
            // code the window reaches is the code's length. The length is tested before the array
            // is read, so index 33 is never touched.
            if (!settledByFirstByte[first]) {
                // This prefix only gives the shortest possible length.
                while (codeLength <= MAX_CODE_LENGTH &&
                        window < smallestCodeByLength[codeLength]) {
                    codeLength++;
                }
                if (codeLength > MAX_CODE_LENGTH) {
                    throw new TikaException("A HUFF code matches no code length");
                }
                base = baseByLength[codeLength];
            }
            // Every length is at least 1, so each pass consumes a bit and the loop always ends; a
            // code ending exactly on the last bit is still decoded.
            bitPosition += codeLength;
            if (bitPosition > totalBits) {
                // The code needs bits the stream no longer has.
                return text.toByteArray();
            }
            // Signed shift: a window above the base gives a negative index, which is rejected
            // below.
            long index = (base - window) >> (CODE_WINDOW_BITS - codeLength);
            if (index < 0 || index >= phrases.size()) {
                throw new TikaException(
                        "A HUFF code points outside the CDIC dictionary");
            }
            byte[] phrase = phrase((int) index, depth);
            if (text.size() + phrase.length > maxLength) {
                if (depth > 0) {
                    // A nested phrase must fit whole.
                    throw new TikaException(
                            "A CDIC phrase decodes to more than " + maxLength +
                                    " bytes");
                }
                // The part that fits is all the text can use.
                text.write(phrase, 0, maxLength - text.size());
                return text.toByteArray();
            }
            text.write(phrase, 0, phrase.length);
        }
    }

    /** The next 32 bits of the stream, zero-filled past its end. */
    private static long next32Bits(PalmDatabase.Slice stream, long bitPosition) {
        int byteIndex = (int) (bitPosition >>> 3);
        int bitInByte = (int) (bitPosition & 7);
        long bits = 0;
        // Five bytes always cover 32 bits from any position inside one of them.
        for (int i = 0; i < 5; i++) {
            int value = byteIndex + i < stream.length() ? stream.data()[stream
                    .offset() + byteIndex + i] & 0xff : 0;
            bits = (bits << 8) | value;
        }
        // Forty bits are gathered; shifting out the 8 - bitInByte low bits and masking keeps the
        // 32 after bitPosition. Example: bitInByte 3 drops 5 low bits and the 3 top bits already
        // consumed.
        return (bits >>> (8 - bitInByte)) & 0xffffffffL;
    }

    /**
     * Decodes a referencing phrase on first use and keeps the result, so each phrase is decoded at
     * most once.
     */
    private byte[] phrase(int index, int depth) throws TikaException {
        Phrase phrase = phrases.get(index);
        if (!phrase.literal) {
            if (phrase.decoding) {
                throw new TikaException(
                        "A CDIC phrase is defined in terms of itself");
            }
            if (depth >= MAX_DEPTH) {
                throw new TikaException(
                        "CDIC phrases are nested deeper than " + MAX_DEPTH);
            }
            phrase.decoding = true;
            // Nested output is limited to MAX_PHRASE_LENGTH, and going over it throws instead of
            // truncating.
            byte[] decoded =
                    decode(new PalmDatabase.Slice(phrase.bytes, 0,
                            phrase.bytes.length), MAX_PHRASE_LENGTH, depth + 1);
            // Charges the difference so the bound covers decoded rather than encoded size.
            charge(decoded.length - phrase.bytes.length);
            phrase.bytes = decoded;
            phrase.literal = true;
            phrase.decoding = false;
        }
        return phrase.bytes;
    }
}
