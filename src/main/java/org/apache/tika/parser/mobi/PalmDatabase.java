package org.apache.tika.parser.mobi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.EndianUtils;

/**
 * The container of a Mobipocket book: a Palm Database, a header
 * followed by an index of the start offsets of the records, then the
 * records. This class reads the index, exposes the records, and builds
 * the book again with another record 0 ({@link #rebuild} for a KF8 half).
 */
final class PalmDatabase {

    /** The size of the header through the number of records. */
    static final int HEADER_SIZE = 78;

    /**
     * Eight bytes at 60 hold the type and the creator; see typeAndCreator.
     */
    private static final int TYPE_OFFSET = 60;
    private static final int RECORD_COUNT_OFFSET = 76;
    /**
     * Each index entry is a 4-byte offset followed by 4 bytes of attributes and unique id.
     */
    private static final int RECORD_ENTRY_SIZE = 8;

    private final byte[] file;
    private final int[] recordOffsets;
    private final int declaredRecordCount;

    /** A record as a window in the file. */
    record Slice(byte[] data, int offset, int length) {

        Slice trimmed(int bytes) {
            return new Slice(data, offset, Math.max(0, length - bytes));
        }
    }

    private PalmDatabase(byte[] file, int[] recordOffsets, int declaredRecordCount) {
        this.file = file;
        this.recordOffsets = recordOffsets;
        this.declaredRecordCount = declaredRecordCount;
    }

    /**
     * Reads the header and the index of the records. The records are
     * clamped to the data the file holds: a file cut off after its
     * index still yields the records that start before the cut.
     *
     * @throws TikaException if the file is too small, the record index
     *                       does not fit it, a record starts before the
     *                       one before it, or the first record is missing
     */
    static PalmDatabase read(byte[] file) throws TikaException {
        if (file.length < HEADER_SIZE) {
            throw new TikaException("Not a Palm Database: shorter than its header");
        }
        int count = EndianUtils.getUShortBE(file, RECORD_COUNT_OFFSET);
        // The count is an unsigned 16-bit value, so the index is at most 65 535 × 8 bytes and the
        // sum cannot overflow.
        if (count == 0 || HEADER_SIZE + count * RECORD_ENTRY_SIZE > file.length) {
            throw new TikaException("Not a Palm Database: " + count +
                    " records do not fit the file");
        }
        int[] offsets = new int[count];
        int present = 0;
        // Record 0 may not start inside the index.
        int previous = HEADER_SIZE + count * RECORD_ENTRY_SIZE;
        for (int i = 0; i < count; i++) {
            long offset = EndianUtils.getUIntBE(file, HEADER_SIZE + i * RECORD_ENTRY_SIZE);
            // Equal offsets are allowed; such a record is empty.
            if (offset < previous) {
                throw new TikaException("Not a Palm Database: record " + i +
                        " starts at " + offset + ", before the record before it");
            }
            // The first record starting at or past the end of the file ends the list: it and all
            // records after it are dropped, while declaredRecordCount keeps the count of the
            // index.
            if (offset >= file.length) {
                break;
            }
            offsets[i] = (int) offset;
            previous = offsets[i];
            present++;
        }
        if (present == 0) {
            throw new TikaException("Not a Palm Database: record 0 starts past the end");
        }
        return new PalmDatabase(file, Arrays.copyOf(offsets, present), count);
    }

    /** The number of records the index declares; the file may hold fewer. */
    int declaredRecordCount() {
        return declaredRecordCount;
    }

    /** The type and the creator of the database, <code>BOOKMOBI</code> for a Mobipocket book. */
    String typeAndCreator() {
        return new String(file, TYPE_OFFSET, 8, StandardCharsets.ISO_8859_1);
    }

    /** The records the file holds. */
    int recordCount() {
        return recordOffsets.length;
    }

    /** The length of a record; the last record runs to the end of file. */
    int recordLength(int index) {
        // Offsets never decrease, so a length is never negative.
        int end = index + 1 < recordOffsets.length ? recordOffsets[index + 1] : file.length;
        return end - recordOffsets[index];
    }

    /** A record without copying. */
    Slice slice(int index) {
        return new Slice(file, recordOffsets[index], recordLength(index));
    }

    /** A copy of a record. */
    byte[] record(int index) {
        byte[] record = new byte[recordLength(index)];
        System.arraycopy(file, recordOffsets[index], record, 0, record.length);
        return record;
    }

    /** Whether a record begins with the given bytes. */
    boolean recordStartsWith(int index, byte[] magic) {
        // Checked against the record, not just the file, so a magic cannot run into the next
        // record.
        return magic.length <= recordLength(index) &&
                hasMagic(file, recordOffsets[index], magic);
    }

    /** Whether some bytes begin at the given offset. */
    static boolean hasMagic(byte[] data, int at, byte[] magic) {
        if (at < 0 || at + magic.length > data.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if (data[at + i] != magic[i]) {
                return false;
            }
        }
        return true;
    }

    /** Writes a big-endian 32-bit integer. */
    static void putUInt(byte[] data, int at, long value) {
        data[at] = (byte) (value >> 24);
        data[at + 1] = (byte) (value >> 16);
        data[at + 2] = (byte) (value >> 8);
        data[at + 3] = (byte) value;
    }

    /**
     * Builds the book again with {@code first} as record 0 and only
     * the records from {@code from} on, so that a KF8 half can be read
     * as a book of its own. The records are copied as they are.
     */
    byte[] rebuild(byte[] first, int from) {
        // The new record 0 plus the records from from on: of 1000 records, from 501 keeps 499, so
        // count is 500.
        int count = 1 + recordCount() - from;
        int tableSize = count * RECORD_ENTRY_SIZE;
        // Two zero bytes lie between the index and the first record; the new array is zero-filled.
        long size = HEADER_SIZE + tableSize + 2L + first.length;
        for (int i = from; i < recordCount(); i++) {
            size += recordLength(i);
        }
        byte[] out = new byte[(int) size];
        System.arraycopy(file, 0, out, 0, HEADER_SIZE);
        // Only the record count of the copied header changes.
        out[RECORD_COUNT_OFFSET] = (byte) (count >> 8);
        out[RECORD_COUNT_OFFSET + 1] = (byte) count;

        int offset = HEADER_SIZE + tableSize + 2;
        for (int i = 0; i < count; i++) {
            int entry = HEADER_SIZE + i * RECORD_ENTRY_SIZE;
            putUInt(out, entry, offset);
            // Attributes zero, unique ids 0, 2, 4, ...
            putUInt(out, entry + 4, 2L * i);
            if (i == 0) {
                System.arraycopy(first, 0, out, offset, first.length);
                offset += first.length;
            } else {
                int source = from + i - 1;
                System.arraycopy(file, recordOffsets[source], out, offset, recordLength(source));
                offset += recordLength(source);
            }
        }
        return out;
    }
}
