/*
 * Collects copies of paragraph and table XML from a source Word document into one or more parts,
 * each opened by a descriptor tag, and names the collection after its parent or template plus that
 * tag. The first addXmlObject call indexes the source document's relationship parts and its
 * footnotes and endnotes, and copyRelationShips needs those maps to resolve ids found in the
 * stored XML. Once a stored copy has been inserted into a target element, copyRelationShips pairs
 * picture, chart, header/footer and note references in source and target by order. It creates
 * matching parts in the target document and rewrites the ids in the target. New parts go to the
 * caller's result object and failures go to the caller's error map.
 */
package de.ixnovo.Office.word;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFactory;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;

public class DocumentInclude {

    /**
     * Null for a top-level include, in which case the name starts with the template name instead
     * of the parent's name.
     */
    private final DocumentInclude parent;
    private final DocIncludeType type;
    private final String name;
    /**
     * Never empty after construction, because the constructor always opens the first part.
     */
    private final List<DocumentIncludePart> documentIncludeParts;

    /**
     * Maps relationship id to part in the source document and is filled once by initRelationParts.
     * Ids from footnote and endnote parts get "footnoteReference" or "endnoteReference" prepended,
     * e.g. "footnoteReferencerId3", so they cannot collide with body ids such as "rId3".
     */
    private Map<String, POIXMLDocumentPart> documentRelationParts = null;
    /**
     * Holds the source notes keyed by reference element name plus note id, e.g.
     * "endnoteReference2", which is the same form copyRelationShips builds from ref and the w:id
     * attribute.
     */
    private Map<String, XWPFAbstractFootnoteEndnote> ftnEdnMap = null;
    /**
     * Index of the part that addXmlObject appends to; it is always the newest part, because
     * addDocumentIncludePart moves it there.
     */
    private int activeDipIdx = -1;

    /**
     * Parses the tag name of descriptor, which must look like "IF:..." or "BLOCKSTART:<name>", and
     * opens the first part with it. ifCounter is a one-element array owned by the caller, so
     * successive IF includes keep counting upward. With ifCounter[0] at 2 and a parent named "T",
     * an IF tag gives "T.3" and leaves the counter at 3, while "BLOCKSTART: items" gives
     * "T.items". Any other prefix, or a tag without a colon, throws RuntimeException.
     */
    public DocumentInclude(
            DocumentInclude parent,
            String templateName,
            String descriptor,
            int[] ifCounter) {
        this.parent = parent;

        StringBuilder result = new StringBuilder(255);
        if (parent != null)
            result.append(parent.getName());
        else
            result.append(templateName);

        // den dip-Namen auffieseln
        final String tagName = TagMetaData.extractTagNameAndFormat(descriptor)[0];
        // The limit of 2 keeps any further colons in the second piece, so "BLOCKSTART:a:b" names
        // the block "a:b".
        String[] s = tagName.split(":", 2);

        if (s.length == 2) {
            if (s[0].equals("IF")) {
                type = DocIncludeType.IF;
                result.append(".").append(++ifCounter[0]);
            } else if (s[0].equals("BLOCKSTART")) {
                type = DocIncludeType.BLOCK;
                result.append(".").append(s[1].trim());
            } else
                throw new RuntimeException("Unbekannter DocIncludeType: " + s[0]);
        } else {
            throw new RuntimeException("Syntaxfehler: " + descriptor);
        }

        this.name = result.toString();

        documentIncludeParts = new ArrayList<>();

        addDocumentIncludePart(descriptor);
    }

    public String getName() {
        return name;
    }

    public DocIncludeType getType() {
        return type;
    }

    public DocumentInclude getParent() {
        return parent;
    }

    /**
     * A dipIdx outside the range of parts throws IndexOutOfBoundsException from the list.
     */
    public String getDescriptor(int dipIdx) {
        return documentIncludeParts.get(dipIdx).getDescriptor();
    }

    /**
     * Returns the stored XML of part dipIdx mapped to its kind, which is "p" or "tbl" as passed in
     * by addXmlObject.
     */
    public Map<XmlObject, String> getXmlObjects(int dipIdx) {
        return documentIncludeParts.get(dipIdx).getXmlObjects();
    }

    /**
     * Starts a new part; every later addXmlObject call goes to it until the next part is added.
     */
    public void addDocumentIncludePart(String descriptor) {
        documentIncludeParts.add(new DocumentIncludePart(descriptor));
        activeDipIdx = documentIncludeParts.size() - 1;
    }

    /**
     * Stores a deep copy of a paragraph or table, so later edits to the source element do not
     * reach the stored XML. Other element kinds add nothing, but the first call still indexes the
     * relations of the element's document.
     */
    public void addXmlObject(IBodyElement be) {
        initRelationParts(be);
        if (be instanceof XWPFParagraph)
            documentIncludeParts.get(activeDipIdx).addXmlObject("p", ((XWPFParagraph) be).getCTP().copy());
        else if (be instanceof XWPFTable)
            documentIncludeParts.get(activeDipIdx).addXmlObject("tbl", ((XWPFTable) be).getCTTbl().copy());
    }


    public List<DocumentIncludePart> getDocumentIncludeParts() {
        return documentIncludeParts;
    }

    /**
     * Fills both maps only on the first call, from the document of that element; later calls reuse
     * them even for elements of another document. The note block writes into
     * documentRelationParts, so the body block must run first.
     */
    private void initRelationParts(IBodyElement be) {

        if (documentRelationParts == null) {
            XWPFDocument doc = be.getBody().getXWPFDocument();

            documentRelationParts = new TreeMap<>();
            for (POIXMLDocumentPart.RelationPart rp : doc.getRelationParts()) {
                documentRelationParts.put(rp.getRelationship().getId(), rp.getDocumentPart());
            }
        }

        if (ftnEdnMap == null) {
            final XWPFDocument doc = be.getBody().getXWPFDocument();
            ftnEdnMap = new TreeMap<>();
            doc.getFootnotes().forEach((fn) -> {
                ftnEdnMap.put("footnoteReference" + fn.getId(), fn);
                for (POIXMLDocumentPart.RelationPart rp : fn.getPart().getRelationParts()) {
                    documentRelationParts.put("footnoteReference" + rp.getRelationship().getId(), rp.getDocumentPart());
                }
            });
            doc.getEndnotes().forEach((en) -> {
                ftnEdnMap.put("endnoteReference" + en.getId(), en);
                for (POIXMLDocumentPart.RelationPart rp : en.getPart().getRelationParts()) {
                    documentRelationParts.put("endnoteReference" + rp.getRelationship().getId(), rp.getDocumentPart());
                }
            });
        }
    }

    /**
     * Repairs the relationships of target, an element that already holds a copy of xmlObject.
     * prefix is put before each source id when looking it up, which selects the key family in
     * documentRelationParts; the recursive call for note paragraphs passes the note's reference
     * name. A failure on one item is put into errors and processing goes on with the next item.
     */
    public void copyRelationShips(
            final DocumentIncludeResult dir,
            final String prefix,
            final IBodyElement target,
            final XmlObject xmlObject,
            final Map<Object, Throwable> errors
    ) {

        // This string test is a cheap filter before the XPath search, and it only matches when the
        // serialized XML uses the prefixes a and r.
        if (xmlObject.toString().contains("<a:blip r:embed=")) {
            XmlCursor targetCursor = null;
            if (target instanceof XWPFParagraph)
                targetCursor = ((XWPFParagraph) target).getCTP().newCursor();
            else if (target instanceof XWPFTable)
                targetCursor = ((XWPFTable) target).getCTTbl().newCursor();
            XmlCursor sourceCursor = xmlObject.newCursor();
            try {
                sourceCursor.selectPath("declare namespace a='http://schemas.openxmlformats.org/drawingml/2006/main';"
                        + "$this//a:blip");
                targetCursor.selectPath("declare namespace a='http://schemas.openxmlformats.org/drawingml/2006/main';"
                        + "$this//a:blip");
                // The n-th blip of the source is paired with the n-th blip of the target, and the
                // loop ends when either side runs out. A pair whose ids already differ is skipped.
                while (sourceCursor.toNextSelection() && targetCursor.toNextSelection()) {
                    String sourceEmbedId = sourceCursor.getAttributeText(DocumentProcessor.QN_RELATIONSHIPS_EMBED);
                    String targetEmbedId = targetCursor.getAttributeText(DocumentProcessor.QN_RELATIONSHIPS_EMBED);
                    if (sourceEmbedId.equals(targetEmbedId)) {
                        POIXMLDocumentPart sourceDp = documentRelationParts.get(prefix + sourceEmbedId);
                        if (sourceDp instanceof XWPFPictureData) {
                            XWPFPictureData sourcePd = (XWPFPictureData) sourceDp;
                            try {
                                XWPFDocument targetDoc = target.getBody().getXWPFDocument();
                                // Adds a picture part of the source's type to the target
                                // document's relations; the source bytes are streamed into its
                                // package part further down.
                                String rId = targetDoc.addPictureData(new byte[0], sourcePd.getPictureType());
                                targetCursor.setAttributeText(DocumentProcessor.QN_RELATIONSHIPS_EMBED, rId);

                                POIXMLDocumentPart.RelationPart targetRp = targetDoc.getRelationPartById(rId);
                                // A target inside a note or header resolves the id through its own
                                // part, so the picture is related from there as well.
                                if (target.getBody().getPart() != targetDoc) {
                                    targetRp = target.getBody().getPart().addRelation(null, XWPFRelation.IMAGES, targetRp.getDocumentPart());
                                    targetCursor.setAttributeText(DocumentProcessor.QN_RELATIONSHIPS_EMBED, targetRp.getRelationship().getId());
                                }
                                POIXMLDocumentPart targetDp = targetRp.getDocumentPart();
                                if (targetDp instanceof XWPFPictureData) {
                                    XWPFPictureData targetPd = (XWPFPictureData) targetDp;
                                    try (OutputStream os = targetPd.getPackagePart().getOutputStream();
                                         InputStream is = sourcePd.getPackagePart().getInputStream()) {
                                        byte[] buf = new byte[8192];
                                        // Copies the bytes in 8 KB blocks until read returns -1.
                                        for (int length = 0; (length = is.read(buf)) > 0; ) {
                                            os.write(buf, 0, length);
                                        }
                                    } catch (IOException e) {
                                        // An IOException here is only printed and does not go into
                                        // errors, so the relation part is still handed to dir
                                        // below.
                                        e.printStackTrace();
                                    }
                                }
                                // dir receives every relation part created for a picture.
                                dir.addRelationPart(targetRp);
                            } catch (Exception e) {
                                // Errors here are keyed by the source picture's file name.
                                errors.put(sourcePd.getFileName(), e);
                            }
                        }
                    }
                }

            } finally {
                sourceCursor.close();
                targetCursor.close();
            }
        }

        // Charts, headers/footers and note references are only handled when the target is a
        // paragraph.
        if (target instanceof XWPFParagraph) {

            if (xmlObject.toString().contains("<c:chart")) {
                XmlCursor sourceCursor = xmlObject.newCursor();
                XmlCursor targetCursor = ((XWPFParagraph) target).getCTP().newCursor();
                try {
                    sourceCursor.selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';"
                            + "$this//c:chart");
                    targetCursor.selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';"
                            + "$this//c:chart");
                    // Charts are paired by order like pictures, and only pairs that still share
                    // the same r:id are handled.
                    while (sourceCursor.toNextSelection() && targetCursor.toNextSelection()) {
                        String sourceRId = sourceCursor.getAttributeText(DocumentProcessor.QN_RELATIONSHIPS_ID);
                        String targetRId = targetCursor.getAttributeText(DocumentProcessor.QN_RELATIONSHIPS_ID);
                        if (sourceRId.equals(targetRId)) {
                            XWPFDocument doc = target.getBody().getXWPFDocument();
                            POIXMLDocumentPart sourceDp = documentRelationParts.get(prefix + sourceRId);
                            if (sourceDp instanceof XWPFChart) {
                                XWPFChart sourceChart = (XWPFChart) sourceDp;
                                // new chart object
                                try {
                                    // The new chart comes with a drawing of size 0x0 in the
                                    // document, which the extent scan further down removes.
                                    XWPFChart dummyChart = doc.createChart(0, 0);
                                    String rId = doc.getRelationId(dummyChart);
                                    // As with pictures, the chart is related from the target's own part.
                                    if (target.getBody().getPart() != doc)
                                        rId = target.getBody().getPart().addRelation(null, XWPFRelation.CHART, dummyChart).getRelationship().getId();
                                    targetCursor.setAttributeText(DocumentProcessor.QN_RELATIONSHIPS_ID, rId);
                                    // copy xml
                                    XmlCursor targetContentCursor = dummyChart.getCTChartSpace().newCursor();
                                    XmlCursor sourceContentCursor = sourceChart.getCTChartSpace().newCursor();
                                    // Workbook des Quell-Diagramms übernehmen
                                    XSSFWorkbook wb = sourceChart.getWorkbook();
                                    // The source chart's workbook is saved as the new chart's
                                    // embedded data.
                                    dummyChart.saveWorkbook(wb);

                                    try {
                                        // Steps into the new chart space and removes the first
                                        // item there, then copies the whole source chart space
                                        // content into that position.
                                        targetContentCursor.toNextToken();
                                        targetContentCursor.removeXml();
                                        sourceContentCursor.copyXmlContents(targetContentCursor);

                                        final XmlCursor externalDataCursor = dummyChart.getCTChartSpace().newCursor();
                                        try {
                                            // den externen Verweis löschen
                                            externalDataCursor.selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';"
                                                    + "$this//c:externalData");
                                            // Every c:externalData element in the new chart is
                                            // removed, including any copied from the source.
                                            while (externalDataCursor.toNextSelection()) {
                                                externalDataCursor.removeXml();
                                            }
                                        } finally {
                                            externalDataCursor.close();
                                        }
                                    } finally {
                                        targetContentCursor.close();
                                        sourceContentCursor.close();
                                    }

                                    // rId was created on the target's own part, which is either
                                    // the document or the note or header holding the target, so
                                    // the lookup runs on that same part.
                                    POIXMLDocumentPart.RelationPart rp = target.getBody().getPart().getRelationPartById(rId);
                                    dir.addRelationPart(rp);

                                    // ...und Zeichnungen mit Ausdehnung 0x0 (vom Dummy-Chart angelegt) entfernen
                                    XmlCursor delCursor = doc.getDocument().newCursor();
                                    try {
                                        delCursor.selectPath("declare namespace wp='http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing';"
                                                + "$this//wp:extent");
                                        while (delCursor.toNextSelection()) {
                                            String cx = delCursor.getAttributeText(DocumentProcessor.QN_CX);
                                            String cy = delCursor.getAttributeText(DocumentProcessor.QN_CY);
                                            // Only extents whose cx and cy are both "0" match. In
                                            // an inline drawing, four steps up from wp:extent pass
                                            // wp:inline, w:drawing and w:r and reach w:p, so the
                                            // whole paragraph holding the drawing is removed. If
                                            // any step fails, nothing is removed. Any other 0x0
                                            // drawing in the main document matches as well.
                                            if (cx.equals("0") && cy.equals("0")) {
                                                if (delCursor.toParent()) {
                                                    if (delCursor.toParent()) {
                                                        if (delCursor.toParent()) {
                                                            if (delCursor.toParent()) {
                                                                delCursor.removeXml();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        delCursor.close();
                                    }


                                } catch (Exception e) {
                                    // Errors here are keyed by "CHART" plus the source id, e.g.
                                    // "CHARTrId7".
                                    errors.put("CHART" + sourceRId, e);
                                }
                            }
                        }
                    }
                } finally {
                    sourceCursor.close();
                    targetCursor.close();
                }
            }

            // Header and footer references inside the paragraph get fresh parts in the target
            // document, paired by order and kept only while the ids still match.
            for (String ref : new String[]{"headerReference", "footerReference"}) {
                if (xmlObject.toString().contains("<w:" + ref)) {
                    XmlCursor sourceCursor = xmlObject.newCursor();
                    XmlCursor targetCursor = ((XWPFParagraph) target).getCTP().newCursor();
                    try {
                        XWPFDocument doc = target.getBody().getXWPFDocument();

                        sourceCursor.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';"
                                + "$this//w:" + ref);
                        targetCursor.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';"
                                + "$this//w:" + ref);
                        while (sourceCursor.toNextSelection() && targetCursor.toNextSelection()) {
                            String sourceRId = sourceCursor.getAttributeText(DocumentProcessor.QN_RELATIONSHIPS_ID);
                            String targetRId = targetCursor.getAttributeText(DocumentProcessor.QN_RELATIONSHIPS_ID);
                            if (sourceRId.equals(targetRId)) {
                                POIXMLDocumentPart sourceDp = documentRelationParts.get(prefix + sourceRId);
                                if (sourceDp instanceof XWPFHeaderFooter) {
                                    XWPFHeaderFooter sourceHf = (XWPFHeaderFooter) sourceDp;
                                    // determine the next free part number for the new header/footer
                                    int pIdx = doc.getNextPartNumber(
                                            sourceHf instanceof XWPFHeader ? XWPFRelation.HEADER : XWPFRelation.FOOTER,
                                            -1
                                    );
                                    // The new part and its relation hang from the main document,
                                    // even when the target sits in a note or header.
                                    XWPFHeaderFooter targetHf = (XWPFHeaderFooter) doc.createRelationship(
                                            sourceHf instanceof XWPFHeader ? XWPFRelation.HEADER : XWPFRelation.FOOTER,
                                            XWPFFactory.getInstance(), pIdx);
                                    targetHf.setXWPFDocument(doc);
                                    String rId = doc.getRelationId(targetHf);

                                    POIXMLDocumentPart.RelationPart targetRp = doc.getRelationPartById(rId);

                                    targetCursor.setAttributeText(DocumentProcessor.QN_RELATIONSHIPS_ID, rId);

                                    // The whole header or footer XML is deep-copied, so the source
                                    // and target documents do not share it.
                                    targetHf.setHeaderFooter((CTHdrFtr) sourceHf._getHdrFtr().copy());

                                    dir.addRelationPart(targetRp);
                                    // dir gets both the relation part and the new header or footer
                                    // object.
                                    dir.addHeaderFooter(targetHf);
                                }
                            }
                        }
                    } finally {
                        sourceCursor.close();
                        targetCursor.close();
                    }
                }
            }

            // Each footnote or endnote reference gets a new note in the target document, and the
            // content of the source note is copied into it.
            for (String ref : new String[]{"footnoteReference", "endnoteReference"}) {
                if (xmlObject.toString().contains("<w:" + ref)) {
                    XmlCursor sourceCursor = xmlObject.newCursor();
                    XmlCursor targetCursor = ((XWPFParagraph) target).getCTP().newCursor();
                    try {
                        XWPFDocument doc = ((XWPFParagraph) target).getDocument();

                        sourceCursor.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';"
                                + "$this//w:" + ref);
                        targetCursor.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';"
                                + "$this//w:" + ref);
                        while (sourceCursor.toNextSelection() && targetCursor.toNextSelection()) {
                            String sourceNoteId = sourceCursor.getAttributeText(DocumentProcessor.QN_MAIN_W_ID);
                            String targetNoteId = targetCursor.getAttributeText(DocumentProcessor.QN_MAIN_W_ID);
                            if (sourceNoteId.equals(targetNoteId)) {
                                try {
                                    // The key has the form "footnoteReference" + id, which matches
                                    // how ftnEdnMap was filled.
                                    XWPFAbstractFootnoteEndnote ftnEdn = ftnEdnMap.get(ref + sourceNoteId);
                                    // A reference whose id has no source note is skipped and
                                    // records no error.
                                    if (ftnEdn != null) {
                                        // The target document assigns the id of the new note, and
                                        // the reference in the target is rewritten to that id.
                                        XWPFAbstractFootnoteEndnote newFtnEdn = ref.equals("footnoteReference") ? doc.createFootnote() : doc.createEndnote();

                                        String newId = "" + newFtnEdn.getId();
                                        targetCursor.setAttributeText(DocumentProcessor.QN_MAIN_W_ID, newId);


                                        XmlCursor targetContentCursor = newFtnEdn.getCTFtnEdn().newCursor();
                                        XmlCursor sourceContentCursor = ftnEdn.getCTFtnEdn().newCursor();
                                        try {
                                            // Moves from the new note element past its attributes
                                            // into its content, and the source note's content is
                                            // then copied to that spot.
                                            targetContentCursor.toLastAttribute();
                                            targetContentCursor.toNextToken();

                                            sourceContentCursor.copyXmlContents(targetContentCursor);

                                            XmlCursor cursor = newFtnEdn.getCTFtnEdn().newCursor();
                                            try {
                                                // The copied XML is not yet visible through the
                                                // note's element lists. Each child is wrapped and
                                                // registered here. Only paragraphs recurse, with ref
                                                // as prefix, so their relations are looked up among
                                                // the note's relations. Each paragraph gets the
                                                // source child at the same position as source.
                                                cursor.selectPath("./*");
                                                sourceContentCursor.selectPath("./*");
                                                while (cursor.toNextSelection() && sourceContentCursor.toNextSelection()) {
                                                    XmlObject child = cursor.getObject();
                                                    if (child instanceof CTP) {
                                                        final XWPFParagraph p = new XWPFParagraph((CTP) child, newFtnEdn);
                                                        newFtnEdn.getBodyElements().add(p);
                                                        newFtnEdn.getParagraphs().add(p);
                                                        copyRelationShips(dir, ref, p, sourceContentCursor.getObject(), errors);
                                                    } else if (child instanceof CTTbl) {
                                                        final XWPFTable t = new XWPFTable((CTTbl) child, newFtnEdn);
                                                        newFtnEdn.getBodyElements().add(t);
                                                        newFtnEdn.getTables().add(t);
                                                    } else if (child instanceof CTSdtBlock) {
                                                        // Structured document tags are only added to the
                                                        // body element list and get no relation repair.
                                                        newFtnEdn.getBodyElements().add(new XWPFSDT((CTSdtBlock) child, newFtnEdn));
                                                    }
                                                }
                                            } finally {
                                                cursor.close();
                                            }
                                        } finally {
                                            targetContentCursor.close();
                                            sourceContentCursor.close();
                                        }
                                        // The new note reaches dir only after its content and its
                                        // paragraphs' relations are in place.
                                        dir.addFootnoteEndnote(newFtnEdn);
                                    }
                                } catch (Exception e) {
                                    // Errors here are keyed by reference name plus source note id,
                                    // e.g. "footnoteReference4".
                                    errors.put(ref + sourceNoteId, e);
                                }
                            }
                        }
                    } finally {
                        sourceCursor.close();
                        targetCursor.close();
                    }
                }
            }
        }
    }

}
