/*
 * Stand-in for the host framework, not the real one: what the host does with embedded documents.
 */
package org.apache.tika.extractor;

import java.io.IOException;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Takes the documents a parser finds inside the one it parses, such as images.
 */
public interface EmbeddedDocumentExtractor {

    /** Whether the document described by the metadata is wanted at all. */
    boolean shouldParseEmbedded(Metadata metadata, ParseContext context);

    void parseEmbedded(TikaInputStream stream, ContentHandler handler, Metadata metadata, ParseContext context,
                       boolean outputHtml) throws IOException, SAXException;
}
