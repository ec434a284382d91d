package com.syrorio.b2b.rt.factory;

import com.syrorio.b2b.rt.GNVFault;
import com.syrorio.b2b.rt.xmlparser.GNVXMLFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates faults.
 */
public class GNVFaultFactory {
    /** Answers a system fault, whose part is <code>SystemFault</code> with an empty <code>Message</code>. */
    public static GNVFault createSystemFault() {
        Document lDoc = GNVXMLFactory.createDocument();
        Element lRoot = GNVXMLFactory.createElement(lDoc, null, "SystemFault");
        lDoc.appendChild(lRoot);
        lRoot.appendChild(GNVXMLFactory.createElement(lDoc, null, "Message"));
        return new GNVFault(lDoc);
    }
}
