/*
 * Stand-in for the host framework, not the real one: a handler for a document inside another.
 */
package org.apache.tika.sax;

import org.xml.sax.ContentHandler;

/**
 * Drops startDocument and endDocument, so an inner document's events join the outer document.
 */
public class EmbeddedContentHandler extends ContentHandlerDecorator {

    public EmbeddedContentHandler(ContentHandler handler) {
        super(handler);
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }
}
