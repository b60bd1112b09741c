/*
 * Stand-in for the host framework, not the real one: a handler that keeps only the body.
 */
package org.apache.tika.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Passes on the elements and text inside body, not body itself nor anything outside it.
 */
public class BodyContentHandler extends ContentHandlerDecorator {

    /** 0 outside body, 1 directly inside it, one more per element open inside it. */
    private int depth;

    public BodyContentHandler(ContentHandler handler) {
        super(handler);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        if (depth > 0) {
            depth++;
            super.startElement(uri, localName, name, atts);
        } else if ("body".equals(localName)) {
            depth = 1;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (depth > 0 && --depth > 0) {
            super.endElement(uri, localName, name);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (depth > 0) {
            super.characters(ch, start, length);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (depth > 0) {
            super.ignorableWhitespace(ch, start, length);
        }
    }
}
