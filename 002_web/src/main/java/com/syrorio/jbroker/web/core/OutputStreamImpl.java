/*
 * Serializes an envelope element's document to a byte stream with a chosen character set and XML
 * declaration setting. The setters only store values. setEnvelope then reads the schema and
 * encoding style URIs to add xmlns declarations and the encodingStyle attribute onto the given
 * element itself, so those setters must run first. writeTo transforms the envelope's whole owner
 * document, so changes made to the element after setEnvelope, and anything else in that document,
 * are written too.
 */
package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Writes an envelope in a character set. The envelope declares the <code>xsd</code> and
 * <code>xsi</code> prefixes of the schema URI, and carries the encoding style URI when one is
 * set.
 */
public class OutputStreamImpl extends OutputStream
{
    private final boolean _xmlDeclaration ;
    /**
     * Prefix to namespace URI; keys and values are cast to String when declared.
     */
    private final Map _namespaces ;
    private final String _encoding ;
    private String _encodingStyleURI ;
    private String _schemaURI ;
    private TypeMappingRegistry _registry ;
    private Element _envelope ;

    /**
     * @param xmlDeclaration Whether the XML declaration is written.
     * @param namespaces     More prefixes (to namespace URIs) to declare on the envelope, or null.
     * @param encoding       The character set name, or null for UTF-8.
     */
    public OutputStreamImpl( final boolean xmlDeclaration, final Map namespaces, final String encoding )
    {
        _xmlDeclaration = xmlDeclaration ;
        _namespaces = namespaces ;
        _encoding = encoding ;
    }

    public void setEncodingStyleURI( final String uri )
    {
        _encodingStyleURI = uri ;
    }

    public void setSchemaURI( final String uri )
    {
        _schemaURI = uri ;
    }

    public void setTypeMappingRegistry( final TypeMappingRegistry registry )
    {
        _registry = registry ;
    }

    public void setEnvelope( final Element envelope )
    {
        _envelope = envelope ;
        declare( "xsd", _schemaURI ) ;
        declare( "xsi", _schemaURI + "-instance" ) ;
        // Declared after xsd and xsi, so a map entry with either prefix replaces that declaration.
        if ( _namespaces != null )
        {
            for ( final Iterator i = _namespaces.entrySet().iterator() ; i.hasNext() ; )
            {
                final Map.Entry e = (Map.Entry)i.next() ;
                declare( (String)e.getKey(), (String)e.getValue() ) ;
            }
        }
        if ( _encodingStyleURI != null )
        {
            // Put in the envelope's own namespace under its prefix, e.g. soapenv:encodingStyle.
            envelope.setAttributeNS( envelope.getNamespaceURI(),
                    envelope.getPrefix() + ":encodingStyle", _encodingStyleURI ) ;
        }
    }

    public void writeTo( final java.io.OutputStream out ) throws IOException
    {
        try
        {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer() ;
            transformer.setOutputProperty( OutputKeys.ENCODING, _encoding == null ? "UTF-8" : _encoding ) ;
            // The flag is inverted because the transformer property asks whether to omit the
            // declaration.
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, _xmlDeclaration ? "no" : "yes" ) ;
            // Sets standalone on the shared owner document itself, not on a copy.
            _envelope.getOwnerDocument().setXmlStandalone( true ) ;
            transformer.transform( new DOMSource( _envelope.getOwnerDocument() ), new StreamResult( out ) ) ;
        }
        catch ( final TransformerException e )
        {
            throw new IOException( "unable to write the envelope: " + e.getMessage(), e ) ;
        }
    }

    private void declare( final String prefix, final String uri )
    {
        _envelope.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, uri ) ;
    }
}
