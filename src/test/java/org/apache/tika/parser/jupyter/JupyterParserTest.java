/*
 * Tests the notebook parser by building notebook JSON in strings and checking the XHTML, the
 * jupyter metadata keys, the warnings, and the embedded images that reach the extractor in Parsed.
 * The helpers nest: image gives one display_data output, code wraps outputs into a code cell with
 * the given cell metadata, and parse puts cells into a notebook. Images are compared by name,
 * type, resource type and byte length. Those strings show how the parser numbers images and which
 * one it picks as the thumbnail.
 */
package org.apache.tika.parser.jupyter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Jupyter;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.Parsed;
import org.junit.jupiter.api.Test;

class JupyterParserTest {

    /**
     * Twelve bytes that start like a PNG. The tests check only the length 12 and the exact bytes,
     * not that the image is valid.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 9};
    /**
     * One output holding PNG in base64, reused where only the count and order of images matter.
     */
    private static final String PNG_OUTPUT = image("image/png", Base64.getEncoder().encodeToString(PNG));

    private static String image(String type, String data) {
        // The data goes into the JSON unescaped, so a caller can put a JSON escape such as \n into
        // it.
        return "{\"output_type\": \"display_data\", \"data\": {\"" + type + "\": \"" + data + "\"}}";
    }

    private static String code(String metadata, String... outputs) {
        return "{\"cell_type\": \"code\", \"metadata\": " + metadata + ", \"outputs\": ["
                + String.join(", ", outputs) + "]}";
    }

    private static Parsed parse(String... cells) throws Exception {
        String json = "{\"cells\": [" + String.join(", ", cells) + "]}";
        return Parsed.parse(new JupyterParser(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Name, type, resource type and length of each embedded image. */
    private static List<String> images(Parsed parsed) {
        // String.join writes a missing value as null, so an unset key still shows in the compared
        // string.
        return parsed.embedded.stream().map(m -> String.join(" ",
                m.get(TikaCoreProperties.RESOURCE_NAME_KEY), m.get(HttpHeaders.CONTENT_TYPE),
                m.get(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE), m.get(HttpHeaders.CONTENT_LENGTH))).toList();
    }

    @Test
    void cellTextOutputsAndNotebookMetadata() throws Exception {
        Parsed parsed = Parsed.parse(new JupyterParser(), """
                {"cells": [
                  {"cell_type": "markdown", "source": ["Some ", "notes"]},
                  {"cell_type": "code", "source": "x = 1", "outputs": [
                    {"output_type": "stream", "text": ["out\\n"]},
                    {"output_type": "error", "ename": "ValueError", "evalue": "bad"},
                    {"output_type": "execute_result", "data": {"text/plain": "42"}}]}],
                 "metadata": {"kernelspec": {"name": "python3", "language": "py"},
                              "language_info": {"name": "python"}},
                 "nbformat": 4, "nbformat_minor": 5}""".getBytes(StandardCharsets.UTF_8));
        // Markdown source lines are joined. Stream text keeps its newline. An error becomes
        // "ename: evalue", and an execute_result gives its text/plain.
        assertTrue(parsed.xhtml().contains("<body><p>Some notes</p><pre>x = 1</pre><pre>out\n</pre>"
                + "<pre>ValueError: bad</pre><pre>42</pre></body>"), parsed.xhtml());
        assertEquals(List.of("python3"), parsed.get(Jupyter.KERNEL));
        // The language comes from language_info ("python"), not from the kernelspec's "py".
        assertEquals(List.of("python"), parsed.get(Jupyter.LANGUAGE));
        // nbformat 4 and nbformat_minor 5 are joined as "4.5".
        assertEquals(List.of("4.5"), parsed.get(Jupyter.NBFORMAT));
    }

    @Test
    void attachmentAndOutputImagesReachTheExtractor() throws Exception {
        String encoded = Base64.getEncoder().encodeToString(PNG);
        Parsed parsed = parse("{\"cell_type\": \"markdown\", \"attachments\": {\"diagram.png\": "
                        + "{\"image/png\": \"" + encoded + "\"}}}",
                code("{}", image("image/png", encoded.substring(0, 8) + "\\n" + encoded.substring(8)),
                        image("image/svg+xml", "<svg/>"),
                        image("image/jpeg", Base64.getEncoder().encodeToString(JPEG))));
        // With no marker, the last image (the JPEG) becomes thumbnail0. The attachment keeps its
        // own name, and the other outputs are numbered 1 and 2 after it. The lengths are decoded
        // bytes: 12 for PNG, 6 for the SVG text, 4 for JPEG.
        assertEquals(List.of("diagram.png image/png INLINE 12", "image1.png image/png INLINE 12",
                "image2.svg image/svg+xml INLINE 6", "thumbnail0.jpeg image/jpeg THUMBNAIL 4"), images(parsed));
        // Index 0 is the attachment, so indices 1 to 3 are the outputs in the order written.
        assertArrayEquals(PNG, parsed.embeddedBytes.get(1));
        assertArrayEquals("<svg/>".getBytes(StandardCharsets.UTF_8), parsed.embeddedBytes.get(2));
        assertArrayEquals(JPEG, parsed.embeddedBytes.get(3));
    }

    @Test
    void aMarkerPicksTheThumbnailOverTheLastImage() throws Exception {
        // output-index 0 picks the first output of the marked cell, so the images after it are
        // numbered 0 and 1.
        assertEquals(List.of("thumbnail0.png", "image0.png", "image1.png"), names(parse(
                code("{\"nbsphinx-thumbnail\": {\"output-index\": 0}}", PNG_OUTPUT, PNG_OUTPUT),
                code("{}", PNG_OUTPUT))));
        // A tag marks the cell. Its last image, the second output, becomes the thumbnail, not the
        // notebook's last image.
        assertEquals(List.of("image0.png", "thumbnail0.png", "image1.png"), names(parse(
                code("{\"tags\": [\"nbsphinx-thumbnail\"]}", PNG_OUTPUT, PNG_OUTPUT),
                code("{}", PNG_OUTPUT))));
    }

    private static List<String> names(Parsed parsed) {
        return parsed.embedded.stream().map(m -> m.get(TikaCoreProperties.RESOURCE_NAME_KEY)).toList();
    }

    @Test
    void anUnusableMarkerIsRecordedAndNothingIsTheThumbnail() throws Exception {
        // The marker sits in a markdown cell, so it cannot be used.
        Parsed parsed = parse("{\"cell_type\": \"markdown\", \"metadata\": {\"nbsphinx-thumbnail\": {}}}",
                code("{}", PNG_OUTPUT));
        assertEquals(List.of("\"nbsphinx-thumbnail\" in cell 0: only allowed in code cells, not \"markdown\""),
                parsed.get(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING));
        // Even though it is the last image, the PNG stays image0 INLINE because the unusable
        // marker leaves no thumbnail at all.
        assertEquals(List.of("image0.png image/png INLINE 12"), images(parsed));
    }

    @Test
    void badBase64SkipsThatImageOnly() throws Exception {
        // "@@@@" does not decode, so that output gets no entry.
        Parsed parsed = parse(code("{}", image("image/png", "@@@@"), PNG_OUTPUT));
        // The PNG after the bad output is still the last image and becomes the thumbnail.
        assertEquals(List.of("thumbnail0.png"), names(parsed));
        assertTrue(parsed.get(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING).get(0)
                .startsWith("An embedded stream could not be read"));
    }

    @Test
    void anUnreadableNotebookFailsTheParse() {
        // A top-level array is not a notebook object.
        assertThrows(TikaException.class,
                () -> Parsed.parse(new JupyterParser(), "[]".getBytes(StandardCharsets.UTF_8)));
        // An empty object padded with white space past the document bound; the bound is checked as
        // each buffer is read, so it is passed by more than a buffer.
        byte[] overlong = new byte[JupyterParser.MAX_DOCUMENT_LENGTH + 65536];
        Arrays.fill(overlong, (byte) ' ');
        overlong[0] = '{';
        overlong[overlong.length - 1] = '}';
        assertThrows(TikaException.class, () -> Parsed.parse(new JupyterParser(), overlong));
    }
}
