/*
 * Tests the ICEpdf Adapter by driving it through the open, convert and close sequence the host
 * uses, against a bundled sample PDF with two pages. The run helper calls closeConversion in a
 * finally block, so close is also exercised after a failed open. The html helpers convert into a
 * new temporary file and read it back as UTF-8. Text output is checked through the Conversion's
 * result and extracted properties instead of a file. A copy of the sample with its Info dictionary
 * blanked out covers the cases where metadata is absent.
 */
package ag.smaser.trip.filefilter.icepdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ag.smaser.trip.filefilter.AdapterOutputType;
import ag.smaser.trip.filefilter.Conversion;
import ag.smaser.trip.filefilter.ConvertAbility;
import ag.smaser.trip.filefilter.FileFilterException;
import ag.smaser.trip.filefilter.FilterReturnCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdapterTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every output file
     * starts empty and none is kept.
     */
    @Rule
    public TemporaryFolder tmp=new TemporaryFolder();

    /**
     * JUnit 4 builds a new test instance for each test method, so a hit word added in one test
     * never reaches another.
     */
    private final Adapter adapter=new Adapter();

    /** Drives one conversion as the host does: open, convert, and always close. */
    private Conversion run(InputStream in, String name, AdapterOutputType type, File out) throws FileFilterException {
        Conversion conv=new Conversion(in, name, type);
        try {
            adapter.openConversion(conv);
            adapter.convert(conv, out.getPath());
        } finally {
            adapter.closeConversion(conv);
        }
        return conv;
    }

    private String html(String name) throws Exception {
        return html(getClass().getResourceAsStream("/sample.pdf"), name);
    }

    private String html(InputStream in, String name) throws Exception {
        File out=tmp.newFile();
        run(in, name, AdapterOutputType.Html, out);
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** The sample with its optional Info dictionary blanked out, keeping every byte offset. */
    private InputStream sampleWithoutInfo() throws Exception {
        // ISO-8859-1 maps each byte to exactly one char and back, so the binary parts of the PDF
        // survive the round trip through a String unchanged.
        String pdf=new String(Files.readAllBytes(new File(getClass().getResource("/sample.pdf").toURI()).toPath()), StandardCharsets.ISO_8859_1);
        // The eleven-character reference is replaced by eleven spaces, so every later byte keeps
        // its offset and the cross-reference table still matches, while the document no longer
        // points to an Info dictionary.
        return new ByteArrayInputStream(pdf.replace("/Info 8 0 R", "           ").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void checkConversionAcceptsOnlyPdfToHtml() throws Exception {
        // HTML is accepted for a path with an upper-case extension and trailing quote characters.
        // Text output is refused, and so is a name where .pdf is followed by another extension.
        assertEquals(ConvertAbility.Yes, adapter.checkConversion(AdapterOutputType.Html, "C:\\Docs\\Report.PDF'\"'"));
        assertEquals(ConvertAbility.No, adapter.checkConversion(AdapterOutputType.Text, "C:\\Docs\\Report.PDF'\"'"));
        assertEquals(ConvertAbility.No, adapter.checkConversion(AdapterOutputType.Html, "report.pdf.txt"));
    }

    @Test
    public void htmlHasEscapedTitleAndOneSvgPerPage() throws Exception {
        String html=html("dir/R&D <1>.pdf");
        assertTrue(html.contains("<title>dir/R&amp;D &lt;1&gt;.pdf</title>"));
        // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one
        // counts every match, even one at the very end: two pages give three pieces and a count of
        // 2.
        assertEquals(2, html.split("<svg", -1).length-1);
        assertFalse(html.contains("FAILED TO RENDER"));
    }

    @Test
    public void hitWordIsHighlightedInRed() throws Exception {
        // With no hit words yet, no red highlighting may appear at all.
        assertFalse(html("sample.pdf").contains("stroke:red"));
        adapter.addHitWord("ALPHA");
        String html=html("sample.pdf");
        // The sample holds "alpha" in lower case, so this relies on case-insensitive matching, and
        // exactly one red-stroked mark is expected.
        assertEquals(1, html.split("stroke:red", -1).length-1);
    }

    @Test
    public void textHoldsBothPagesAndInfoEntries() throws Exception {
        // Text is checked through the Conversion's result and extracted properties, not through
        // the output file.
        Conversion conv=run(getClass().getResourceAsStream("/sample.pdf"), "sample.pdf", AdapterOutputType.Text, tmp.newFile());
        assertTrue(conv.getResult().contains("Hello alpha"));
        assertTrue(conv.getResult().contains("Goodbye omega"));
        assertEquals("Sample Title", conv.getExtractedProperties().get("Title"));
        assertEquals("Jane Doe", conv.getExtractedProperties().get("Author"));
        // Without the Info dictionary, the page text must still come through, and no properties
        // are extracted at all.
        conv=run(sampleWithoutInfo(), "sample.pdf", AdapterOutputType.Text, tmp.newFile());
        assertTrue(conv.getResult().contains("Goodbye omega"));
        assertTrue(conv.getExtractedProperties().isEmpty());
    }

    @Test
    public void emptyFileNameFallsBackToInfoTitle() throws Exception {
        // An empty name is not used as the title. The Info Title takes its place, and without Info
        // the fixed fallback "converted" is used.
        assertTrue(html("").contains("<title>Sample Title</title>"));
        assertTrue(html(sampleWithoutInfo(), "").contains("<title>converted</title>"));
    }

    @Test
    public void errorsCarryTheirReturnCodes() throws Exception {
        InputStream notPdf=new ByteArrayInputStream("not a pdf".getBytes(StandardCharsets.US_ASCII));
        try {
            // run still calls closeConversion in its finally block, so this also checks that
            // closing after a failed open does not replace the CouldNotOpen error with another
            // one.
            run(notPdf, "x.pdf", AdapterOutputType.Html, tmp.newFile());
            fail();
        } catch(FileFilterException e) {
            assertEquals(FilterReturnCode.CouldNotOpen, e.getReturnCode());
        }
        try {
            // convert is called without openConversion and with no input stream. It must report
            // ConversionError rather than let a runtime exception escape.
            adapter.convert(new Conversion(null, "x.pdf", AdapterOutputType.Text), tmp.newFile().getPath());
            fail();
        } catch(FileFilterException e) {
            assertEquals(FilterReturnCode.ConversionError, e.getReturnCode());
        }
        // Closing a null conversion must return without throwing; otherwise the test fails.
        adapter.closeConversion(null);
    }
}
