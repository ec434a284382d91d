package com.syrorio.b2b.rt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document object, and DOM value helpers.
 */
public class GNVXMLDocument {
    private final Document mDoc;

    public GNVXMLDocument(Document aDoc) {
        mDoc = aDoc;
    }

    public Document getDocument() {
        return mDoc;
    }

    /** Answers the first descendant element of aNode with the local name, or null. */
    public static Node findLocalDescendentNode(Node aNode, String asLocalName) {
        NodeList lAll = ((Element) aNode).getElementsByTagNameNS("*", asLocalName);
        return lAll.getLength() > 0 ? lAll.item(0) : null;
    }

    /** Replaces the content of aNode with one CDATA section holding the value. */
    public static void setNodeStringCDValue(Node aNode, String asValue) {
        while (aNode.getFirstChild() != null)
            aNode.removeChild(aNode.getFirstChild());
        aNode.appendChild(aNode.getOwnerDocument().createCDATASection(asValue == null ? "" : asValue));
    }

    public static String getNodeStringValue(Node aNode) {
        return aNode.getTextContent();
    }
}
