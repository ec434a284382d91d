package com.syrorio.b2b.rt;

import org.w3c.dom.Document;

/**
 * A fault answered by a service: its fault part document.
 */
public class GNVFault {
    private final Document mPart;

    public GNVFault(Document aPart) {
        mPart = aPart;
    }

    public Document getFaultPart() {
        return mPart;
    }
}
