package com.syrorio.b2b.rt.xmlparser;

import com.syrorio.jbroker.web.core.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates namespace aware documents and elements.
 */
public class GNVXMLFactory {
    public static Document createDocument() {
        return Util.newDocument();
    }

    /** Creates an element of aDoc, not yet placed in it. */
    public static Element createElement(Document aDoc, String asNamespaceURI, String asQualifiedName) {
        return aDoc.createElementNS(asNamespaceURI, asQualifiedName);
    }
}
