package com.syrorio.b2b.rt.wsdl;

/**
 * WSDL name helpers.
 */
public class GNVWSDLResource {
    /** Answers the local part of a qualified name such as tns:Order. */
    public static String getLocalName(String asQualifiedName) {
        return asQualifiedName.substring(asQualifiedName.indexOf(':') + 1);
    }
}
