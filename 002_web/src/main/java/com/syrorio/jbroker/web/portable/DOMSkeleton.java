package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.core.Util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A servlet skeleton whose service works on DOM messages. For RPC style
 * ({@link #isDocument()} false) the operation element of the request is unwrapped, so the
 * service gets its parts, and the parts it answers are wrapped in one element named after the
 * operation with <code>Response</code> appended, in the operation's namespace.
 */
public abstract class DOMSkeleton extends ServletSkeleton
{
    public abstract DOMMessage invoke( DOMMessage request ) throws ApplicationException ;

    /** Answers whether messages are document style rather than RPC. */
    protected abstract boolean isDocument() ;

    public DOMMessage _invoke( final DOMMessage request ) throws ApplicationException
    {
        final Element[] body = request.getBodyElements() ;
        if ( isDocument() || body.length == 0 )
        {
            return invoke( request ) ;
        }
        final Element operation = body[0] ;
        request.setBodyElements( Util.getChildElements( operation ) ) ;
        final DOMMessage response = invoke( request ) ;

        final List parts = new ArrayList() ;
        final Element[] returned = response.getBodyElements() ;
        for ( int i = 0 ; returned != null && i < returned.length ; i++ )
        {
            if ( returned[i] != null )
            {
                parts.add( returned[i] ) ;
            }
        }
        if ( parts.isEmpty() )
        {
            return response ;
        }
        final Document doc = Util.newDocument() ;
        final String prefix = operation.getPrefix() ;
        final String name = operation.getLocalName() + "Response" ;
        final Element wrapper = doc.createElementNS( operation.getNamespaceURI(),
                prefix == null ? name : prefix + ":" + name ) ;
        if ( operation.getNamespaceURI() != null )
        {
            wrapper.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                    prefix == null ? "xmlns" : "xmlns:" + prefix, operation.getNamespaceURI() ) ;
        }
        doc.appendChild( wrapper ) ;
        for ( int i = 0 ; i < parts.size() ; i++ )
        {
            wrapper.appendChild( doc.importNode( (Node)parts.get( i ), true ) ) ;
        }
        response.setBodyElements( new Element[] { wrapper } ) ;
        return response ;
    }
}
