/*
 * Checks DocumentInclude: how a section is named from its descriptor, parent and shared counter,
 * how body content is stored per part, and how copyRelationShips carries pictures, charts, headers
 * and footnotes into another document. The copy tests build a source with POI, round-trip it
 * through reopen, copy its body with copyBody and round-trip the target again before checking ids
 * and bytes.
 */
package de.ixnovo.Office.word;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

class DocumentIncludeTest {

    /**
     * Writes the document to bytes and parses them back, so assertions see what survives saving
     * rather than only the in-memory objects; used on both source and target.
     */
    static XWPFDocument reopen(XWPFDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        return new XWPFDocument(new ByteArrayInputStream(out.toByteArray()));
    }

    /** Does a caller's part: holds the source's body and copies it, as the example does. */
    private static List<IBodyElement> copyBody(XWPFDocument source, XWPFDocument target,
                                               DocumentIncludeResult dir, Map<Object, Throwable> errors) {
        // Counter 0 and one block section; all body elements go into its first and only part.
        DocumentInclude include = new DocumentInclude(null, "t", "BLOCKSTART: body", new int[]{0});
        source.getBodyElements().forEach(include::addXmlObject);
        List<IBodyElement> copies = new ArrayList<>();
        for (Map.Entry<XmlObject, String> e : include.getXmlObjects(0).entrySet()) {
            IBodyElement copy;
            if (e.getValue().equals("p")) {
                copy = target.createParagraph();
                ((XWPFParagraph) copy).getCTP().set(e.getKey());
            } else {
                copy = target.createTable();
                ((XWPFTable) copy).getCTTbl().set(e.getKey());
            }
            // Runs after set, so the copy already carries the source's relation ids for
            // copyRelationShips to map into the target; dir and errors collect across all
            // elements.
            include.copyRelationShips(dir, "", copy, e.getKey(), errors);
            copies.add(copy);
        }
        return copies;
    }

    @Test
    void namesNestedSectionsAndAdvancesSharedCounter() {
        // Worked example: the counter starts at 2; the IF section advances it to 3 and puts that
        // number into its name, invoice.3.
        int[] ifCounter = {2};
        DocumentInclude ifInclude = new DocumentInclude(null, "invoice", "IF:x", ifCounter);
        // The nested block ignores its own template name and appends its descriptor's name to the
        // parent's, giving invoice.3.items; the counter stays at 3.
        DocumentInclude block = new DocumentInclude(ifInclude, "ignored", "BLOCKSTART: items", ifCounter);

        assertEquals("invoice.3", ifInclude.getName());
        assertEquals(DocIncludeType.IF, ifInclude.getType());
        assertEquals(3, ifCounter[0]);
        assertEquals("invoice.3.items", block.getName());
        assertEquals(DocIncludeType.BLOCK, block.getType());
    }

    @Test
    void formatStaysOutOfNameAndBadDescriptorsThrow() {
        // A block with no parent gets no counter number, and the |0.00 format is left out, giving
        // invoice.items.
        assertEquals("invoice.items", new DocumentInclude(null, "invoice", "BLOCKSTART: items|0.00", new int[]{0}).getName());
        // An unknown keyword and an IF without a colon must each throw with exactly these
        // messages.
        assertEquals("Unbekannter DocIncludeType: ELSE",
                assertThrows(RuntimeException.class, () -> new DocumentInclude(null, "invoice", "ELSE:x", new int[]{0})).getMessage());
        assertEquals("Syntaxfehler: IF",
                assertThrows(RuntimeException.class, () -> new DocumentInclude(null, "invoice", "IF", new int[]{0})).getMessage());
    }

    @Test
    void storesCopiesInTheLastAddedPartInOrder() {
        XWPFDocument doc = new XWPFDocument();
        XWPFParagraph p = doc.createParagraph();
        p.createRun().setText("first");
        XWPFTable t = doc.createTable();

        DocumentInclude include = new DocumentInclude(null, "invoice", "IF:x", new int[]{0});
        include.addXmlObject(p);
        // Adding a part makes it the target of later addXmlObject calls, so t and the second p
        // land in part 1.
        include.addDocumentIncludePart("ELSE");
        include.addXmlObject(t);
        include.addXmlObject(p);
        // Changed after storing; the assertion below still reads first, which shows that
        // addXmlObject kept a copy of the XML rather than the live paragraph.
        p.getRuns().get(0).setText("changed", 0);

        assertEquals(2, include.getDocumentIncludeParts().size());
        assertEquals("ELSE", include.getDescriptor(1));
        // The same paragraph can be stored once in each part, because each part keeps its own map.
        assertEquals(List.of("p"), new ArrayList<>(include.getXmlObjects(0).values()));
        assertEquals(List.of("tbl", "p"), new ArrayList<>(include.getXmlObjects(1).values()));
        CTP stored = (CTP) include.getXmlObjects(0).keySet().iterator().next();
        assertEquals("first", stored.getRArray(0).getTArray(0).getStringValue());
    }

    @Test
    void copiesPictureWithItsBytesUnderNewId() throws Exception {
        // Only byte equality after the copy is checked, so the array need not be a complete image.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        XWPFDocument source = new XWPFDocument();
        // The footer gives the source a relation that the fresh target lacks, so the two documents
        // number their relations differently and the assertNotEquals below can show that the embed
        // id was rewritten.
        source.createFooter(HeaderFooterType.DEFAULT);
        source.createParagraph().createRun().addPicture(new ByteArrayInputStream(png), PictureType.PNG, "a.png", 10, 10);
        source = reopen(source);
        String sourceId = source.getParagraphs().get(0).getRuns().get(0).getEmbeddedPictures().get(0)
                .getCTPicture().getBlipFill().getBlip().getEmbed();

        DocumentIncludeResult dir = new DocumentIncludeResult();
        Map<Object, Throwable> errors = new HashMap<>();
        XWPFDocument target = new XWPFDocument();
        copyBody(source, target, dir, errors);
        target = reopen(target);

        assertTrue(errors.isEmpty());
        // Only the picture is referenced from the body, so one new relation is expected.
        assertEquals(1, dir.getRelationParts().size());
        String targetId = target.getParagraphs().get(0).getRuns().get(0).getEmbeddedPictures().get(0)
                .getCTPicture().getBlipFill().getBlip().getEmbed();
        assertNotEquals(sourceId, targetId);
        // The rewritten embed id must be the id of the relation recorded in the result, and it
        // must resolve to picture data with the same bytes.
        assertEquals(dir.getRelationParts().get(0).getRelationship().getId(), targetId);
        assertArrayEquals(png, ((XWPFPictureData) target.getRelationById(targetId)).getData());
    }

    @Test
    void copiesChartHeaderReferenceAndFootnote() throws Exception {
        XWPFDocument source = new XWPFDocument();
        // createChart also appends a paragraph holding the chart, which becomes the first of the
        // three body paragraphs.
        XWPFChart chart = source.createChart(100000, 100000);
        XDDFChartData data = chart.createData(ChartTypes.PIE, null, null);
        data.addSeries(XDDFDataSourcesFactory.fromArray(new String[]{"A"}, chart.formatRange(new CellRangeAddress(1, 1, 0, 0)), 0),
                XDDFDataSourcesFactory.fromArray(new Double[]{7.0}, chart.formatRange(new CellRangeAddress(1, 1, 1, 1)), 1));
        chart.plot(data);
        XWPFHeader header = source.createHeader(HeaderFooterType.DEFAULT);
        header.createParagraph().createRun().setText("Header text");
        // The header is referenced only from this paragraph's section properties, so copying the
        // paragraph must bring the header along.
        CTHdrFtrRef ref = source.createParagraph().getCTP().addNewPPr().addNewSectPr().addNewHeaderReference();
        ref.setId(source.getRelationId(header));
        XWPFFootnote note = source.createFootnote();
        note.createParagraph().createRun().setText("Note text");
        source.createParagraph().createRun().getCTR().addNewFootnoteReference().setId(note.getId());
        source = reopen(source);

        DocumentIncludeResult dir = new DocumentIncludeResult();
        Map<Object, Throwable> errors = new HashMap<>();
        XWPFDocument target = new XWPFDocument();
        // The target already has a footer and a footnote, so the copied header's relation and the
        // copied note's id must be new ones rather than the source's.
        target.createFooter(HeaderFooterType.DEFAULT);
        target.createFootnote();
        copyBody(source, target, dir, errors);
        target = reopen(target);

        assertTrue(errors.isEmpty());
        // Worked counts: two new relations, one copied header, one copied footnote, and three
        // paragraphs holding the chart, the header reference and the footnote reference.
        assertEquals(2, dir.getRelationParts().size());
        assertEquals(1, dir.getHeaderFooters().size());
        assertEquals(1, dir.getFootnoteEndnotes().size());
        assertEquals(3, target.getParagraphs().size());
        // No cx="0" may appear, so the copied drawing keeps a non-zero width.
        assertFalse(target.getDocument().xmlText().contains("cx=\"0\""));

        assertEquals(1, target.getCharts().size());
        // The chart's embedded workbook comes along with its data: row 1, column 1 holds the
        // series value 7.0.
        assertEquals(7.0, target.getCharts().get(0).getWorkbook().getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());

        String headerId = target.getParagraphs().get(1).getCTP().getPPr().getSectPr().getHeaderReferenceArray(0).getId();
        assertEquals("Header text", ((XWPFHeader) target.getRelationById(headerId)).getText().trim());

        String noteId = target.getParagraphs().get(2).getRuns().get(0).getCTR().getFootnoteReferenceArray(0).getId().toString();
        // The target's own footnote already takes an id, so the copy must be renumbered, yet its
        // reference must still lead to the note's text.
        assertNotEquals(note.getId().toString(), noteId);
        assertTrue(target.getFootnoteByID(Integer.parseInt(noteId)).getParagraphs().get(0).getText().contains("Note text"));
    }

    @Test
    void relatesPicturesAndChartOfEveryNoteParagraphFromTheNotesPart() throws Exception {
        XWPFDocument source = new XWPFDocument();
        XWPFFootnote note = source.createFootnote();
        // Two note paragraphs with pictures; the last byte differs per loop so each picture has
        // its own data.
        for (byte i = 0; i < 2; i++) {
            byte[] png = {(byte) 0x89, 'P', 'N', 'G', i};
            XWPFPictureData pd = (XWPFPictureData) source.getRelationById(source.addPictureData(png, PictureType.PNG));
            // The relation sits on the footnotes part, not on the main document, so the copy has
            // to resolve the embed id from there.
            String id = note.getPart().addRelation(null, XWPFRelation.IMAGES, pd).getRelationship().getId();
            note.createParagraph().createRun().addPicture(new ByteArrayInputStream(png), PictureType.PNG, "a.png", 10, 10)
                    .getCTPicture().getBlipFill().getBlip().setEmbed(id);
        }
        XWPFChart chart = source.createChart(100000, 100000);
        XWPFParagraph chartParagraph = source.getLastParagraph();
        // The chart is related from the footnotes part too. Its paragraph XML moves into the note
        // with the r:id swapped to that relation, and the body's chart paragraph is removed below,
        // so the chart is reached only through the footnote.
        String chartId = note.getPart().addRelation(null, XWPFRelation.CHART, chart).getRelationship().getId();
        note.createParagraph().getCTP().set(XmlObject.Factory.parse(chartParagraph.getCTP().xmlText()
                .replace("r:id=\"" + source.getRelationId(chart) + "\"", "r:id=\"" + chartId + "\"")));
        source.removeBodyElement(source.getPosOfParagraph(chartParagraph));
        source.createParagraph().createRun().getCTR().addNewFootnoteReference().setId(note.getId());
        source = reopen(source);

        DocumentIncludeResult dir = new DocumentIncludeResult();
        Map<Object, Throwable> errors = new HashMap<>();
        XWPFDocument target = new XWPFDocument();
        copyBody(source, target, dir, errors);
        target = reopen(target);

        assertTrue(errors.isEmpty());
        // Relations are expected in copying order: the two pictures, then the chart at index 2.
        assertTrue(dir.getRelationParts().get(2).getDocumentPart() instanceof XWPFChart);
        XWPFFootnote copy = target.getFootnotes().get(0);
        for (byte i = 0; i < 2; i++) {
            List<XWPFRun> runs = copy.getParagraphs().get(i).getRuns();
            // A missing picture compares as null, so a failure shows up in the assertion rather
            // than as a NullPointerException.
            XWPFPictureData pd = runs.get(runs.size() - 1).getEmbeddedPictures().get(0).getPictureData();
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', i}, pd == null ? null : pd.getData());
        }
        // Extracts the r:id of the c:chart element; (?s) lets .* run across line breaks.
        String copiedChartId = copy.getParagraphs().get(2).getCTP().xmlText().replaceAll("(?s).*c:chart r:id=\"(\\w+)\".*", "$1");
        // The copied id must resolve on the copied note's part, not on the main document.
        assertTrue(copy.getPart().getRelationById(copiedChartId) instanceof XWPFChart);
    }
}
