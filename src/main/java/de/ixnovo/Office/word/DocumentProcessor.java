package de.ixnovo.Office.word;

import javax.xml.namespace.QName;

/**
 * The qualified names of the attributes that {@link DocumentInclude} reads and rewrites.
 */
public class DocumentProcessor {

    private static final String NS_RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String NS_MAIN_W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    public static final QName QN_RELATIONSHIPS_EMBED = new QName(NS_RELATIONSHIPS, "embed");
    public static final QName QN_RELATIONSHIPS_ID = new QName(NS_RELATIONSHIPS, "id");
    public static final QName QN_MAIN_W_ID = new QName(NS_MAIN_W, "id");
    /** The unqualified cx and cy attributes of wp:extent. */
    public static final QName QN_CX = new QName("cx");
    public static final QName QN_CY = new QName("cy");
}
