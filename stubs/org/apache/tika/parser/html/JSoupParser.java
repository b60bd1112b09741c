/*
 * Stand-in for the host framework, not the real one: its HTML parser. jsoup does the parsing; this
 * writes the result as XHTML SAX events.
 */
package org.apache.tika.parser.html;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.XHTMLContentHandler;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * HTML as an XHTML document: the elements of the body that HTML knows, without their attributes,
 * and the text. An element HTML does not know is dropped but its text kept; script and style are
 * dropped whole.
 */
public class JSoupParser implements Parser {

    private static final long serialVersionUID = 1L;

    private static final Set<MediaType> SUPPORTED_TYPES = Set.of(new MediaType("text", "html"));

    private static final Set<String> DROPPED = Set.of("script", "style");

    private static final Attributes NO_ATTRIBUTES = new AttributesImpl();

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(TikaInputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException {
        parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8), handler, metadata, context);
    }

    public void parseString(String html, ContentHandler handler, Metadata metadata, ParseContext context)
            throws SAXException {
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        xhtml.startDocument();
        for (Node node : Jsoup.parse(html).body().childNodes()) {
            write(node, xhtml);
        }
        xhtml.endDocument();
    }

    private static void write(Node node, ContentHandler xhtml) throws SAXException {
        if (node instanceof TextNode text) {
            char[] chars = text.getWholeText().toCharArray();
            xhtml.characters(chars, 0, chars.length);
        } else if (node instanceof Element element && !DROPPED.contains(element.normalName())) {
            String name = element.normalName();
            boolean known = element.tag().isKnownTag();
            if (known) {
                xhtml.startElement(XHTMLContentHandler.XHTML, name, name, NO_ATTRIBUTES);
            }
            for (Node child : element.childNodes()) {
                write(child, xhtml);
            }
            if (known) {
                xhtml.endElement(XHTMLContentHandler.XHTML, name, name);
            }
        }
    }
}
