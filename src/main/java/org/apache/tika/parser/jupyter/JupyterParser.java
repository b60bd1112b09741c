/*
 * Turns a Jupyter notebook stream into XHTML text plus embedded images. parse first reads the
 * whole notebook with Notebook.read under fixed length limits, copies kernel, language and format
 * onto the metadata, and asks NbsphinxThumbnail which output image is the thumbnail. It then walks
 * the cells in order, writing each cell's source, its attachment images, and each output's text
 * and image. Images go through emitImage, which decodes them and hands them to the embedded
 * document extractor. A single running inline-image counter is shared across all cells, while the
 * thumbnail is always numbered 0.
 */
package org.apache.tika.parser.jupyter;

import com.fasterxml.jackson.core.JacksonException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.EmbeddedDocumentUtil;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Jupyter;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses Jupyter notebooks ({@code .ipynb}): the source of every cell plus the text and
 * images of recorded outputs, with the notebook's kernel, language and format stamped as
 * metadata. Output and attachment images are handed to the embedded document extractor
 * with their media type.
 * <p>
 * Code cells are written as {@code pre}, other cells as {@code p}; cell source is emitted
 * as text, not parsed as html.
 * <p>
 * The output chosen by {@link NbsphinxThumbnail} is emitted with embedded resource type
 * THUMBNAIL; every other image is INLINE. A marker that cannot be used is recorded as an
 * exception on the notebook's metadata.
 */
@TikaComponent
public class JupyterParser implements Parser {

    private static final long serialVersionUID = 6620473093245861874L;

    static final MediaType NOTEBOOK = MediaType.application("x-ipynb+json");

    private static final Set<MediaType> SUPPORTED_TYPES = Set.of(NOTEBOOK);

    /**
     * Caps the whole JSON input at 256 * 1024 * 1024 = 268,435,456 (256 MiB); Notebook.read passes
     * it to Jackson's stream-read constraints, which fail the read once it is exceeded.
     */
    static final int MAX_DOCUMENT_LENGTH = 256 * 1024 * 1024;

    /**
     * Caps any single JSON string token at 64 MiB, which bounds one base64 image string or one
     * source line.
     */
    static final int MAX_STRING_LENGTH = 64 * 1024 * 1024;

    /**
     * Tried only after IMAGE_PRIORITY finds nothing, so these types are emitted but can never be a
     * thumbnail, because NbsphinxThumbnail looks only at IMAGE_PRIORITY.
     */
    private static final List<String> OTHER_IMAGES = List.of("image/gif", "image/webp", "image/bmp");

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        Notebook notebook;
        try {
            // Parse failures raised by Jackson, including an exceeded limit or a root that is not
            // an object, become a TikaException; other IOExceptions propagate unchanged.
            notebook = Notebook.read(tis, MAX_DOCUMENT_LENGTH, MAX_STRING_LENGTH);
        } catch (JacksonException e) {
            throw new TikaException("Unreadable notebook", e);
        }
        set(metadata, Jupyter.KERNEL, notebook.kernel());
        set(metadata, Jupyter.LANGUAGE, notebook.language());
        set(metadata, Jupyter.NBFORMAT, notebook.nbformat());
        // Chosen before anything is written because the default thumbnail is the last qualifying
        // image in the notebook, which is known only after every cell has been seen.
        NbsphinxThumbnail.Choice thumbnail = NbsphinxThumbnail.choose(notebook.cells());
        // An unusable marker does not stop the parse: the problem is recorded on the notebook's
        // metadata, and choose then reports no thumbnail, so every image is emitted as INLINE.
        if (thumbnail.problem() != null) {
            EmbeddedDocumentUtil.recordException(new TikaException(thumbnail.problem()), metadata, context);
        }
        EmbeddedDocumentExtractor extractor = EmbeddedDocumentUtil.getEmbeddedDocumentExtractor(context);
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        xhtml.startDocument();
        // Numbers inline images across the whole notebook, attachments and outputs alike; the
        // thumbnail does not consume a number.
        int inlineImages = 0;
        List<Notebook.Cell> cells = notebook.cells();
        // Index loops are needed because thumbnail.isAt compares positions; Notebook keeps
        // placeholder cells and outputs, so these indices match the JSON arrays.
        for (int i = 0; i < cells.size(); i++) {
            Notebook.Cell cell = cells.get(i);
            if (cell.source() != null && !cell.source().isEmpty()) {
                // Only cell type "code" becomes pre; markdown, raw and placeholder cells (null
                // type) become p.
                xhtml.element("code".equals(cell.type()) ? "pre" : "p", cell.source());
            }
            // Attachment images come before output images and are never thumbnails; the attachment
            // key becomes the resource name.
            for (Map.Entry<String, Map<String, String>> attachment : cell.attachments().entrySet()) {
                String imageType = anyImageType(attachment.getValue());
                if (imageType != null) {
                    emitImage(attachment.getValue().get(imageType), imageType, false, inlineImages++,
                            attachment.getKey(), extractor, xhtml, metadata, context);
                }
            }
            List<Notebook.Output> outputs = cell.outputs();
            for (int j = 0; j < outputs.size(); j++) {
                Notebook.Output output = outputs.get(j);
                // Stream and error outputs carry text; otherwise the text/plain data is used. An
                // output with both text and an image emits both.
                String text = output.text() != null ? output.text() : output.data().get("text/plain");
                if (text != null && !text.isEmpty()) {
                    xhtml.element("pre", text);
                }
                // For the thumbnail output, this picks the same type choose did, because
                // IMAGE_PRIORITY is tried first here too.
                String imageType = anyImageType(output.data());
                if (imageType != null) {
                    boolean isThumbnail = thumbnail.isAt(i, j);
                    String imageData = output.data().get(imageType);
                    // With output images A, T (the thumbnail), B in that order, A gets 0, T gets 0
                    // under the THUMBNAIL prefix, and B gets 1.
                    int imageIndex = isThumbnail ? 0 : inlineImages++;
                    emitImage(imageData, imageType, isThumbnail, imageIndex, null, extractor, xhtml,
                            metadata, context);
                }
            }
        }
        xhtml.endDocument();
    }

    /**
     * Png before jpeg before svg, then gif/webp/bmp; {@code null} when the data carries no
     * image.
     */
    private static String anyImageType(Map<String, String> data) {
        for (String mimeType : NbsphinxThumbnail.IMAGE_PRIORITY) {
            if (data.get(mimeType) != null) {
                return mimeType;
            }
        }
        for (String mimeType : OTHER_IMAGES) {
            if (data.get(mimeType) != null) {
                return mimeType;
            }
        }
        return null;
    }

    /**
     * Whitespace is not part of the base64 encoding; the decoder rejects it, so it is
     * removed first.
     */
    private static String withoutWhitespace(String data) {
        StringBuilder sb = new StringBuilder(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void emitImage(String data, String mimeType, boolean thumbnail, int index, String name,
                                  EmbeddedDocumentExtractor extractor, XHTMLContentHandler xhtml,
                                  Metadata parentMetadata, ParseContext context) throws IOException, SAXException {
        byte[] bytes;
        // SVG is kept in the notebook as XML text, not base64, so its characters are encoded to
        // bytes directly.
        if ("image/svg+xml".equals(mimeType)) {
            bytes = data.getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                // Malformed base64 throws IllegalArgumentException from the decoder, which is
                // caught below.
                bytes = Base64.getDecoder().decode(withoutWhitespace(data));
            } catch (IllegalArgumentException e) {
                // No bytes were produced: record the decode failure on the parent and skip
                // this image only.
                EmbeddedDocumentUtil.recordEmbeddedStreamException(e, parentMetadata, context);
                return;
            }
        }
        Metadata imageMetadata = Metadata.newInstance(context);
        imageMetadata.set(HttpHeaders.CONTENT_TYPE, mimeType);
        // The length is the decoded byte count, not the length of the base64 text.
        imageMetadata.set(HttpHeaders.CONTENT_LENGTH, Integer.toString(bytes.length));
        imageMetadata.set(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE,
                thumbnail ? TikaCoreProperties.EmbeddedResourceType.THUMBNAIL.toString() :
                        TikaCoreProperties.EmbeddedResourceType.INLINE.toString());
        // Output images have no name, so a name is generated from the prefix, index and media
        // type.
        if (name != null && !name.isEmpty()) {
            imageMetadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, name);
        } else {
            EmbeddedDocumentUtil.setGeneratedResourceName(imageMetadata,
                    thumbnail ? EmbeddedDocumentUtil.EmbeddedResourcePrefix.THUMBNAIL :
                            EmbeddedDocumentUtil.EmbeddedResourcePrefix.IMAGE, index, mimeType);
        }
        // If the extractor declines, nothing at all is written for this image.
        if (!extractor.shouldParseEmbedded(imageMetadata, context)) {
            return;
        }
        try (TikaInputStream image = TikaInputStream.get(bytes)) {
            extractor.parseEmbedded(image, xhtml, imageMetadata, context, true);
        }
    }

    /**
     * Null or empty values leave the property unset, so an absent notebook field adds no empty
     * entry.
     */
    private static void set(Metadata metadata, Property property, String value) {
        if (value != null && !value.isEmpty()) {
            metadata.set(property, value);
        }
    }
}
