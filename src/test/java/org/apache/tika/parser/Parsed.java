/*
 * Runs one parser over a byte array and keeps three things: the XHTML as a string, the metadata
 * the parser filled, and every embedded document it handed on. The XHTML comes from a JAXP
 * identity TransformerHandler. The instance puts itself into the ParseContext as the
 * EmbeddedDocumentExtractor, so each embedded stream reaches parseEmbedded, where it is read in
 * full and recorded in order of arrival. Tests call parse for a fresh run, or set values in
 * metadata first and then call run.
 */
package org.apache.tika.parser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.xml.sax.ContentHandler;

/**
 * A parse run as the example start runs it: the XHTML serialized, the document's metadata, and
 * the embedded documents that reached the extractor handed in through the context.
 */
public final class Parsed implements EmbeddedDocumentExtractor {

    /**
     * Callers may set values here before run, such as a detected content type, and the parser then
     * reads and overwrites them.
     */
    public final Metadata metadata = new Metadata();
    /**
     * Kept in step with embeddedBytes: index i of both lists is the same embedded document.
     */
    public final List<Metadata> embedded = new ArrayList<>();
    public final List<byte[]> embeddedBytes = new ArrayList<>();
    private final StringWriter xhtml = new StringWriter();

    public static Parsed parse(Parser parser, byte[] document) throws Exception {
        Parsed parsed = new Parsed();
        parsed.run(parser, document);
        return parsed;
    }

    public void run(Parser parser, byte[] document) throws Exception {
        ParseContext context = new ParseContext();
        // The parser looks up the extractor here, so embedded documents come to parseEmbedded
        // instead of being parsed themselves.
        context.set(EmbeddedDocumentExtractor.class, this);
        // A TransformerHandler with no stylesheet turns the SAX events into XML text unchanged.
        TransformerHandler serializer =
                ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        serializer.setResult(new StreamResult(xhtml));
        parser.parse(TikaInputStream.get(document), serializer, metadata, context);
    }

    public String xhtml() {
        return xhtml.toString();
    }

    /**
     * Looks the property up by name, so every value of a multi-valued key is returned in order.
     */
    public List<String> get(Property property) {
        return metadata.getValues(property.name());
    }

    @Override
    public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
        return true;
    }

    @Override
    public void parseEmbedded(TikaInputStream stream, ContentHandler handler, Metadata metadata,
                              ParseContext context, boolean outputHtml) throws IOException {
        // The stream is drained here, before the parser goes on to its next embedded document.
        embedded.add(metadata);
        embeddedBytes.add(stream.readAllBytes());
    }
}
