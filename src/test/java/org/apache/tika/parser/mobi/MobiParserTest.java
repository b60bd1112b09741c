package org.apache.tika.parser.mobi;

import static org.apache.tika.parser.mobi.MobiBook.cdic;
import static org.apache.tika.parser.mobi.MobiBook.codes;
import static org.apache.tika.parser.mobi.MobiBook.phrase;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Mobi;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.Parsed;
import org.junit.jupiter.api.Test;

class MobiParserTest {

    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1};
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 2};
    private static final byte[] GIF = {'G', 'I', 'F', '8', 3};

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static List<String> warnings(Parsed parsed) {
        return parsed.get(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING);
    }

    private static List<String> names(Parsed parsed) {
        return parsed.embedded.stream().map(m -> m.get(TikaCoreProperties.RESOURCE_NAME_KEY) + " "
                + m.get(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE)).toList();
    }

    @Test
    void bookMetadata() throws Exception {
        Parsed parsed = Parsed.parse(new MobiParser(), new MobiBook().text("<p>x</p>")
                .exth(100, "Ann").exth(100, "Bob").exth(101, "Press").exth(104, "isbn").exth(113, "asin")
                .exth(504, "isbn").exth(106, "2010-05-12").exth(501, "EBOK").exth(503, "Updated")
                .exth(524, "fr").build());
        assertEquals(List.of("Updated"), parsed.get(TikaCoreProperties.TITLE));
        assertEquals(List.of("Ann", "Bob"), parsed.get(TikaCoreProperties.CREATOR));
        assertEquals(List.of("Press"), parsed.get(TikaCoreProperties.PUBLISHER));
        assertEquals(List.of("isbn", "asin"), parsed.get(TikaCoreProperties.IDENTIFIER));
        assertEquals(List.of("fr"), parsed.get(TikaCoreProperties.LANGUAGE));
        assertEquals(List.of("2010-05-12"), parsed.get(TikaCoreProperties.CREATED));
        assertEquals(List.of(MobiParser.MOBI_TYPE.toString()), parsed.get(HttpHeaders.CONTENT_TYPE));
        assertEquals(List.of("6", "none", "none", "EBOK", "false"), List.of(parsed.metadata.get(Mobi.VERSION),
                parsed.metadata.get(Mobi.COMPRESSION), parsed.metadata.get(Mobi.ENCRYPTION),
                parsed.metadata.get(Mobi.CDE_TYPE), parsed.metadata.get(Mobi.HYBRID)));

        // Without EXTH 503 and 524 the full name and the locale are used.
        MobiBook plain = new MobiBook().text("<p>x</p>");
        plain.locale = 0x407;
        parsed = Parsed.parse(new MobiParser(), plain.build());
        assertEquals(List.of("Full Name"), parsed.get(TikaCoreProperties.TITLE));
        assertEquals(List.of("de"), parsed.get(TikaCoreProperties.LANGUAGE));
    }

    @Test
    void contentTypeIsKf8ThenADetectedAzwThenMobi() throws Exception {
        assertEquals(MobiParser.AZW_TYPE.toString(), contentType(6, MobiParser.AZW_TYPE.toString()));
        assertEquals(MobiParser.KF8_TYPE.toString(), contentType(8, MobiParser.AZW_TYPE.toString()));
        assertEquals(MobiParser.MOBI_TYPE.toString(), contentType(6, "application/octet-stream"));
    }

    private static String contentType(int version, String detected) throws Exception {
        MobiBook book = new MobiBook().text("<p>x</p>");
        book.version = version;
        Parsed parsed = new Parsed();
        parsed.metadata.set(HttpHeaders.CONTENT_TYPE, detected);
        parsed.run(new MobiParser(), book.build());
        return parsed.metadata.get(HttpHeaders.CONTENT_TYPE);
    }

    @Test
    void palmDocUncompressedAndHuffCdicTextBecomeXhtml() throws Exception {
        // "<p>Hello Hello</p>" in two records: " H" as one byte, then "ello" copied from 6 bytes
        // back; each record ends in trailing entries, a multibyte byte and one entry of 3 bytes.
        MobiBook palmDoc = new MobiBook().record(bytes("<p>Hello\u00C8\u0080\u0031\u0000XY\u0083"))
                .record(bytes("</p>\u0000XY\u0083"));
        palmDoc.compression = 2;
        palmDoc.textRecords = 2;
        palmDoc.textLength = 18;
        palmDoc.trailingFlags = 3;
        MobiBook huffCdic = new MobiBook().record(codes(0, 1, 2)).record(MobiBook.huff()).record(cdic(
                phrase(true, bytes("<p>Hello")), phrase(true, bytes(" Hello")), phrase(true, bytes("</p>"))));
        huffCdic.compression = 0x4448;
        huffCdic.textRecords = 1;
        huffCdic.textLength = 18;
        huffCdic.huffIndex = 2;
        huffCdic.huffCount = 2;
        MobiBook uncompressed = new MobiBook().text("<p>Hello ").text("Hello</p>");
        for (MobiBook book : List.of(palmDoc, huffCdic, uncompressed)) {
            Parsed parsed = Parsed.parse(new MobiParser(), book.build());
            assertTrue(parsed.xhtml().contains("<body><p>Hello Hello</p></body>"), parsed.xhtml());
            assertEquals(List.of(), warnings(parsed));
        }
    }

    @Test
    void imagesFromTheFirstImageRecord() throws Exception {
        MobiBook book = new MobiBook().text("<p>x</p>").record(JPEG).record(PNG).record(bytes("FLIS")).record(GIF)
                .exth(201, 0).exth(202, 1);
        book.firstImage = 2;
        Parsed parsed = Parsed.parse(new MobiParser(), book.build());
        assertEquals(List.of("cover.jpeg THUMBNAIL", "thumbnail.png INLINE", "image5.gif INLINE"), names(parsed));
        assertArrayEquals(PNG, parsed.embeddedBytes.get(1));

        book = new MobiBook().text("<p>x</p>").record(JPEG).record(PNG).exth(202, 1);
        book.firstImage = 2;
        assertEquals(List.of("image2.jpeg INLINE", "thumbnail.png THUMBNAIL"),
                names(Parsed.parse(new MobiParser(), book.build())));
    }

    @Test
    void theKf8HalfOfAHybrid() throws Exception {
        for (boolean boundary : new boolean[]{true, false}) {
            MobiBook kf8 = new MobiBook().text("<p>Eight</p>");
            kf8.version = 8;
            MobiBook book = new MobiBook().text("<p>Six</p>").record(JPEG).exth(121, 3);
            book.firstImage = 2;
            if (boundary) {
                book.record(bytes("BOUNDARY"));
            }
            book.record(kf8.record0()).record(kf8.records.get(0)).record(PNG);
            MobiParser parser = new MobiParser();
            parser.setExtractKf8(true);
            Parsed parsed = Parsed.parse(parser, book.build());
            assertEquals("true", parsed.metadata.get(Mobi.HYBRID));
            assertEquals(List.of("image2.jpeg INLINE", "kf8.azw3 null"), names(parsed));
            assertTrue(parsed.xhtml().contains("<p>Six</p>"), parsed.xhtml());

            Parsed half = Parsed.parse(new MobiParser(), parsed.embeddedBytes.get(1));
            assertEquals(MobiParser.KF8_TYPE.toString(), half.metadata.get(HttpHeaders.CONTENT_TYPE));
            assertTrue(half.xhtml().contains("<body><p>Eight</p></body>"), half.xhtml());
        }
    }

    @Test
    void notABookGivesAnEmptyDocumentAndAReason() throws Exception {
        MobiBook text = new MobiBook().text("<p>x</p>");
        text.type = "TEXtREAd";
        for (byte[] file : List.of(bytes("too short"), text.build())) {
            Parsed parsed = Parsed.parse(new MobiParser(), file);
            assertTrue(parsed.xhtml().contains("<body/>"), parsed.xhtml());
            assertTrue(warnings(parsed).get(0).startsWith("Not a Mobipocket book"), warnings(parsed).get(0));
        }
    }

    @Test
    void truncatedAndOversizedFilesAreReadAsFarAsTheyGo() throws Exception {
        byte[] book = new MobiBook().text("<p>One</p>").text("<p>Two</p>").build();
        Parsed parsed = Parsed.parse(new MobiParser(), Arrays.copyOf(book, book.length - 10));
        assertTrue(warnings(parsed).get(0).startsWith("The file is truncated: 2 of 3"), warnings(parsed).get(0));
        assertTrue(parsed.xhtml().contains("<p>One</p>"), parsed.xhtml());

        MobiParser parser = new MobiParser();
        parser.setMaxFileSize(book.length - 10);
        parsed = Parsed.parse(parser, book);
        assertTrue(warnings(parsed).get(0).startsWith("The book is larger than"), warnings(parsed).get(0));
        assertTrue(parsed.xhtml().contains("<p>One</p>"), parsed.xhtml());
    }

    @Test
    void encryptedTextIsNotExtracted() throws Exception {
        MobiBook book = new MobiBook().text("<p>Secret</p>");
        book.encryption = 2;
        Parsed parsed = Parsed.parse(new MobiParser(), book.build());
        assertFalse(parsed.xhtml().contains("Secret"));
        assertEquals("true", parsed.metadata.get(TikaCoreProperties.IS_ENCRYPTED));
        assertEquals("mobipocket", parsed.metadata.get(Mobi.ENCRYPTION));
    }

    @Test
    void textIsCutAtTheBounds() throws Exception {
        MobiParser parser = new MobiParser();
        parser.setMaxTextLength(12);
        Parsed parsed = Parsed.parse(parser, new MobiBook().text("<p>Hello world</p>").build());
        assertTrue(parsed.xhtml().contains("<p>Hello wor</p>"), parsed.xhtml());
        assertEquals(List.of("The text is cut at 12 of 18 bytes"), warnings(parsed));

        MobiBook claimsMore = new MobiBook().text("<p>x</p>");
        claimsMore.textLength = 100_000_000;
        byte[] file = claimsMore.build();
        assertEquals(List.of("The text is cut at " + 32 * file.length + " of 100000000 bytes"),
                warnings(Parsed.parse(new MobiParser(), file)));
    }

    @Test
    void theFirstFlowOfAnFdstRecordEndsTheText() throws Exception {
        MobiBook book = new MobiBook().text("<p>Flow</p><p>CSS</p>")
                .record(ByteBuffer.allocate(0x18).put(bytes("FDST")).putInt(8, 2).putInt(0x10, 11).array());
        book.version = 8;
        book.fdst = 2;
        Parsed parsed = Parsed.parse(new MobiParser(), book.build());
        assertTrue(parsed.xhtml().contains("<body><p>Flow</p></body>"), parsed.xhtml());
    }

    @Test
    void palmDocBackReferences() {
        // 'a', then 5 bytes copied from 1 back: the run overlaps what it copies.
        assertArrayEquals(bytes("aaaaaa"), palmDoc("a\u0080\n"));
        // A reference 3 back with only 2 bytes written stops the text there.
        assertArrayEquals(bytes("ab"), palmDoc("ab\u0080\u0018c"));
    }

    private static byte[] palmDoc(String compressed) {
        byte[] data = bytes(compressed);
        return PalmDoc.decompress(new PalmDatabase.Slice(data, 0, data.length), 100);
    }

    @Test
    void huffCdicPhrasesNestButNotInThemselves() throws Exception {
        HuffCdic nested = new HuffCdic(MobiBook.huff(), List.of(cdic(phrase(false, codes(1, 2)),
                phrase(true, bytes("ab")), phrase(true, bytes("c")))));
        byte[] text = codes(0, 0);
        assertArrayEquals(bytes("abcabc"), nested.decode(new PalmDatabase.Slice(text, 0, text.length), 100));

        HuffCdic selfReferencing = new HuffCdic(MobiBook.huff(), List.of(cdic(phrase(false, codes(0)))));
        byte[] loop = codes(0);
        TikaException e = assertThrows(TikaException.class,
                () -> selfReferencing.decode(new PalmDatabase.Slice(loop, 0, loop.length), 100));
        assertEquals("A CDIC phrase is defined in terms of itself", e.getMessage());
    }

    @Test
    void settersRejectZero() {
        assertThrows(IllegalArgumentException.class, () -> new MobiParser().setMaxTextLength(0));
        assertThrows(IllegalArgumentException.class, () -> new MobiParser().setMaxFileSize(0));
    }
}
