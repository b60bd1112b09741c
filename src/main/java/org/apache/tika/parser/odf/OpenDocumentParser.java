package org.apache.tika.parser.odf;

import java.io.IOException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OpenDocument spreadsheets and text documents ({@code .ods}, {@code .odt}): the tables,
 * paragraphs and headings of {@code content.xml}, written as XHTML. No other part of the package
 * is read.
 * <p>
 * Repeated rows and cells are replayed by two {@link RepeatedElementHandler}s that share one
 * budget: the cell handler sits in front of the row handler, which writes into the XHTML. Empty
 * repeats are held until content follows, so the blank rows and columns that fill a sheet to its
 * edge are not written.
 */
@TikaComponent
public class OpenDocumentParser implements Parser {

    private static final long serialVersionUID = -3804160367411482214L;

    static final MediaType SPREADSHEET = MediaType.application("vnd.oasis.opendocument.spreadsheet");
    static final MediaType TEXT = MediaType.application("vnd.oasis.opendocument.text");

    private static final Set<MediaType> SUPPORTED_TYPES = Set.of(SPREADSHEET, TEXT);

    /**
     * Sheets repeat blank rows and columns to their edge, a million rows down; content is not
     * repeated anywhere near that often.
     */
    static final int MAX_REPEAT = 1_000;

    /**
     * Blank rows or cells written before later content; past this they only pad the output.
     */
    static final long MAX_EMPTY_WRITTEN = 10_000;

    private static final String CONTENT = "content.xml";
    private static final String TABLE_NS = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
    private static final String TEXT_NS = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
    private static final Attributes NO_ATTRIBUTES = new AttributesImpl();

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        ZipInputStream zip = new ZipInputStream(tis);
        // A stream that is not a zip has no entries, so it too ends here without content.xml.
        ZipEntry entry = zip.getNextEntry();
        while (entry != null && !CONTENT.equals(entry.getName())) {
            entry = zip.getNextEntry();
        }
        if (entry == null) {
            throw new TikaException("Not an OpenDocument package: there is no " + CONTENT);
        }
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        RepeatedElementHandler rows = new RepeatedElementHandler(xhtml, "tr", "table", MAX_REPEAT,
                MAX_EMPTY_WRITTEN, "td", new RepeatedElementHandler.Budget(metadata));
        RepeatedElementHandler cells = new RepeatedElementHandler(rows, "td", "tr", MAX_REPEAT,
                MAX_EMPTY_WRITTEN, null, rows.budget());
        xhtml.startDocument();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(zip, new Content(rows, cells));
        } catch (ParserConfigurationException e) {
            throw new TikaException("No XML parser for " + CONTENT, e);
        } finally {
            // A row or cell still buffered when the XML ends or fails is written once, not lost.
            cells.flushBuffered();
            rows.flushBuffered();
            xhtml.endDocument();
        }
    }

    /**
     * The XHTML element an OpenDocument element becomes, or {@code null} for one that passes only
     * its text.
     */
    private static String xhtmlName(String uri, String localName) {
        if (TABLE_NS.equals(uri)) {
            return switch (localName) {
                case "table" -> "table";
                case "table-row" -> "tr";
                case "table-cell", "covered-table-cell" -> "td";
                default -> null;
            };
        }
        return TEXT_NS.equals(uri) && ("p".equals(localName) || "h".equals(localName)) ? "p" : null;
    }

    /**
     * Writes the elements of content.xml as XHTML into the cell handler, each repeat count going
     * to its handler just before the element it repeats.
     */
    private static final class Content extends DefaultHandler {

        private final RepeatedElementHandler rows;
        private final RepeatedElementHandler cells;

        Content(RepeatedElementHandler rows, RepeatedElementHandler cells) {
            this.rows = rows;
            this.cells = cells;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            String name = xhtmlName(uri, localName);
            if (name == null) {
                return;
            }
            // An absent count means the element is written once.
            if ("tr".equals(name)) {
                rows.repeatNext(repeat(atts, "number-rows-repeated"));
            } else if ("td".equals(name)) {
                cells.repeatNext(repeat(atts, "number-columns-repeated"));
            }
            cells.startElement(XHTMLContentHandler.XHTML, name, name, NO_ATTRIBUTES);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String name = xhtmlName(uri, localName);
            if (name != null) {
                cells.endElement(XHTMLContentHandler.XHTML, name, name);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            cells.characters(ch, start, length);
        }

        private static int repeat(Attributes atts, String name) {
            String value = atts.getValue(TABLE_NS, name);
            return value == null ? 1 : Integer.parseInt(value);
        }
    }
}
