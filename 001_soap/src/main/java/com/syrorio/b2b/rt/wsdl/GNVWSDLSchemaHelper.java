package com.syrorio.b2b.rt.wsdl;

import org.w3c.dom.Element;

/**
 * Schema helpers of a WSDL.
 */
public class GNVWSDLSchemaHelper {
    /** Answers the namespace URI a prefix is bound to at an element; the empty prefix is the default namespace. */
    public static String getURIForPrefix(Element aElem, String asPrefix) {
        return aElem.lookupNamespaceURI(asPrefix == null || asPrefix.length() == 0 ? null : asPrefix);
    }
}
