/*
 * Builds small spreadsheet packages in memory and checks the XHTML that OpenDocumentParser writes
 * for their tables. Repeated rows and cells are expanded, trailing empties dropped, and empties
 * before later content kept. An oversized repetition is written once with a warning, and a row
 * left open by malformed XML is still written. Input with no content.xml entry, or that is not a
 * zip, is rejected. The helpers nest: cell inside row inside table, and ods zips the result under
 * the given entry name.
 */
package org.apache.tika.parser.odf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.Parsed;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class OpenDocumentParserTest {

    /**
     * Expected output for one row made of cell("1", "A") followed by cell("3", "B"): one A cell,
     * then three B cells.
     */
    private static final String ROW_AB = "<tr><td><p>A</p></td>" + "<td><p>B</p></td>".repeat(3) + "</tr>";

    private static byte[] ods(String entry, String tables) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            // The closing tags come only from table(), so passing bare rows leaves the XML
            // unclosed, which the broken-XML test relies on.
            zip.write(("<office:document-content"
                    + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\">"
                    + "<office:body><office:spreadsheet>" + tables).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String table(String rows) {
        return "<table:table>" + rows
                + "</table:table></office:spreadsheet></office:body></office:document-content>";
    }

    private static String row(String repeat, String cells) {
        return "<table:table-row table:number-rows-repeated=\"" + repeat + "\">" + cells
                + "</table:table-row>";
    }

    private static String cell(String repeat, String text) {
        return "<table:table-cell table:number-columns-repeated=\"" + repeat + "\">"
                + (text.isEmpty() ? "" : "<text:p>" + text + "</text:p>") + "</table:table-cell>";
    }

    @Test
    void repeatedRowsAndCellsAreReplayedAndTrailingEmptiesDropped() throws Exception {
        // Two rows of A,B,B,B become two copies of ROW_AB. The following 1,000,000 rows of 1024
        // empty cells must add nothing, because "</table>" has to follow the second copy directly.
        Parsed parsed = Parsed.parse(new OpenDocumentParser(), ods("content.xml", table(
                row("2", cell("1", "A") + cell("3", "B")) + row("1000000", cell("1024", "")))));
        assertTrue(parsed.xhtml().contains("<table>" + ROW_AB + ROW_AB + "</table>"), parsed.xhtml());
    }

    @Test
    void emptiesBetweenContentAreWritten() throws Exception {
        // The two empty cells between A and C are kept as <td/><td/>. The two empty rows are each
        // written as <tr><td/></tr> because the D row follows them.
        Parsed parsed = Parsed.parse(new OpenDocumentParser(), ods("content.xml", table(
                row("1", cell("1", "A") + cell("2", "") + cell("1", "C")) + row("2", cell("3", ""))
                        + row("1", cell("1", "D")))));
        assertTrue(parsed.xhtml().contains("<table><tr><td><p>A</p></td><td/><td/><td><p>C</p></td></tr>"
                + "<tr><td/></tr><tr><td/></tr><tr><td><p>D</p></td></tr></table>"), parsed.xhtml());
    }

    @Test
    void overTheBudgetABlockIsWrittenOnceWithOneWarning() throws Exception {
        // 1000 repetitions of 20,000 characters would be 20,000,000 characters per row if every
        // repetition were written out.
        String large = "x".repeat(20_000);
        Parsed parsed = Parsed.parse(new OpenDocumentParser(), ods("content.xml", table(
                row("1", cell("1000", large)) + row("1", cell("1000", large)))));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: each block appears once.
        assertEquals(2, parsed.xhtml().split(large, -1).length - 1);
        assertEquals(1, parsed.get(TikaCoreProperties.TIKA_META_EXCEPTION_WARNING).size());
    }

    @Test
    void aRowCutOffByBrokenXmlIsStillWritten() throws Exception {
        // The Parsed instance lives outside the lambda so its XHTML can still be read after
        // parsing throws.
        Parsed parsed = new Parsed();
        assertThrows(SAXException.class, () -> parsed.run(new OpenDocumentParser(),
                ods("content.xml", "<table:table><table:table-row><table:table-cell><text:p>A</text:p>")));
        // The row, cell and paragraph are open when the input ends, so the expected output goes
        // straight from <p>A</p> to </body>.
        assertTrue(parsed.xhtml().contains("<tr><td><p>A</p></body>"), parsed.xhtml());
    }

    @Test
    void aPackageWithoutContentOrNotAZipIsRejected() throws Exception {
        // The package holds only styles.xml, so there is no content.xml to read.
        assertThrows(TikaException.class,
                () -> Parsed.parse(new OpenDocumentParser(), ods("styles.xml", "")));
        assertThrows(TikaException.class, () -> Parsed.parse(new OpenDocumentParser(),
                "not a zip".getBytes(StandardCharsets.UTF_8)));
    }
}
