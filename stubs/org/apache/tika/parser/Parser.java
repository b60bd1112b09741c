/*
 * Stand-in for the host framework, not the real one: what the host calls a loaded parser through.
 */
package org.apache.tika.parser;

import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A parser: writes a document as XHTML SAX events and fills in its metadata.
 */
public interface Parser extends Serializable {

    Set<MediaType> getSupportedTypes(ParseContext context);

    void parse(TikaInputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException;
}
