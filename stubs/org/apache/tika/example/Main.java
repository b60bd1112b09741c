/*
 * Stand-in for the host framework, not the real one: an example start that plays the host's part.
 * It picks a parser by the file's extension, sets the Content-Type a host's detector would, lists
 * the embedded documents, and prints the XHTML and the metadata.
 */
package org.apache.tika.example;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.jupyter.JupyterParser;
import org.apache.tika.parser.mobi.MobiParser;
import org.apache.tika.parser.odf.OpenDocumentParser;
import org.xml.sax.ContentHandler;

/**
 * {@code FILE [OUTDIR]}: parses FILE, printing a line per embedded document (and writing its bytes
 * to OUTDIR when given), then the XHTML, then every metadata name with its values.
 */
public final class Main {

    private record Format(Parser parser, String contentType) {
    }

    /** Prints each embedded document and writes its bytes to the folder, if there is one. */
    private record Extractor(Path folder) implements EmbeddedDocumentExtractor {

        @Override
        public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
            return true;
        }

        @Override
        public void parseEmbedded(TikaInputStream stream, ContentHandler handler, Metadata metadata,
                                  ParseContext context, boolean outputHtml) throws IOException {
            byte[] bytes = stream.readAllBytes();
            String name = metadata.get(TikaCoreProperties.RESOURCE_NAME_KEY);
            System.out.println("embedded: " + name + " " + metadata.get(HttpHeaders.CONTENT_TYPE) + " " +
                    metadata.get(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE) + " " + bytes.length + " bytes");
            if (folder != null) {
                Files.createDirectories(folder);
                Files.write(folder.resolve(name), bytes);
            }
        }
    }

    private Main() {
    }

    private static Format format(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (extension) {
            case "ipynb" -> new Format(new JupyterParser(), "application/x-ipynb+json");
            case "mobi", "prc" -> new Format(new MobiParser(), "application/x-mobipocket-ebook");
            case "azw" -> new Format(new MobiParser(), "application/vnd.amazon.ebook");
            case "azw3" -> new Format(new MobiParser(), "application/vnd.amazon.mobi8-ebook");
            case "ods" -> new Format(new OpenDocumentParser(), "application/vnd.oasis.opendocument.spreadsheet");
            case "odt" -> new Format(new OpenDocumentParser(), "application/vnd.oasis.opendocument.text");
            default -> null;
        };
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: FILE [OUTDIR]");
            System.exit(2);
        }
        Path file = Path.of(args[0]);
        Format format = format(file.getFileName().toString());
        if (format == null) {
            System.err.println("No parser for " + file + ": its extension is not one of "
                    + "ipynb, mobi, prc, azw, azw3, ods, odt");
            System.exit(1);
        }
        Metadata metadata = new Metadata();
        metadata.set(HttpHeaders.CONTENT_TYPE, format.contentType());
        ParseContext context = new ParseContext();
        context.set(EmbeddedDocumentExtractor.class, new Extractor(args.length > 1 ? Path.of(args[1]) : null));
        StringWriter xhtml = new StringWriter();
        TransformerHandler serializer =
                ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        serializer.setResult(new StreamResult(xhtml));
        try (TikaInputStream stream = TikaInputStream.get(Files.readAllBytes(file))) {
            format.parser().parse(stream, serializer, metadata, context);
        } catch (Exception e) {
            System.err.println("Cannot parse " + file + ":");
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.err.println("  " + cause);
            }
            System.exit(1);
        }
        System.out.println(xhtml);
        for (String name : metadata.names()) {
            for (String value : metadata.getValues(name)) {
                System.out.println(name + ": " + value);
            }
        }
    }
}
