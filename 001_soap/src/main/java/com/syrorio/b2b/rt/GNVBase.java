package com.syrorio.b2b.rt;

import com.syrorio.jbroker.web.core.Util;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM helpers of the runtime.
 */
public class GNVBase {
    /**
     * Answers the prefix declared for a namespace URI on an element, and on its ancestors when
     * abInherited, or null.
     */
    public static String getNamespacePrefix(Element aElem, String asURI, boolean abInherited) {
        for (Node n = aElem; n instanceof Element; n = abInherited ? n.getParentNode() : null) {
            NamedNodeMap lAttrs = n.getAttributes();
            for (int i = 0; i < lAttrs.getLength(); i++) {
                Attr lAttr = (Attr) lAttrs.item(i);
                if (lAttr.getName().startsWith("xmlns:") && lAttr.getValue().equals(asURI))
                    return lAttr.getLocalName();
            }
        }
        return null;
    }

    /**
     * Appends a new element to aParent, in the namespace that the prefix of the qualified name
     * (or the default namespace) is bound to there.
     */
    public static Element createSubElement(Element aParent, String asQualifiedName) {
        int liColon = asQualifiedName.indexOf(':');
        String lsURI = aParent.lookupNamespaceURI(liColon < 0 ? null : asQualifiedName.substring(0, liColon));
        Element lElem = aParent.getOwnerDocument().createElementNS(lsURI, asQualifiedName);
        aParent.appendChild(lElem);
        return lElem;
    }

    public static Element[] getSubElements(Element aElem) {
        return Util.getChildElements(aElem);
    }
}
