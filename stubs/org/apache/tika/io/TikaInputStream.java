/*
 * Stand-in for the host framework, not the real one: the stream a parser reads a document from.
 */
package org.apache.tika.io;

import java.io.ByteArrayInputStream;

import org.apache.tika.metadata.Metadata;

/**
 * A document's bytes as a stream.
 */
public class TikaInputStream extends ByteArrayInputStream {

    private TikaInputStream(byte[] data) {
        super(data);
    }

    public static TikaInputStream get(byte[] data) {
        return new TikaInputStream(data);
    }

    /** The metadata is the document's; this stand-in reads nothing from it. */
    public static TikaInputStream get(byte[] data, Metadata metadata) {
        return new TikaInputStream(data);
    }
}
