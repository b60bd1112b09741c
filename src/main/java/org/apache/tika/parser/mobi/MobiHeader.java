package org.apache.tika.parser.mobi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.EndianUtils;

/**
 * The PalmDOC and MOBI headers of record 0, with the EXTH records that follow
 * them: how the text is stored, its encoding and encryption, and the book's
 * metadata.
 */
final class MobiHeader {

    /** EXTH type of the book author, repeatable. */
    static final int EXTH_CREATOR = 100;
    /** EXTH type of the publisher. */
    static final int EXTH_PUBLISHER = 101;
    /** EXTH type of the description, repeatable. */
    static final int EXTH_DESCRIPTION = 103;
    /** EXTH type of the ISBN. */
    static final int EXTH_ISBN = 104;
    /** EXTH type of a subject, repeatable. */
    static final int EXTH_SUBJECT = 105;
    /** EXTH type of the publishing date. */
    static final int EXTH_PUBLISHING_DATE = 106;
    /** EXTH type of a contributor, repeatable. */
    static final int EXTH_CONTRIBUTOR = 108;
    /** EXTH type of the rights statement. */
    static final int EXTH_RIGHTS = 109;
    /** EXTH type of the Amazon Standard Identification Number. */
    static final int EXTH_ASIN = 113;
    /** EXTH type holding the index of the KF8 boundary record. */
    static final int EXTH_KF8_BOUNDARY = 121;
    /** EXTH type holding the offset of the cover image record. */
    static final int EXTH_COVER_OFFSET = 201;
    /** EXTH type holding the offset of the thumbnail image record. */
    static final int EXTH_THUMBNAIL_OFFSET = 202;
    /** EXTH type of the CDE content type. */
    static final int EXTH_CDE_TYPE = 501;
    /** EXTH type of the updated title. */
    static final int EXTH_UPDATED_TITLE = 503;
    /** EXTH type of a second Amazon Standard Identification Number. */
    static final int EXTH_ASIN_2 = 504;
    /** EXTH type of the language. */
    static final int EXTH_LANGUAGE = 524;

    /** The header's length field; every field below is at a fixed offset. */
    private static final int HEADER_LENGTH_FIELD = 0x14;
    /**
     * Offsets count from the start of record 0, 16 bytes past their place in the MOBI header; each
     * is read only when hasField shows the declared length covers it.
     */
    private static final int CODEPAGE_FIELD = 0x1c;
    private static final int FILE_VERSION_FIELD = 0x24;
    private static final int FULL_NAME_OFFSET_FIELD = 0x54;
    private static final int FULL_NAME_LENGTH_FIELD = 0x58;
    private static final int LOCALE_FIELD = 0x5c;
    private static final int FIRST_IMAGE_FIELD = 0x6c;
    /** First record of the HUFF/CDIC compression tables. */
    private static final int HUFF_RECORD_FIELD = 0x70;
    /** How many records, HUFF plus CDICs, hold those tables. */
    private static final int HUFF_COUNT_FIELD = 0x74;
    private static final int EXTH_FLAGS_FIELD = 0x80;
    private static final int FDST_FIELD = 0xc0;
    /**
     * A two-byte field; 16 + 0xe4 = 0xf4 is where it ends, which is why that header length is
     * required.
     */
    private static final int TRAILING_FLAGS_FIELD = 0xf2;

    /** The "no record" value of the record-index fields. */
    static final long NULL_INDEX = 0xffffffffL;

    /**
     * Bounds the EXTH loop whatever count the header claims.
     */
    static final int MAX_EXTH_RECORDS = 1024;
    /** Most values of one type to keep. */
    static final int MAX_VALUES_PER_TYPE = 64;

    /** The fewest bytes of record 0 this reads. */
    private static final int MIN_RECORD_0 = 0x28;
    /** Mobipocket headers proper start right after the 16-byte PalmDOC header. */
    private static final int MOBI_OFFSET = 16;

    /** A header field value with its numeric code and a label. */
    interface Coded {

        int code();

        String label();
    }

    /** The compression field of the PalmDOC header: how the text records are encoded. */
    enum Compression implements Coded {
        NONE(1, "none"), PALMDOC(2, "palmdoc"), HUFF_CDIC(0x4448,
                "huffcdic"), UNKNOWN(-1, "unknown");

        private final int code;
        private final String label;

        Compression(int code, String label) {
            this.code = code;
            this.label = label;
        }

        @Override
        public int code() {
            return this.code;
        }

        @Override
        public String label() {
            return this.label;
        }

    }

    /** The encryption field of the PalmDOC header: who is allowed to read the book. */
    enum Encryption implements Coded {
        NONE(0, "none"), OLD_MOBIPOCKET(1, "old-mobipocket"), MOBIPOCKET(2,
                "mobipocket"), UNKNOWN(-1, "unknown");

        private final int code;
        private final String label;

        Encryption(int code, String label) {
            this.code = code;
            this.label = label;
        }

        @Override
        public int code() {
            return this.code;
        }

        @Override
        public String label() {
            return this.label;
        }
    }

    /**
     * A linear scan; a code no constant carries maps to the given unknown value.
     */
    private static <T extends Coded> T byCode(T[] values, int code,
            T unknown) {
        for (T value : values) {
            if (value.code() == code) {
                return value;
            }
        }
        return unknown;
    }

    private static final byte[] MOBI = {'M', 'O', 'B', 'I'};
    private static final byte[] EXTH = {'E', 'X', 'T', 'H'};

    /** Bit of the Mobipocket header flags announcing an EXTH header. */
    private static final int EXTH_FLAG = 0x40;

    /** Header lengths covering the trailing-entry flags the text layout depends on. */
    private static final int HEADER_WITH_TRAILING_FLAGS = 0xe4;

    private static final int CODEPAGE_CP1252 = 1252;
    private static final int CODEPAGE_UTF8 = 65001;

    /** MOBI language codes: the primary language in the low byte. */
    private static final Map<Integer, String> LANGUAGES = Map.ofEntries(
            Map.entry(0x01, "ar"), Map.entry(0x02, "bg"),
            Map.entry(0x03, "ca"), Map.entry(0x04, "zh"),
            Map.entry(0x05, "cs"), Map.entry(0x06, "da"),
            Map.entry(0x07, "de"), Map.entry(0x08, "el"),
            Map.entry(0x09, "en"), Map.entry(0x0a, "es"),
            Map.entry(0x0b, "fi"), Map.entry(0x0c, "fr"),
            Map.entry(0x0d, "he"), Map.entry(0x0e, "hu"),
            Map.entry(0x0f, "is"), Map.entry(0x10, "it"),
            Map.entry(0x11, "ja"), Map.entry(0x12, "ko"),
            Map.entry(0x13, "nl"), Map.entry(0x14, "no"),
            Map.entry(0x15, "pl"), Map.entry(0x16, "pt"),
            Map.entry(0x17, "rm"), Map.entry(0x18, "ro"),
            Map.entry(0x19, "ru"), Map.entry(0x1a, "hr"),
            Map.entry(0x1b, "sk"), Map.entry(0x1c, "sq"),
            Map.entry(0x1d, "sv"), Map.entry(0x1e, "th"),
            Map.entry(0x1f, "tr"), Map.entry(0x20, "ur"),
            Map.entry(0x21, "id"), Map.entry(0x22, "uk"),
            Map.entry(0x23, "be"), Map.entry(0x24, "sl"),
            Map.entry(0x25, "et"), Map.entry(0x26, "lv"),
            Map.entry(0x27, "lt"), Map.entry(0x29, "fa"),
            Map.entry(0x2a, "vi"), Map.entry(0x2b, "hy"),
            Map.entry(0x2d, "eu"), Map.entry(0x2f, "mk"),
            Map.entry(0x36, "af"), Map.entry(0x37, "ka"),
            Map.entry(0x39, "hi"), Map.entry(0x3e, "ms"),
            Map.entry(0x45, "bn"), Map.entry(0x4e, "mr"),
            Map.entry(0x4a, "te"), Map.entry(0x49, "ta"),
            Map.entry(0x47, "gu"), Map.entry(0x4b, "kn"),
            Map.entry(0x4c, "ml"), Map.entry(0x52, "cy"),
            Map.entry(0x56, "gl"));

    /** One tagged EXTH value, kept raw until the codepage is known to decode it. */
    record ExthRecord(int type, byte[] data) {
        /** The value decoded with the book's codepage and stripped of padding. */
        String asString(Charset charset) {
            // trim drops leading and trailing characters up to U+0020, NUL padding included.
            return new String(data, charset).trim();
        }

        /** The value as a big-endian number when it is four bytes long, otherwise -1. */
        long asNumber() {
            // A four-byte 0xffffffff is passed on here and mapped to -1 by exthNumber.
            return data.length == 4 ? EndianUtils.getUIntBE(data, 0) : -1L;
        }
    }

    private final Compression compression;
    private final long textLength;
    private final int textRecordCount;
    private final int textRecordSize;
    private final Encryption encryption;
    private final int headerLength;
    private final int codepage;
    private final int fileVersion;
    private final long locale;
    private final long firstImageIndex;
    private final long huffRecordIndex;
    private final long huffRecordCount;
    private final int trailingEntryFlags;
    private final String fullName;
    private final List<ExthRecord> exth;
    /** The raw bytes of record 0, kept whole for the KF8 header. */
    private final byte[] record0;
    private final Charset charset;

    private MobiHeader(byte[] record) throws TikaException {
        this.record0 = record;
        int length = record.length;
        // The PalmDOC fields at 0 to 13 are read before the MOBI magic is checked; MIN_RECORD_0
        // keeps them inside the record.
        this.compression = byCode(Compression.values(),
                EndianUtils.getUShortBE(record, 0), Compression.UNKNOWN);
        this.textLength = EndianUtils.getUIntBE(record, 4);
        this.textRecordCount = EndianUtils.getUShortBE(record, 8);
        int recordSize = EndianUtils.getUShortBE(record, 10);
        // A record size of 0 is taken as 4096.
        this.textRecordSize = recordSize == 0 ? 4096 : recordSize;
        this.encryption = byCode(Encryption.values(),
                EndianUtils.getUShortBE(record, 12), Encryption.UNKNOWN);
        if (!PalmDatabase.hasMagic(record, MOBI_OFFSET, MOBI)) {
            throw new TikaException(
                    "Not a Mobipocket book: record 0 has no MOBI header");
        }
        long declaredLength = EndianUtils.getUIntBE(record, HEADER_LENGTH_FIELD);
        // The header must cover its own length field at 0x14 and fit in record 0, so hasField
        // never vouches for bytes past the record. Example: length 0xe8 needs a record of at least
        // 0xf8 bytes.
        if (declaredLength < HEADER_LENGTH_FIELD + 4 ||
                MOBI_OFFSET + declaredLength > length) {
            throw new TikaException("Not a Mobipocket book: MOBI header length " +
                    declaredLength + " does not fit record 0");
        }
        this.headerLength = (int) declaredLength;
        // charset must be set before fullName and the EXTH strings are decoded with it.
        this.codepage = (int) field(record, CODEPAGE_FIELD);
        this.charset = charsetOf(this.codepage);
        // fileVersion must be set before the trailing-flags check reads it.
        this.fileVersion = (int) field(record, FILE_VERSION_FIELD);
        long nameOffset = field(record, FULL_NAME_OFFSET_FIELD);
        long nameLength = field(record, FULL_NAME_LENGTH_FIELD);
        this.locale = field(record, LOCALE_FIELD);
        this.firstImageIndex = field(record, FIRST_IMAGE_FIELD);
        this.huffRecordIndex = field(record, HUFF_RECORD_FIELD);
        this.huffRecordCount = field(record, HUFF_COUNT_FIELD);
        long exthFlags = field(record, EXTH_FLAGS_FIELD);
        // Trailing-entry flags are only read from long enough headers of
        // file version 5 and later.
        this.trailingEntryFlags = this.headerLength >= HEADER_WITH_TRAILING_FLAGS &&
                this.fileVersion >= 5 ?
                EndianUtils.getUShortBE(record, TRAILING_FLAGS_FIELD) : 0;
        // The name offset counts from the start of record 0; a name without length or not fitting
        // becomes "". The sum is long, so large values cannot wrap past the check.
        this.fullName = nameLength > 0 &&
                nameOffset + nameLength <= length ?
                new String(record, (int) nameOffset, (int) nameLength,
                        charset()).trim() : "";
        // The EXTH header starts right after the MOBI header, at 16 + headerLength: 0xe8 gives
        // 0xf8.
        this.exth = (exthFlags & EXTH_FLAG) != 0 ?
                readExth(record, MOBI_OFFSET + this.headerLength) : List.of();
    }

    /** A header field's value, or 0 when the header is too short to declare it. */
    private long field(byte[] record, int offset) {
        return hasField(offset) ?
                EndianUtils.getUIntBE(record, offset) : 0L;
    }

    /** Whether the declared header length covers the field ending at offset + 4. */
    private boolean hasField(int offset) {
        return offset + 4 <= MOBI_OFFSET + headerLength;
    }

    /**
     * A copy of record 0 with the first-image field zeroed, for reading the
     * KF8 half of a book.
     */
    byte[] kf8Record0() {
        // Works on a copy so this header's record 0 and firstImageIndex stay as read.
        byte[] copy = record0.clone();
        if (hasField(FIRST_IMAGE_FIELD)) {
            PalmDatabase.putUInt(copy, FIRST_IMAGE_FIELD, 0L);
        }
        return copy;
    }

    /** Reads the EXTH header at the given record-0 offset; empty when there is none. */
    private static List<ExthRecord> readExth(byte[] record, int offset) {
        List<ExthRecord> records = new ArrayList<>();
        // The EXTH header is 12 bytes, magic, length and record count; without one the list is
        // empty, not an error.
        if (offset + 12 > record.length ||
                !PalmDatabase.hasMagic(record, offset, EXTH)) {
            return records;
        }
        long count = EndianUtils.getUIntBE(record, offset + 8);
        int pos = offset + 12;
        // Stops after 1024 records or when fewer than the 8 bytes of a record header remain.
        for (long i = 0;
             i < Math.min(count, MAX_EXTH_RECORDS) &&
             pos + 8 <= record.length; i++) {
            long type = EndianUtils.getUIntBE(record, pos);
            long recordLength = EndianUtils.getUIntBE(record, pos + 4);
            // A record's length includes its 8-byte type and length; a shorter or overrunning one
            // ends reading and keeps the records before it.
            if (recordLength < 8 || pos + recordLength > record.length) {
                break;
            }
            // The cast is in range because recordLength fits in the record.
            byte[] data = new byte[(int) recordLength - 8];
            System.arraycopy(record, pos + 8, data, 0, data.length);
            records.add(new ExthRecord((int) type, data));
            pos += recordLength;
        }
        return records;
    }

    static MobiHeader read(PalmDatabase pdb) throws TikaException {
        return read(pdb.record(0));
    }

    static MobiHeader read(byte[] record0) throws TikaException {
        // 0x28 is 16 plus the smallest accepted header length 0x18, and covers every byte read
        // before the declared length is checked.
        if (record0.length < MIN_RECORD_0) {
            throw new TikaException(
                    "Not a Mobipocket book: record 0 is too short");
        }
        return new MobiHeader(record0);
    }

    Compression compression() {
        return compression;
    }

    long textLength() {
        return textLength;
    }

    int textRecordCount() {
        return textRecordCount;
    }

    int textRecordSize() {
        return textRecordSize;
    }

    Encryption encryption() {
        return encryption;
    }

    int headerLength() {
        return headerLength;
    }

    int codepage() {
        return codepage;
    }

    int fileVersion() {
        return fileVersion;
    }

    long locale() {
        return locale;
    }

    long firstImageIndex() {
        return firstImageIndex;
    }

    /** The index of the FDST record, or -1 when the book declares none. */
    long fdstIndex() {
        // Only KF8 headers are read for an FDST index; 0 and NULL_INDEX both mean none.
        long index = isKf8() ? field(record0, FDST_FIELD) : 0L;
        return index == 0 || index == NULL_INDEX ? -1L : index;
    }

    long huffRecordIndex() {
        return huffRecordIndex;
    }

    long huffRecordCount() {
        return huffRecordCount;
    }

    int trailingEntryFlags() {
        return trailingEntryFlags;
    }

    String fullName() {
        return fullName;
    }

    List<ExthRecord> exth() {
        return exth;
    }

    Charset charset() {
        return charset;
    }

    /**
     * The charset of a MOBI codepage; 0, 1252 and unknown codepages read as
     * windows-1252.
     */
    private static Charset charsetOf(int codepage) {
        if (codepage == CODEPAGE_UTF8) {
            return StandardCharsets.UTF_8;
        }
        if (codepage == CODEPAGE_CP1252 || codepage == 0) {
            return Charset.forName("windows-1252");
        }
        // forName throws IllegalArgumentException subclasses for both illegal and unsupported
        // names, so every such codepage falls back.
        try {
            return Charset.forName("windows-" + codepage);
        } catch (IllegalArgumentException e) {
            return Charset.forName("windows-1252");
        }
    }

    boolean isKf8() {
        // File version 8 or later marks a KF8 header.
        return fileVersion >= 8;
    }

    /** The book's language from the EXTH, else from the locale; null when neither names one. */
    String language() {
        String language = exthString(EXTH_LANGUAGE);
        // The EXTH language wins over the header locale.
        return language != null ? language : languageOf(locale);
    }

    /** The ISO 639-1 code of a MOBI locale value, when it names one. */
    static String languageOf(long locale) {
        // Only the low byte picks the language: locale 0x0409 looks up 0x09, "en".
        return LANGUAGES.get((int) (locale & 0xff));
    }

    /** The non-blank values of the given EXTH type in file order, at most {@link #MAX_VALUES_PER_TYPE}. */
    List<String> exthStrings(int type) {
        List<String> values = new ArrayList<>();
        for (ExthRecord record : exth) {
            // The cap counts kept values only; blank values do not use it up, and records past the
            // cap are not decoded.
            if (record.type() == type && values.size() < MAX_VALUES_PER_TYPE) {
                String value = record.asString(charset());
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    /** The first value of the given EXTH type, when it has one. */
    String exthString(int type) {
        List<String> values = exthStrings(type);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The first EXTH value of the given type read as a number, or -1 when there is none. */
    long exthNumber(int type) {
        // Only the first record of the type is looked at; if it is not four bytes the result is -1
        // even when a later one is.
        for (ExthRecord record : exth) {
            if (record.type() == type) {
                long value = record.asNumber();
                return value == NULL_INDEX ? -1L : value;
            }
        }
        return -1L;
    }
}
