package com.syrorio.jbroker.web;

/**
 * A qualified name, equal to any other with the same namespace URI and local part, so it can
 * serve as a <code>Hashtable</code> key.
 */
public class QName extends javax.xml.namespace.QName
{
    public QName( final String namespaceURI, final String localPart )
    {
        super( namespaceURI, localPart ) ;
    }
}
