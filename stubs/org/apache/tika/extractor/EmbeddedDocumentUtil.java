/*
 * Stand-in for the host framework, not the real one: helpers parsers share for embedded documents
 * and recorded problems.
 */
package org.apache.tika.extractor;

import java.util.Locale;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;

/**
 * Finds the host's extractor and parsers in the context, names generated resources, and records
 * problems a parse goes on from.
 */
public final class EmbeddedDocumentUtil {

    /** The start of a generated resource name. */
    public enum EmbeddedResourcePrefix {
        IMAGE, THUMBNAIL
    }

    /** Used when the host hands in no extractor: no embedded document is wanted. */
    private static final EmbeddedDocumentExtractor NONE_WANTED = new EmbeddedDocumentExtractor() {
        @Override
        public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
            return false;
        }

        @Override
        public void parseEmbedded(TikaInputStream stream, ContentHandler handler, Metadata metadata,
                                  ParseContext context, boolean outputHtml) {
        }
    };

    private EmbeddedDocumentUtil() {
    }

    public static EmbeddedDocumentExtractor getEmbeddedDocumentExtractor(ParseContext context) {
        EmbeddedDocumentExtractor extractor = context.get(EmbeddedDocumentExtractor.class);
        return extractor != null ? extractor : NONE_WANTED;
    }

    /** Adds the message of the exception and of each of its causes as one warning. */
    public static void recordException(Throwable e, Metadata metadata, ParseContext context) {
        StringBuilder warning = new StringBuilder(String.valueOf(e.getMessage()));
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            warning.append(": ").append(cause.getMessage());
        }
        metadata.add(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING, warning.toString());
    }

    /** Records on the parent's metadata that an embedded document's bytes could not be read. */
    public static void recordEmbeddedStreamException(Throwable e, Metadata metadata, ParseContext context) {
        recordException(new TikaException("An embedded stream could not be read", e), metadata, context);
    }

    /** Names the resource prefix, index and extension of the type, e.g. {@code image0.png}. */
    public static void setGeneratedResourceName(Metadata metadata, EmbeddedResourcePrefix prefix, int index,
                                                String mimeType) {
        String subtype = mimeType.substring(mimeType.indexOf('/') + 1);
        // image/svg+xml gives svg.
        String extension = subtype.contains("+") ? subtype.substring(0, subtype.indexOf('+')) : subtype;
        metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY,
                prefix.name().toLowerCase(Locale.ROOT) + index + "." + extension);
    }

    /** The parser the host put in the context, when it is of the given class; else null. */
    public static <T extends Parser> T tryToFindExistingLeafParser(Class<T> type, ParseContext context) {
        Parser parser = context.get(Parser.class);
        return type.isInstance(parser) ? type.cast(parser) : null;
    }
}
