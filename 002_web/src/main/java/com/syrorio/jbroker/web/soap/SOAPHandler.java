/*
 * Reads and builds SOAP 1.1 envelopes as DOM trees. The readers scan only the direct children of
 * the envelope for the first Header or Body in the envelope namespace and answer that element's
 * child elements. The builders make a fresh document with the SOAP-ENV prefix and deep-copy the
 * given entries into it, so the result never shares nodes with the caller's documents. createFault
 * reuses createEnvelope and then fills the Body it made.
 */
package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.core.Util;
import com.syrorio.jbroker.web.spi.ProtocolHandler;

import java.util.Properties;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SOAP 1.1 protocol: splits envelopes into header and body entries, and builds response
 * envelopes and faults.
 */
public class SOAPHandler implements ProtocolHandler
{
    public static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/" ;
    private static final String PREFIX = "SOAP-ENV" ;
    private static final QName ENVELOPE = new QName( ENVELOPE_NS, "Envelope" ) ;

    /**
     * The provider settings are ignored, so null is accepted, as the tests pass.
     */
    public SOAPHandler( final Properties provider )
    {
    }

    public QName getEnvelopeQName()
    {
        return ENVELOPE ;
    }

    public Element[] getHeaderEntries( final Element envelope )
    {
        return entries( envelope, "Header" ) ;
    }

    public Element[] getBodyEntries( final Element envelope )
    {
        return entries( envelope, "Body" ) ;
    }

    public Element createEnvelope( final Element[] headerEntries, final Element[] bodyEntries )
    {
        final Document doc = Util.newDocument() ;
        final Element envelope = doc.createElementNS( ENVELOPE_NS, PREFIX + ":Envelope" ) ;
        // createElementNS does not add a namespace declaration attribute, so the xmlns:SOAP-ENV
        // attribute is set explicitly on the root.
        envelope.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + PREFIX, ENVELOPE_NS ) ;
        doc.appendChild( envelope ) ;
        // An empty or null header array leaves out the Header element; the Body is always written,
        // even when it has no entries.
        if ( headerEntries != null && headerEntries.length > 0 )
        {
            append( envelope, "Header", headerEntries ) ;
        }
        append( envelope, "Body", bodyEntries ) ;
        return envelope ;
    }

    public Element createFault( final String code, final String faultString,
                                final Element detail, final String actor )
    {
        // With no entries the envelope has only a Body, so getLastChild at the next steps is that
        // Body.
        final Element envelope = createEnvelope( null, null ) ;
        final Document doc = envelope.getOwnerDocument() ;
        final Element fault = doc.createElementNS( ENVELOPE_NS, PREFIX + ":Fault" ) ;
        envelope.getLastChild().appendChild( fault ) ;
        // Example: code Server gives the text SOAP-ENV:Server.
        addText( fault, "faultcode", PREFIX + ":" + code ) ;
        addText( fault, "faultstring", faultString ) ;
        if ( actor != null )
        {
            addText( fault, "faultactor", actor ) ;
        }
        if ( detail != null )
        {
            // The detail is deep-copied into this document; the caller's element stays where it
            // was.
            fault.appendChild( doc.importNode( detail, true ) ) ;
        }
        return envelope ;
    }

    private static Element[] entries( final Element envelope, final String name )
    {
        for ( Node n = envelope.getFirstChild() ; n != null ; n = n.getNextSibling() )
        {
            // Matching goes by namespace URI and local name, so any prefix works, and an envelope
            // of another namespace yields no entries.
            if ( n.getNodeType() == Node.ELEMENT_NODE && ENVELOPE_NS.equals( n.getNamespaceURI() )
                    && name.equals( n.getLocalName() ) )
            {
                return Util.getChildElements( (Element)n ) ;
            }
        }
        // Answers an empty array, never null, when no matching part exists.
        return new Element[0] ;
    }

    private static void append( final Element envelope, final String name, final Element[] entries )
    {
        final Document doc = envelope.getOwnerDocument() ;
        final Element part = doc.createElementNS( ENVELOPE_NS, PREFIX + ":" + name ) ;
        envelope.appendChild( part ) ;
        // A null entries array leaves the part empty, and null elements inside the array are
        // skipped.
        for ( int i = 0 ; entries != null && i < entries.length ; i++ )
        {
            if ( entries[i] != null )
            {
                part.appendChild( doc.importNode( entries[i], true ) ) ;
            }
        }
    }

    private static void addText( final Element parent, final String name, final String text )
    {
        // Fault children are created with no namespace, so they serialize unqualified, as
        // faultcode, faultstring and faultactor.
        final Element e = parent.getOwnerDocument().createElementNS( null, name ) ;
        // A null text becomes an empty element rather than an error.
        e.appendChild( parent.getOwnerDocument().createTextNode( text == null ? "" : text ) ) ;
        parent.appendChild( e ) ;
    }
}
