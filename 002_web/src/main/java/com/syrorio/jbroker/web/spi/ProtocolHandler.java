package com.syrorio.jbroker.web.spi;

import com.syrorio.jbroker.web.QName;

import org.w3c.dom.Element;

/**
 * Reads and builds the envelopes of one messaging protocol.
 */
public interface ProtocolHandler
{
    /** The qualified name of this protocol's envelope element. */
    QName getEnvelopeQName() ;

    Element[] getHeaderEntries( Element envelope ) ;

    Element[] getBodyEntries( Element envelope ) ;

    /** Builds a new envelope document holding copies of the given entries. */
    Element createEnvelope( Element[] headerEntries, Element[] bodyEntries ) ;

    /**
     * Builds a new envelope holding a fault.
     *
     * @param code   The local fault code, such as <code>Server</code>.
     * @param detail The detail element, or null.
     * @param actor  The fault actor, or null.
     */
    Element createFault( String code, String faultString, Element detail, String actor ) ;
}
