/*
 * Gathers, across calls, the relations, headers or footers and foot- or endnotes made in a target
 * document. One instance can be handed to many copyRelationShips calls, as the example does, so
 * the lists hold totals.
 */
package de.ixnovo.Office.word;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;

/**
 * Collects what {@link DocumentInclude#copyRelationShips} made anew in the target document.
 */
public class DocumentIncludeResult {

    private final List<POIXMLDocumentPart.RelationPart> relationParts = new ArrayList<>();
    private final List<XWPFHeaderFooter> headerFooters = new ArrayList<>();
    private final List<XWPFAbstractFootnoteEndnote> footnoteEndnotes = new ArrayList<>();

    public void addRelationPart(POIXMLDocumentPart.RelationPart relationPart) {
        relationParts.add(relationPart);
    }

    public void addHeaderFooter(XWPFHeaderFooter headerFooter) {
        headerFooters.add(headerFooter);
    }

    public void addFootnoteEndnote(XWPFAbstractFootnoteEndnote footnoteEndnote) {
        footnoteEndnotes.add(footnoteEndnote);
    }

    /**
     * Returns the live list, not a copy; changes made by the caller show up here.
     */
    public List<POIXMLDocumentPart.RelationPart> getRelationParts() {
        return relationParts;
    }

    public List<XWPFHeaderFooter> getHeaderFooters() {
        return headerFooters;
    }

    public List<XWPFAbstractFootnoteEndnote> getFootnoteEndnotes() {
        return footnoteEndnotes;
    }
}
