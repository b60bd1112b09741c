package org.apache.tika.parser.jupyter;

import java.util.List;
import java.util.Set;

/**
 * The nbsphinx thumbnail convention, applied to a notebook's cells and outputs.
 * <p>
 * A cell marked {@code {"metadata": {"nbsphinx-thumbnail": {"output-index": N}}}} (or
 * carrying the tag {@code nbsphinx-thumbnail}) names the output whose image is the page
 * thumbnail. Without a marker the last {@code display_data} or {@code execute_result}
 * output of a code cell that carries an image is chosen.
 * <p>
 * An image here is {@code image/png}, then {@code image/jpeg}, then {@code image/svg+xml}.
 */
final class NbsphinxThumbnail {

    /**
     * JupyterParser also tries these types first, before its other image types.
     */
    static final List<String> IMAGE_PRIORITY = List.of("image/png", "image/jpeg", "image/svg+xml");

    private static final Set<String> IMAGE_OUTPUT_TYPES = Set.of("display_data", "execute_result");

    /**
     * The chosen image.
     * <ul>
     *   <li>With {@code mimeType} set, {@code cell} and {@code output} point at the output
     *   whose image is the thumbnail.</li>
     *   <li>Without it, a marker was present but unusable: {@code problem} says why and
     *   nothing is the thumbnail.</li>
     *   <li>With neither, no output qualifies and nothing is the thumbnail.</li>
     * </ul>
     */
    record Choice(int cell, int output, String mimeType, String problem) {

        /**
         * A cell and output of -1 never match a real index, and isAt also requires found().
         */
        static final Choice NONE = new Choice(-1, -1, null, null);

        boolean found() {
            return mimeType != null;
        }

        boolean isAt(int cellIndex, int outputIndex) {
            return found() && cell == cellIndex && output == outputIndex;
        }
    }

    private NbsphinxThumbnail() {
    }

    /**
     * Any unusable marker ends the search at once, with no fallback to the automatic choice. After
     * a usable marker the loop keeps going only so that it can reject a second one.
     */
    static Choice choose(List<Notebook.Cell> cells) {
        Choice explicit = null;
        for (int i = 0; i < cells.size(); i++) {
            Notebook.Cell cell = cells.get(i);
            Notebook.Marker marker = cell.marker();
            if (marker == null) {
                continue;
            }
            if (marker.invalid()) {
                return broken(i, "invalid key(s), only output-index and tooltip are allowed");
            }
            if (!"code".equals(cell.type())) {
                return broken(i, "only allowed in code cells, not \"" + cell.type() + "\"");
            }
            if (explicit != null) {
                return broken(i, "only allowed once per notebook");
            }
            // A missing output-index means the last output. The empty check comes next, so that
            // case reports "no outputs" rather than "invalid output-index -1".
            int outputIndex = marker.outputIndex() == null ? cell.outputs().size() - 1 : marker.outputIndex();
            if (cell.outputs().isEmpty()) {
                return broken(i, "no outputs");
            }
            if (outputIndex < 0 || outputIndex >= cell.outputs().size()) {
                return broken(i, "invalid output-index " + outputIndex);
            }
            Notebook.Output output = cell.outputs().get(outputIndex);
            if (!IMAGE_OUTPUT_TYPES.contains(output.type())) {
                return broken(i, "unsupported output type \"" + output.type() + "\" in output " + outputIndex);
            }
            String mimeType = imageType(output);
            if (mimeType == null) {
                return broken(i, "no image in output " + outputIndex);
            }
            explicit = new Choice(i, outputIndex, mimeType, null);
        }
        if (explicit != null) {
            return explicit;
        }
        // The walk goes backwards, so the first hit is the last image output of the last code
        // cell.
        for (int i = cells.size() - 1; i >= 0; i--) {
            Notebook.Cell cell = cells.get(i);
            if (!"code".equals(cell.type())) {
                continue;
            }
            for (int j = cell.outputs().size() - 1; j >= 0; j--) {
                Notebook.Output output = cell.outputs().get(j);
                String mimeType = IMAGE_OUTPUT_TYPES.contains(output.type()) ? imageType(output) : null;
                if (mimeType != null) {
                    return new Choice(i, j, mimeType, null);
                }
            }
        }
        return Choice.NONE;
    }

    /**
     * The first type of {@link #IMAGE_PRIORITY} the output carries, or {@code null}.
     */
    static String imageType(Notebook.Output output) {
        for (String mimeType : IMAGE_PRIORITY) {
            if (output.data().get(mimeType) != null) {
                return mimeType;
            }
        }
        return null;
    }

    /**
     * The cell is the zero-based list index, e.g. "\"nbsphinx-thumbnail\" in cell 3: no outputs".
     */
    private static Choice broken(int cell, String reason) {
        return new Choice(-1, -1, null,
                "\"" + Notebook.THUMBNAIL_MARKER + "\" in cell " + cell + ": " + reason);
    }
}
