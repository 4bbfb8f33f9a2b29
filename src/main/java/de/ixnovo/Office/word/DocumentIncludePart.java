package de.ixnovo.Office.word;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;

/**
 * One part of a {@link DocumentInclude}: its descriptor and the body content stored for it.
 */
public class DocumentIncludePart {

    private final String descriptor;
    private final Map<XmlObject, String> xmlObjects = new LinkedHashMap<>();

    public DocumentIncludePart(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }

    /**
     * @param kind "p" for a paragraph, "tbl" for a table
     */
    public void addXmlObject(String kind, XmlObject object) {
        xmlObjects.put(object, kind);
    }

    /**
     * @return each stored object mapped to its kind, in the order added
     */
    public Map<XmlObject, String> getXmlObjects() {
        return xmlObjects;
    }
}
