package org.apache.tika.metadata;

/**
 * Metadata keys of Mobipocket and Kindle books, set by the book parser.
 */
public interface Mobi {

    /** The file version of the MOBI header; 8 and above is KF8. */
    Property VERSION = new Property("mobi:version");

    /** How the text is compressed: none, palmdoc, huffcdic or unknown. */
    Property COMPRESSION = new Property("mobi:compression");

    /** How the text is encrypted: none, old-mobipocket, mobipocket or unknown. */
    Property ENCRYPTION = new Property("mobi:encryption");

    /** The content type of EXTH 501, e.g. {@code EBOK}. */
    Property CDE_TYPE = new Property("mobi:cdeType");

    /** Whether the book carries a KF8 half after its MOBI one. */
    Property HYBRID = new Property("mobi:hybrid");
}
