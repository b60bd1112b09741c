package org.apache.tika.parser.mobi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.EmbeddedDocumentUtil;
import org.apache.tika.io.BoundedInputStream;
import org.apache.tika.io.EndianUtils;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Mobi;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.JSoupParser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.EmbeddedContentHandler;
import org.apache.tika.sax.XHTMLContentHandler;
import org.apache.tika.utils.TikaDates;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Mobipocket (.mobi) and Kindle (.azw, .azw3) books.
 *
 * <p>A book is a Palm Database: a header, an index of records, then the
 * records themselves. <ul> <li>Record 0 holds the MOBI header (the
 * compression, the text length, the encoding) and the EXTH header (the
 * metadata). <li>The text is in the next records, compressed with
 * PalmDoc, with the HUFF/CDIC tables the header points to, or not at
 * all. <li>The images are the records from the first image record on,
 * up to the KF8 half of a hybrid, if there is one. <li>The KF8 half of
 * a hybrid can be extracted as an embedded book of its own.</ul>
 */
@TikaComponent
public class MobiParser implements Parser {

    private static final long serialVersionUID = 3356098457298146191L;

    static final MediaType MOBI_TYPE = MediaType.application("x-mobipocket-ebook");
    static final MediaType AZW_TYPE = MediaType.application("vnd.amazon.ebook");
    static final MediaType KF8_TYPE = MediaType.application("vnd.amazon.mobi8-ebook");

    private static final Set<MediaType> SUPPORTED_TYPES =
            Set.of(MOBI_TYPE, AZW_TYPE, KF8_TYPE);

    /**
     * The whole book is read into one array, so this bounds memory; the text is also built in
     * memory before the HTML parse.
     */
    static final int DEFAULT_MAX_FILE_SIZE = 256 * 1_024 * 1_024;
    static final int DEFAULT_MAX_TEXT_LENGTH = 16 * 1_024 * 1_024;
    /**
     * The text may be at most this many times the size of the file; see parse.
     */
    static final int MAX_TEXT_EXPANSION = 32;

    private int maxFileSize = DEFAULT_MAX_FILE_SIZE;
    private int maxTextLength = DEFAULT_MAX_TEXT_LENGTH;
    private boolean extractKf8 = false;

    private static final String BOOK_MOBI = "BOOKMOBI";

    private record ImageMagic(byte[] magic, MediaType type) {
    }

    private static final List<ImageMagic> IMAGE_MAGICS = List.of(
            new ImageMagic(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF},
                    MediaType.image("jpeg")),
            new ImageMagic(new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47},
                    MediaType.image("png")),
            new ImageMagic(new byte[]{0x47, 0x49, 0x46, 0x38},
                    MediaType.image("gif")),
            new ImageMagic(new byte[]{0x42, 0x4D},
                    MediaType.image("bmp")));

    private static final byte[] BOUNDARY =
            "BOUNDARY".getBytes(StandardCharsets.ISO_8859_1);
    private static final byte[] FDST = "FDST".getBytes(StandardCharsets.ISO_8859_1);

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    public int getMaxTextLength() {
        return maxTextLength;
    }

    public void setMaxTextLength(int maxTextLength) {
        if (maxTextLength <= 0) {
            throw new IllegalArgumentException(
                    "maxTextLength must be positive, got " + maxTextLength);
        }
        this.maxTextLength = maxTextLength;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(int maxFileSize) {
        if (maxFileSize <= 0) {
            throw new IllegalArgumentException(
                    "maxFileSize must be positive, got " + maxFileSize);
        }
        this.maxFileSize = maxFileSize;
    }

    public boolean isExtractKf8() {
        return extractKf8;
    }

    public void setExtractKf8(boolean extractKf8) {
        this.extractKf8 = extractKf8;
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        byte[] file = IOUtils.toByteArray(new BoundedInputStream(maxFileSize, tis));
        // A book of exactly maxFileSize bytes is not flagged: only a byte past the bound counts as
        // too large. The parse goes on with the bytes read.
        if (file.length == maxFileSize && tis.read() >= 0) {
            EmbeddedDocumentUtil.recordException(new TikaException(
                    "The book is larger than " + maxFileSize +
                            " bytes (maxFileSize); its first " + maxFileSize + " bytes are read"),
                    metadata, context);
        }

        PalmDatabase pdb;
        // A file that is not a Palm Database is not an error of the parse: the reason is recorded
        // and an empty document is still emitted.
        try {
            pdb = PalmDatabase.read(file);
        } catch (TikaException e) {
            nothingExtracted(new TikaException("Not a Mobipocket book; nothing extracted", e),
                    handler, metadata, context);
            return;
        }
        if (!BOOK_MOBI.equals(pdb.typeAndCreator())) {
            nothingExtracted(new TikaException("Not a Mobipocket book: Palm Database type " +
                            pdb.typeAndCreator() + "; nothing extracted"),
                    handler, metadata, context);
            return;
        }

        MobiHeader header = MobiHeader.read(pdb);
        // Records starting past the end of the file were dropped by PalmDatabase.read; the parse
        // goes on with those present.
        if (pdb.recordCount() < pdb.declaredRecordCount()) {
            EmbeddedDocumentUtil.recordException(new TikaException("The file is truncated: " +
                            pdb.recordCount() + " of " + pdb.declaredRecordCount() +
                            " records are there; what they hold is read"),
                    metadata, context);
        }

        // The KF8 half is found before the metadata is set, so Mobi.HYBRID is true only for a half
        // that has a KF8 header, not for EXTH 121 alone.
        Kf8Half kf8Half = kf8Half(pdb, header, metadata, context);
        extractMetadata(header, kf8Half != null, metadata);

        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        xhtml.startDocument();
        try {
            // Images stop where the KF8 half begins, so its records are not reported again when it
            // is extracted as a book of its own.
            extractImages(pdb, header,
                    kf8Half == null ? pdb.recordCount() : kf8Half.index(), xhtml, context);
            if (kf8Half != null && extractKf8) {
                extractKf8Half(pdb, kf8Half, xhtml, context);
            }
            if (header.encryption() == MobiHeader.Encryption.NONE) {
                // The text bound is the smaller of maxTextLength and 32 times the file: a 100
                // 000-byte book yields at most 3 200 000 bytes. The product is a long so a large
                // file cannot overflow int.
                extractText(pdb, header, xhtml, metadata, context,
                        (int) Math.min(maxTextLength, (long) MAX_TEXT_EXPANSION * file.length));
            } else {
                metadata.set(TikaCoreProperties.IS_ENCRYPTED, true);
                EmbeddedDocumentUtil.recordException(new EncryptedDocumentException(
                                "The text is encrypted (Mobipocket encryption " +
                                        header.encryption().label() + "); metadata and images only"),
                        metadata, context);
            }
        } finally {
            // Runs even when an embedded parse or the text fails, so the handler always sees a
            // closed document.
            xhtml.endDocument();
        }
    }

    private static void nothingExtracted(TikaException why, ContentHandler handler,
                                         Metadata metadata, ParseContext context) throws SAXException {
        // The handler still gets an empty document, so the output is well formed for a file that
        // is not a book.
        EmbeddedDocumentUtil.recordException(why, metadata, context);
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        xhtml.startDocument();
        xhtml.endDocument();
    }

    private static void extractMetadata(MobiHeader header, boolean hybrid, Metadata metadata) {
        String detected = metadata.get(HttpHeaders.CONTENT_TYPE);
        // A KF8 header always sets the KF8 type. Otherwise an AZW type already detected is kept
        // (startsWith allows parameters after it); anything else becomes MOBI.
        if (header.isKf8()) {
            metadata.set(HttpHeaders.CONTENT_TYPE, KF8_TYPE.toString());
        } else if (detected == null || !detected.startsWith(AZW_TYPE.toString())) {
            metadata.set(HttpHeaders.CONTENT_TYPE, MOBI_TYPE.toString());
        }

        // EXTH 503 is preferred over the full name of the MOBI header; an empty title is not set.
        String title = header.exthString(MobiHeader.EXTH_UPDATED_TITLE);
        if (title == null) {
            title = header.fullName();
        }
        if (!title.isEmpty()) {
            metadata.set(TikaCoreProperties.TITLE, title);
        }
        for (String creator : header.exthStrings(MobiHeader.EXTH_CREATOR)) {
            metadata.add(TikaCoreProperties.CREATOR, creator);
        }
        for (String publisher : header.exthStrings(MobiHeader.EXTH_PUBLISHER)) {
            metadata.add(TikaCoreProperties.PUBLISHER, publisher);
        }
        String description = header.exthString(MobiHeader.EXTH_DESCRIPTION);
        if (description != null) {
            metadata.set(TikaCoreProperties.DESCRIPTION, description);
        }

        // The three EXTH types may repeat an identifier; the set drops duplicates and keeps the
        // order of first appearance.
        Set<String> identifiers = new LinkedHashSet<>();
        identifiers.addAll(header.exthStrings(MobiHeader.EXTH_ISBN));
        identifiers.addAll(header.exthStrings(MobiHeader.EXTH_ASIN));
        identifiers.addAll(header.exthStrings(MobiHeader.EXTH_ASIN_2));
        for (String identifier : identifiers) {
            metadata.add(TikaCoreProperties.IDENTIFIER, identifier);
        }

        for (String subject : header.exthStrings(MobiHeader.EXTH_SUBJECT)) {
            metadata.add(TikaCoreProperties.SUBJECT, subject);
        }
        for (String contributor : header.exthStrings(MobiHeader.EXTH_CONTRIBUTOR)) {
            metadata.add(TikaCoreProperties.CONTRIBUTOR, contributor);
        }
        String rights = header.exthString(MobiHeader.EXTH_RIGHTS);
        if (rights != null) {
            metadata.set(TikaCoreProperties.RIGHTS, rights);
        }
        String language = header.language();
        if (language != null) {
            metadata.set(TikaCoreProperties.LANGUAGE, language);
        }
        String published = header.exthString(MobiHeader.EXTH_PUBLISHING_DATE);
        // The date is set only when it converts to a metadata date; an unconvertible value is
        // dropped.
        String date = published == null ? null : TikaDates.toMetadataString(published);
        if (date != null) {
            metadata.set(TikaCoreProperties.CREATED, date);
        }

        metadata.set(HttpHeaders.CONTENT_ENCODING, header.charset().name());
        metadata.set(Mobi.VERSION, header.fileVersion());
        metadata.set(Mobi.COMPRESSION, header.compression().label());
        metadata.set(Mobi.ENCRYPTION, header.encryption().label());
        String cdeType = header.exthString(MobiHeader.EXTH_CDE_TYPE);
        if (cdeType != null) {
            metadata.set(Mobi.CDE_TYPE, cdeType);
        }
        metadata.set(Mobi.HYBRID, hybrid);
    }

    private static void extractImages(PalmDatabase pdb, MobiHeader header, int end,
                                      XHTMLContentHandler xhtml, ParseContext context)
            throws IOException, SAXException {
        long first = header.firstImageIndex();
        // Record 0 is the header, so an index of 0 or less means no images; an index at or past
        // end means none in this half.
        if (first <= 0 || first >= end) {
            return;
        }
        // EXTH 201 and 202 count from the first image record: cover 3 with first image 120 is
        // record 123. A negative value names no record.
        long cover = header.exthNumber(MobiHeader.EXTH_COVER_OFFSET);
        long thumbnail = header.exthNumber(MobiHeader.EXTH_THUMBNAIL_OFFSET);
        long coverRecord = cover >= 0 ? first + cover : -1;
        long thumbnailRecord = thumbnail >= 0 ? first + thumbnail : -1;
        EmbeddedDocumentExtractor extractor =
                EmbeddedDocumentUtil.getEmbeddedDocumentExtractor(context);
        for (int i = (int) first; i < end; i++) {
            MediaType type = imageType(pdb, i);
            if (type == null) {
                continue; // Not an image record
            }
            // The cover is the representative image; the thumbnail takes its place only when there
            // is no cover.
            boolean representative =
                    i == coverRecord || (coverRecord < 0 && i == thumbnailRecord);
            // Other images are named by their record index, as image125.jpeg.
            String name = i == coverRecord ?
                    "cover" : (i == thumbnailRecord ? "thumbnail" : "image" + i);
            Metadata imageMetadata = Metadata.newInstance(context);
            imageMetadata.set(HttpHeaders.CONTENT_TYPE, type.toString());
            imageMetadata.set(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE, representative
                    ? TikaCoreProperties.EmbeddedResourceType.THUMBNAIL.toString()
                    : TikaCoreProperties.EmbeddedResourceType.INLINE.toString());
            imageMetadata.set(TikaCoreProperties.RESOURCE_NAME_KEY,
                    name + "." + type.getSubtype());
            if (!extractor.shouldParseEmbedded(imageMetadata, context)) {
                continue;
            }
            try (TikaInputStream image =
                         TikaInputStream.get(pdb.record(i), imageMetadata)) {
                extractor.parseEmbedded(image, xhtml, imageMetadata, context, true);
            }
        }
    }

    private record Kf8Half(int index, MobiHeader header) {
    }

    private interface TextDecoder {
        byte[] decode(PalmDatabase.Slice record, int maxLength) throws TikaException;
    }

    private static Kf8Half kf8Half(PalmDatabase pdb, MobiHeader header, Metadata metadata,
                                   ParseContext context) {
        // A book whose own header is KF8 has no separate KF8 half.
        if (header.isKf8()) {
            return null;
        }
        long named = header.exthNumber(MobiHeader.EXTH_KF8_BOUNDARY);
        if (named <= 0) {
            return null;
        }
        // Values past int range are clamped, and then fail the bounds check below.
        int index = (int) Math.min(named, Integer.MAX_VALUE);
        // A BOUNDARY record may sit before the KF8 header; the half then starts at the record
        // after it.
        if (index < pdb.recordCount() && pdb.recordStartsWith(index, BOUNDARY)) {
            index++;
        }
        TikaException why = null;
        if (index < pdb.recordCount()) {
            try {
                MobiHeader half = MobiHeader.read(pdb.record(index));
                if (half.isKf8()) {
                    return new Kf8Half(index, half);
                }
            } catch (TikaException e) {
                why = e;
            }
        }
        // Any failure here is recorded, and the book is read as one, with images up to its last
        // record.
        EmbeddedDocumentUtil.recordException(new TikaException("EXTH 121 names record " + named +
                        " as the KF8 half of a hybrid, but there is no KF8 header there; " +
                        "read as a single book", why),
                metadata, context);
        return null;
    }

    private static void extractKf8Half(PalmDatabase pdb, Kf8Half half, XHTMLContentHandler xhtml,
                                       ParseContext context) throws IOException, SAXException {
        Metadata halfMetadata = Metadata.newInstance(context);
        halfMetadata.set(HttpHeaders.CONTENT_TYPE, KF8_TYPE.toString());
        halfMetadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, "kf8.azw3");
        EmbeddedDocumentExtractor extractor =
                EmbeddedDocumentUtil.getEmbeddedDocumentExtractor(context);
        if (!extractor.shouldParseEmbedded(halfMetadata, context)) {
            return;
        }
        // The KF8 header becomes record 0 and the records after it follow: with the header at
        // record 500, record 1 of the embedded book is record 501 here.
        byte[] book = pdb.rebuild(half.header().kf8Record0(), half.index() + 1);
        try (TikaInputStream stream = TikaInputStream.get(book, halfMetadata)) {
            extractor.parseEmbedded(stream, xhtml, halfMetadata, context, true);
        }
    }

    private static MediaType imageType(PalmDatabase pdb, int index) {
        for (ImageMagic image : IMAGE_MAGICS) {
            if (pdb.recordStartsWith(index, image.magic())) {
                return image.type();
            }
        }
        return null;
    }

    private static void extractText(PalmDatabase pdb, MobiHeader header, XHTMLContentHandler xhtml,
                                    Metadata metadata, ParseContext context, int maxTextLength)
            throws IOException, SAXException, TikaException {
        TextDecoder decoder;
        switch (header.compression()) {
            case PALMDOC:
                decoder = PalmDoc::decompress;
                break;
            case HUFF_CDIC:
                try {
                    HuffCdic huffCdic = HuffCdic.read(pdb, header.huffRecordIndex(),
                            header.huffRecordCount());
                    decoder = huffCdic::decode;
                } catch (TikaException e) {
                    EmbeddedDocumentUtil.recordException(new TikaException(
                            "HUFF/CDIC tables unreadable; metadata and images only", e),
                            metadata, context);
                    return;
                }
                break;
            case NONE:
                // Uncompressed text is copied as it stands, cut at the bound.
                decoder = (record, max) -> Arrays.copyOfRange(record.data(), record.offset(),
                        record.offset() + Math.min(record.length(), max));
                break;
            default:
                EmbeddedDocumentUtil.recordException(new TikaException(
                                "Unknown text compression; metadata and images only"),
                        metadata, context);
                return;
        }

        // Text records run from 1 to textRecordCount, clamped to the records the file holds.
        int lastTextRecord =
                (int) Math.min(header.textRecordCount(), pdb.recordCount() - 1L);
        // The text ends at the declared length or at the end of the first flow named by FDST,
        // whichever comes first.
        long bookLength = Math.min(header.textLength(), firstFlowEnd(pdb, header));
        long remaining = Math.min(bookLength, maxTextLength);
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        for (int i = 1; i <= lastTextRecord && remaining > 0; i++) {
            PalmDatabase.Slice record = pdb.slice(i);
            // Trailing entries are removed first; left in place they would be decoded as text.
            record = record.trimmed(PalmDoc.trailingEntriesLength(record,
                    header.trailingEntryFlags()));
            byte[] text;
            try {
                // Each record is bounded by both the text left and the declared record size.
                text = decoder.decode(record,
                        (int) Math.min(remaining, header.textRecordSize()));
            } catch (TikaException e) {
                EmbeddedDocumentUtil.recordException(new TikaException("Text record " + i +
                                " cannot be decoded; the text of the records before it is kept", e),
                        metadata, context);
                // The text decoded so far is kept and still parsed below.
                break;
            }
            remaining -= text.length;
            html.write(text);
        }
        // The notice compares with the bound in force, which may be the 32-times-file limit rather
        // than the configured maxTextLength.
        if (bookLength > maxTextLength) {
            EmbeddedDocumentUtil.recordException(new TikaException("The text is cut at " + maxTextLength +
                            " of " + bookLength + " bytes"),
                    metadata, context);
        }
        // Nothing to parse: no text records were present, or the first one failed to decode.
        if (html.size() == 0) {
            return;
        }
        // The HTML is decoded in the book's charset and parsed with its own Metadata, so what the
        // HTML parser sets does not replace the book's metadata. EmbeddedContentHandler keeps the
        // inner start and end of document from reaching xhtml; BodyContentHandler passes on only
        // the body.
        htmlParser(context).parseString(html.toString(header.charset()),
                new EmbeddedContentHandler(new BodyContentHandler(xhtml)),
                Metadata.newInstance(context), context);
    }

    private static long firstFlowEnd(PalmDatabase pdb, MobiHeader header) {
        long index = header.fdstIndex();
        // Without an FDST record the declared text length alone bounds the text.
        if (index <= 0 || index >= pdb.recordCount() ||
                !pdb.recordStartsWith((int) index, FDST)) {
            return Long.MAX_VALUE;
        }
        PalmDatabase.Slice fdst = pdb.slice((int) index);
        // The end of the first flow is read at 0x10, so the record needs at least 0x14 bytes.
        if (fdst.length() < 0x14) {
            return Long.MAX_VALUE;
        }
        // At 8 is the number of flows, at 0x10 the end of the first; a zero in either leaves the
        // text unbounded by flows.
        long count = EndianUtils.getUIntBE(fdst.data(), fdst.offset() + 8);
        long end = EndianUtils.getUIntBE(fdst.data(), fdst.offset() + 0x10);
        return count == 0 || end == 0 ? Long.MAX_VALUE : end;
    }

    private static JSoupParser htmlParser(ParseContext context) {
        // A JSoupParser already configured in the context is reused, so its settings apply to the
        // book's HTML.
        Parser configured =
                EmbeddedDocumentUtil.tryToFindExistingLeafParser(JSoupParser.class, context);
        return configured instanceof JSoupParser ? (JSoupParser) configured : new JSoupParser();
    }
}
