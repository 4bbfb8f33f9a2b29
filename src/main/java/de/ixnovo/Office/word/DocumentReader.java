/*
 * Gathers tag strings from a Word document by walking all headers, then the main body, then all
 * footers, so the result keeps that order. Each paragraph's tags come from RunCollector. Tables
 * are walked row by row and cell by cell, and each cell's elements go back through
 * processBodyElement, so nested tables are covered at any depth. Any other element kind yields no
 * tags and is reported through B2Protocol's severe call with its element type.
 */
package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Protocol;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Document Reader reads all tag strings from a document
 */
public class DocumentReader {

    /**
     * Returns all tag names from a given {@link XWPFDocument}.
     * @param d the desired document
     * @return all tags as a list of strings
     */
    public List<String> processDocument(final XWPFDocument d) {

        List<String> result = new ArrayList<>();

        for (XWPFHeader h : d.getHeaderList()) {
            for (IBodyElement be : h.getBodyElements()) {
                result.addAll(processBodyElement(be));
            }
        }

        for (IBodyElement be : d.getBodyElements()) {
            result.addAll(processBodyElement(be));
        }

        for (XWPFFooter f : d.getFooterList()) {
            for (IBodyElement be : f.getBodyElements()) {
                result.addAll(processBodyElement(be));
            }
        }

        return result;
    }

    /**
     * Returns a new list for each element, and the callers append it to their own results.
     */
    private List<String> processBodyElement(final IBodyElement bodyElement) {
        List<String> result = new ArrayList<>();

        if (bodyElement instanceof XWPFParagraph) {
            result.addAll(processParagraph((XWPFParagraph) bodyElement));
        } else if (bodyElement instanceof XWPFTable) {
            result.addAll(processTable((XWPFTable) bodyElement));
        } else {
            // Reached for element kinds other than paragraph and table, such as content controls;
            // it adds nothing to the result.
            B2Protocol.getInstance().severe("" + bodyElement.getElementType());
        }

        return result;
    }

    private List<String> processParagraph(final XWPFParagraph p) {
        // RunCollector is given the paragraph with its other two arguments null, and only its tag
        // list is used.
        return new RunCollector(p, null, null).getTagList();
    }

    private List<String> processTable(final XWPFTable t) {
        List<String> result = new ArrayList<>();

        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                for (IBodyElement be : cell.getBodyElements()) {
                    result.addAll(processBodyElement(be));
                }
            }
        }
        return result;
    }

}
