/*
 * Checks that DocumentReader.processDocument lists tag descriptors from every place in a document.
 * Headers come first, then the body, then footers, and tags split over runs or held in nested
 * tables are found. Content controls are reported to the log instead of listed. Each document is
 * reopened first, so the reader works on parsed XML.
 */
package de.ixnovo.Office.word;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.junit.jupiter.api.Test;

class DocumentReaderTest {

    @Test
    void listsTagsOfHeadersThenBodyThenFooters() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        // The footer is created first and the header last, yet the expected list starts with the
        // header, so creation order does not decide the result.
        doc.createFooter(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("${foot}");
        // Duplicates stay, and the format remains part of the descriptor, as in amount|0.00.
        doc.createParagraph().createRun().setText("${body} ${amount|0.00} ${body}");
        doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("${head}");

        assertEquals(List.of("head", "body", "amount|0.00", "body", "foot"),
                new DocumentReader().processDocument(DocumentIncludeTest.reopen(doc)));
    }

    @Test
    void findsTagsSplitOverRunsAndInNestedTables() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        XWPFParagraph p = doc.createParagraph();
        // The tag is split over two runs; only the joined text contains the whole customer tag.
        p.createRun().setText("Dear ${cus");
        p.createRun().setText("tomer},");
        XWPFTableCell cell = doc.createTable().getRow(0).getCell(0);
        // A table inside a cell, built directly in XML, so the reader must go down into nested
        // tables.
        cell.getCTTc().addNewTbl().addNewTr().addNewTc().addNewP().addNewR().addNewT().setStringValue("${inner}");

        assertEquals(List.of("customer", "inner"), new DocumentReader().processDocument(DocumentIncludeTest.reopen(doc)));
    }

    @Test
    void contentControlIsLoggedAsSevereAndAddsNoTag() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        // The tag sits inside a content control in the body.
        doc.getDocument().getBody().addNewSdt().addNewSdtContent().addNewP().addNewR().addNewT().setStringValue("${hidden}");
        doc.createParagraph().createRun().setText("${shown}");

        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                records.add(r);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // B2Protocol logs under its class name, so a handler on this logger catches its records;
        // removing it in finally keeps it out of other tests.
        Logger logger = Logger.getLogger("de.ixnovo.Basics.B2Protocol");
        logger.addHandler(handler);
        try {
            assertEquals(List.of("shown"), new DocumentReader().processDocument(DocumentIncludeTest.reopen(doc)));
        } finally {
            logger.removeHandler(handler);
        }
        // Exactly one SEVERE record is expected, with the message CONTENTCONTROL.
        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertEquals("CONTENTCONTROL", records.get(0).getMessage());
    }
}
