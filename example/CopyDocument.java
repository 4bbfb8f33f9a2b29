/*
 * Reads a .docx, prints the tags found in it, stores every body element as one block section and
 * rebuilds those elements in a new document. Each stored paragraph or table is recreated in the
 * target from its stored XML. copyRelationShips then brings along what it refers to, adding to one
 * shared result and one error map. The counts and errors are printed before the target is written
 * to the second argument.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import de.ixnovo.Office.word.DocumentInclude;
import de.ixnovo.Office.word.DocumentIncludeResult;
import de.ixnovo.Office.word.DocumentReader;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlObject;

/**
 * Example caller: lists the tags of a .docx, holds its whole body as one BLOCKSTART section and
 * copies that section, with what it refers to, into a new document.
 * Usage: CopyDocument input.docx output.docx
 */
public class CopyDocument {

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(args[0]);
             XWPFDocument source = new XWPFDocument(in);
             XWPFDocument target = new XWPFDocument()) {

            System.out.println("Tags: " + new DocumentReader().processDocument(source));

            // Drops a trailing lowercase .docx only, so reports/offer.docx gives offer while
            // offer.DOCX stays as it is.
            String templateName = Path.of(args[0]).getFileName().toString().replaceFirst("\\.docx$", "");
            DocumentInclude include = new DocumentInclude(null, templateName, "BLOCKSTART: body", new int[]{0});
            for (IBodyElement be : source.getBodyElements()) {
                include.addXmlObject(be);
            }

            DocumentIncludeResult result = new DocumentIncludeResult();
            Map<Object, Throwable> errors = new LinkedHashMap<>();
            // Part 0 is the only part, since no other part is added; entries come back in the
            // order the body elements were added, each mapped to p or tbl.
            for (Map.Entry<XmlObject, String> e : include.getXmlObjects(0).entrySet()) {
                IBodyElement copy;
                if (e.getValue().equals("p")) {
                    XWPFParagraph p = target.createParagraph();
                    // set overwrites the new paragraph's XML with the stored copy, so relation ids
                    // inside it still name the source's parts until copyRelationShips runs on it
                    // below.
                    p.getCTP().set(e.getKey());
                    copy = p;
                } else {
                    XWPFTable t = target.createTable();
                    t.getCTTbl().set(e.getKey());
                    copy = t;
                }
                include.copyRelationShips(result, "", copy, e.getKey(), errors);
            }

            System.out.println("Include: " + include.getName());
            System.out.println("Relation parts: " + result.getRelationParts().size());
            System.out.println("Headers/footers: " + result.getHeaderFooters().size());
            System.out.println("Foot- and endnotes: " + result.getFootnoteEndnotes().size());
            // LinkedHashMap prints the errors in the order they were put in.
            errors.forEach((item, error) -> System.out.println("Error at " + item + ": " + error));

            try (OutputStream out = new FileOutputStream(args[1])) {
                target.write(out);
            }
        }
    }
}
