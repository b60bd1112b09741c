/*
 * Stand-in for the host framework, not the real one: the handler parsers write their XHTML through.
 */
package org.apache.tika.sax;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Wraps what a parser writes in an XHTML document: startDocument opens html, a head with the
 * title of the metadata, and body; endDocument closes them.
 */
public class XHTMLContentHandler extends ContentHandlerDecorator {

    /** The XHTML namespace, that of every element written. */
    public static final String XHTML = "http://www.w3.org/1999/xhtml";

    private static final Attributes NO_ATTRIBUTES = new AttributesImpl();

    private final Metadata metadata;

    public XHTMLContentHandler(ContentHandler handler, Metadata metadata, ParseContext context) {
        super(handler);
        this.metadata = metadata;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        startPrefixMapping("", XHTML);
        start("html");
        start("head");
        String title = metadata.get(TikaCoreProperties.TITLE);
        element("title", title == null ? "" : title);
        end("head");
        start("body");
    }

    @Override
    public void endDocument() throws SAXException {
        end("body");
        end("html");
        endPrefixMapping("");
        super.endDocument();
    }

    /** Writes one element holding the text. */
    public void element(String name, String text) throws SAXException {
        start(name);
        characters(text.toCharArray(), 0, text.length());
        end(name);
    }

    private void start(String name) throws SAXException {
        startElement(XHTML, name, name, NO_ATTRIBUTES);
    }

    private void end(String name) throws SAXException {
        endElement(XHTML, name, name);
    }
}
