/*
 * Streams a notebook's JSON with Jackson and keeps only the values the parser emits. read walks
 * the top-level object and dispatches cells, metadata and the format numbers to readers. Each
 * reader receives the token its value starts on, consumes exactly that one value, and calls
 * skipChildren on anything it does not use, so the parser ends on the value's last token and the
 * caller's loop continues at the next field. Values of the wrong JSON type yield nulls, empties or
 * placeholders rather than errors; only a root that is not an object, or an error raised by
 * Jackson, fails the read.
 */
package org.apache.tika.parser.jupyter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadConstraints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parts of a notebook that produce text or images - the source of every cell, the text
 * of its outputs, the images inside the outputs and attachments, and the kernel, language
 * and format numbers.
 * <p>
 * The file is streamed, and everything else is skipped rather than accumulated.
 */
final class Notebook {

    /**
     * The marker nbsphinx documents name their page thumbnail with.
     */
    static final String THUMBNAIL_MARKER = "nbsphinx-thumbnail";

    /**
     * The output and attachment media types kept; all others are skipped.
     */
    static final Set<String> KEPT_DATA = Set.of(
            "image/svg+xml", "image/png", "image/jpeg", "image/gif", "image/webp", "image/bmp",
            "text/plain");

    /**
     * @param outputIndex which output to emit as the page thumbnail, or {@code null} for the
     *                    last output
     * @param invalid     the marker's metadata had a key other than {@code output-index} and
     *                    {@code tooltip} (also when it was not an object at all)
     */
    record Marker(Integer outputIndex, boolean invalid) {

    }

    /**
     * @param text the text of the output – a stream's text, or {@code ename: evalue} of an
     *             error when no text is written
     * @param data the kept media written in the output, as written
     */
    record Output(String type, Map<String, String> data, String text) {

    }

    /**
     * @param source a string array is joined; a lone string kept as it is
     */
    record Cell(String type, String source, Marker marker, List<Output> outputs,
                Map<String, Map<String, String>> attachments) {

    }

    /**
     * Holds one entry per element of the cells array, including placeholders, so a list index
     * equals the JSON array index that NbsphinxThumbnail and JupyterParser rely on.
     */
    private final List<Cell> cells = new ArrayList<>();

    /**
     * These stay null when their key is absent or has the wrong JSON type; if a key repeats, the
     * later value wins.
     */
    private String kernel;
    private String kernelLanguage;
    private String language;
    private Integer nbformat;
    private Integer nbformatMinor;

    List<Cell> cells() {
        return cells;
    }

    String kernel() {
        return kernel;
    }

    /**
     * The notebook's {@code language_info.name} when written, else the kernelspec's.
     */
    String language() {
        // language_info.name is preferred, with kernelspec.language as the fallback when
        // language_info.name is missing or not text.
        return language != null ? language : kernelLanguage;
    }

    String nbformat() {
        if (nbformat == null) {
            return null;
        }
        // nbformat 4 with minor 5 gives "4.5", a missing minor gives "4", and a missing major
        // gives null even when a minor is present.
        return nbformatMinor == null ? nbformat.toString() : nbformat + "." + nbformatMinor;
    }

    static Notebook read(InputStream stream, int maxDocumentLength, int maxStringLength) throws IOException {
        // Exceeding either limit makes Jackson throw while reading, so an oversized notebook fails
        // instead of being truncated.
        JsonFactory factory = JsonFactory.builder().streamReadConstraints(
                StreamReadConstraints.builder()
                        .maxDocumentLength(maxDocumentLength)
                        .maxStringLength(maxStringLength)
                        .build()).build();
        Notebook notebook = new Notebook();
        try (JsonParser parser = factory.createParser(stream)) {
            // Empty input yields a null token, and an array root yields START_ARRAY; both throw
            // here.
            expect(parser.nextToken(), JsonToken.START_OBJECT, parser);
            // The loop ends at the root's END_OBJECT; anything after it is never read.
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.currentName();
                // The value's first token is read here and passed on, so each reader starts on it.
                JsonToken value = parser.nextToken();
                switch (name) {
                    case "cells" -> notebook.readCells(parser, value);
                    case "metadata" -> notebook.readMetadata(parser, value);
                    case "nbformat" -> notebook.nbformat = intValue(parser, value);
                    case "nbformat_minor" -> notebook.nbformatMinor = intValue(parser, value);
                    // skipChildren skips the whole value of an unknown key, whether it is a
                    // scalar, object or array.
                    default -> parser.skipChildren();
                }
            }
        }
        return notebook;
    }

    private void readCells(JsonParser parser, JsonToken value) throws IOException {
        // A cells value that is not an array leaves the notebook with no cells.
        if (value != JsonToken.START_ARRAY) {
            parser.skipChildren();
            return;
        }
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            if (parser.currentToken() != JsonToken.START_OBJECT) {
                // a placeholder keeps the indices of the following cells
                parser.skipChildren();
                // The placeholder has a null type and source, so nothing is written for it and it
                // never qualifies as a thumbnail cell.
                cells.add(new Cell(null, null, null, List.of(), Map.of()));
                continue;
            }
            // These defaults apply when a key is absent; the empty collections are immutable.
            String type = null;
            String source = null;
            Marker marker = null;
            List<Output> outputs = List.of();
            Map<String, Map<String, String>> attachments = Map.of();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.currentName();
                JsonToken token = parser.nextToken();
                switch (name) {
                    case "cell_type" -> type = textValue(parser, token);
                    case "source" -> source = textValue(parser, token);
                    // Cell metadata yields only the thumbnail marker; if "metadata" repeats, the
                    // later one replaces the marker.
                    case "metadata" -> marker = readMarker(parser, token);
                    case "outputs" -> outputs = readOutputs(parser, token);
                    case "attachments" -> attachments = readAttachments(parser, token);
                    default -> parser.skipChildren();
                }
            }
            cells.add(new Cell(type, source, marker, outputs, attachments));
        }
    }

    /**
     * Returns null when the cell's metadata carries neither the marker key nor the marker tag.
     */
    private static Marker readMarker(JsonParser parser, JsonToken value) throws IOException {
        if (value != JsonToken.START_OBJECT) {
            parser.skipChildren();
            return null;
        }
        Marker fromMetadata = null;
        boolean tagged = false;
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.currentName();
            JsonToken token = parser.nextToken();
            if (THUMBNAIL_MARKER.equals(name)) {
                fromMetadata = readMarkerObject(parser, token);
            } else if ("tags".equals(name) && token == JsonToken.START_ARRAY) {
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    if (parser.currentToken() == JsonToken.VALUE_STRING
                            && THUMBNAIL_MARKER.equals(parser.getText())) {
                        tagged = true;
                    }
                    parser.skipChildren();
                }
            } else {
                parser.skipChildren();
            }
        }
        // The object form wins over the tag, so a cell with both a tag and an invalid object is
        // still reported as invalid.
        if (fromMetadata != null) {
            return fromMetadata;
        }
        // The tag marks a cell without naming the output, like an absent output-index.
        return tagged ? new Marker(null, false) : null;
    }

    private static Marker readMarkerObject(JsonParser parser, JsonToken value) throws IOException {
        // A marker value such as true or 3 is not an object, so it counts as invalid.
        if (value != JsonToken.START_OBJECT) {
            parser.skipChildren();
            return new Marker(null, true);
        }
        Integer outputIndex = null;
        boolean invalid = false;
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.currentName();
            JsonToken token = parser.nextToken();
            if ("output-index".equals(name)) {
                // A null index means the last output, an integer is kept as written, and any other
                // token, such as a string "2" or 1.5, becomes -1, which choose reports as an
                // invalid output-index.
                outputIndex = token == JsonToken.VALUE_NULL ? null :
                        token == JsonToken.VALUE_NUMBER_INT ? parser.getIntValue() : -1;
            } else if (!"tooltip".equals(name)) {
                invalid = true;
            }
            // This consumes an object or array under any key; for a scalar it has no effect.
            parser.skipChildren();
        }
        return new Marker(outputIndex, invalid);
    }

    private static List<Output> readOutputs(JsonParser parser, JsonToken value) throws IOException {
        List<Output> outputs = new ArrayList<>();
        // The list is mutable even when empty, unlike the Cell default.
        if (value != JsonToken.START_ARRAY) {
            parser.skipChildren();
            return outputs;
        }
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            if (parser.currentToken() != JsonToken.START_OBJECT) {
                // a placeholder keeps the indices of the following outputs
                parser.skipChildren();
                // A placeholder output has a null type and no data, so it yields no text, no image
                // and no thumbnail.
                outputs.add(new Output(null, Map.of(), null));
                continue;
            }
            String type = null;
            String text = null;
            String ename = null;
            String evalue = null;
            Map<String, String> data = new LinkedHashMap<>();
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.currentName();
                JsonToken token = parser.nextToken();
                switch (name) {
                    case "output_type" -> type = textValue(parser, token);
                    case "text" -> text = textValue(parser, token);
                    case "ename" -> {
                        String part = textValue(parser, token);
                        // The first non-null ename is kept if the key repeats; evalue below
                        // follows the same rule.
                        ename = ename != null ? ename : part;
                    }
                    case "evalue" -> {
                        String part = textValue(parser, token);
                        evalue = evalue != null ? evalue : part;
                    }
                    case "data" -> readData(parser, token, data);
                    default -> parser.skipChildren();
                }
            }
            if (text == null && (ename != null || evalue != null)) {
                // Used only when no text field was written: ename "ValueError" and evalue "bad"
                // give "ValueError: bad", and if only one is present it is used alone.
                text = ename == null ? evalue : evalue == null ? ename : ename + ": " + evalue;
            }
            outputs.add(new Output(type, data, text));
        }
        return outputs;
    }

    private static Map<String, Map<String, String>> readAttachments(JsonParser parser, JsonToken value)
            throws IOException {
        // The map keeps the notebook's key order; an attachment with no kept media type maps to an
        // empty map, which JupyterParser skips.
        Map<String, Map<String, String>> attachments = new LinkedHashMap<>();
        if (value != JsonToken.START_OBJECT) {
            parser.skipChildren();
            return attachments;
        }
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.currentName();
            Map<String, String> data = new LinkedHashMap<>();
            // The value's first token is read here so that readData starts on it.
            readData(parser, parser.nextToken(), data);
            attachments.put(name, data);
        }
        return attachments;
    }

    /**
     * Only KEPT_DATA types are stored, read through textValue so that arrays of strings are
     * joined; a non-text value is dropped, and a repeated media type keeps the later value.
     */
    private static void readData(JsonParser parser, JsonToken value, Map<String, String> data) throws IOException {
        if (value != JsonToken.START_OBJECT) {
            parser.skipChildren();
            return;
        }
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String mimeType = parser.currentName();
            JsonToken token = parser.nextToken();
            if (KEPT_DATA.contains(mimeType)) {
                String text = textValue(parser, token);
                if (text != null) {
                    data.put(mimeType, text);
                }
            } else {
                parser.skipChildren();
            }
        }
    }

    private void readMetadata(JsonParser parser, JsonToken value) throws IOException {
        if (value != JsonToken.START_OBJECT) {
            parser.skipChildren();
            return;
        }
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.currentName();
            JsonToken token = parser.nextToken();
            // A kernelspec or language_info value that is not an object falls through to the final
            // skip.
            if ("kernelspec".equals(name) && token == JsonToken.START_OBJECT) {
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String key = parser.currentName();
                    JsonToken valueToken = parser.nextToken();
                    switch (key) {
                        case "name" -> kernel = textValue(parser, valueToken);
                        case "language" -> kernelLanguage = textValue(parser, valueToken);
                        default -> parser.skipChildren();
                    }
                }
            } else if ("language_info".equals(name) && token == JsonToken.START_OBJECT) {
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String key = parser.currentName();
                    JsonToken valueToken = parser.nextToken();
                    if ("name".equals(key)) {
                        language = textValue(parser, valueToken);
                    } else {
                        parser.skipChildren();
                    }
                }
            } else {
                parser.skipChildren();
            }
        }
    }

    /**
     * A string is returned as it is, and an array concatenates its string elements with no
     * separator, so ["a\n", "b"] gives "a\nb" and [] gives "". Non-string elements are skipped,
     * and any other value returns null after being skipped.
     */
    private static String textValue(JsonParser parser, JsonToken value) throws IOException {
        if (value == JsonToken.VALUE_STRING) {
            return parser.getText();
        }
        if (value == JsonToken.START_ARRAY) {
            StringBuilder sb = new StringBuilder();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                if (parser.currentToken() == JsonToken.VALUE_STRING) {
                    sb.append(parser.getText());
                } else {
                    parser.skipChildren();
                }
            }
            return sb.toString();
        }
        parser.skipChildren();
        return null;
    }

    /**
     * Only an integer token counts; 4.0, "4" or null give null.
     */
    private static Integer intValue(JsonParser parser, JsonToken value) throws IOException {
        if (value == JsonToken.VALUE_NUMBER_INT) {
            return parser.getIntValue();
        }
        parser.skipChildren();
        return null;
    }

    private static void expect(JsonToken actual, JsonToken expected, JsonParser parser) throws IOException {
        if (actual != expected) {
            // The message includes the token found; empty input reports null.
            throw new JsonParseException(parser, "a notebook is a JSON object, found " + actual);
        }
    }
}
