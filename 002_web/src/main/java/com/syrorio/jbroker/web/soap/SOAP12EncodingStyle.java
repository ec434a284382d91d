/*
 * Keeps the SOAP 1.1 decoding and changes only where ids and references are found. Both are read
 * as id and ref attributes in the namespace below, and the inherited resolver strips a leading #
 * from a ref value if present.
 */
package com.syrorio.jbroker.web.soap;

import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * SOAP 1.2 encoding: like SOAP 1.1, with references in <code>enc:ref</code> and ids in
 * <code>enc:id</code>.
 */
public class SOAP12EncodingStyle extends SOAPEncodingStyle
{
    private static final String NS = "http://www.w3.org/2002/06/soap-encoding" ;

    public SOAP12EncodingStyle( final Properties provider )
    {
        super( provider ) ;
    }

    protected Attr getIdAttribute( final Element e )
    {
        return e.getAttributeNodeNS( NS, "id" ) ;
    }

    protected Attr getReferenceAttribute( final Element e )
    {
        return e.getAttributeNodeNS( NS, "ref" ) ;
    }
}
