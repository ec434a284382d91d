package com.syrorio.b2b.rt;

/**
 * An XML object, such as a WSDL.
 */
public class GNVXMLResource {
    private final GNVXMLDocument mDoc;

    public GNVXMLResource(GNVXMLDocument aDoc) {
        mDoc = aDoc;
    }

    public GNVXMLDocument getXMLDocument() {
        return mDoc;
    }
}
