/*
 * Turns the characters of a request into a DOM envelope and hands body entries to an encoding
 * style to decode. MessageHandlerInvoker reads the envelope once, then decodes the body entries
 * that the protocol handler picks from it.
 */
package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.spi.EncodingStyle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an envelope from characters, and decodes body entries with an encoding style.
 */
public class InputStreamImpl extends InputStream
{
    private final Reader _reader ;
    private final EncodingStyle _style ;
    private final boolean _namespaceAware ;
    private TypeMappingRegistry _registry ;

    /**
     * @param namespaceAware Whether the envelope is parsed namespace aware.
     * @param bufferSize     The read buffer size in characters, or -1 to read unbuffered.
     */
    public InputStreamImpl( final Reader reader, final EncodingStyle style,
                            final boolean namespaceAware, final int bufferSize )
    {
        // Any size of zero or less, not only -1, leaves the reader unbuffered.
        _reader = bufferSize > 0 ? new BufferedReader( reader, bufferSize ) : reader ;
        _style = style ;
        _namespaceAware = namespaceAware ;
    }

    public void setTypeMappingRegistry( final TypeMappingRegistry registry )
    {
        _registry = registry ;
    }

    public Element readEnvelope() throws IOException
    {
        try
        {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance() ;
            // Namespace awareness matters to callers: without it DOM gives null local names and
            // namespace URIs, and the protocol lookup by envelope name relies on both.
            factory.setNamespaceAware( _namespaceAware ) ;
            return factory.newDocumentBuilder().parse( new InputSource( _reader ) ).getDocumentElement() ;
        }
        catch ( final ParserConfigurationException | SAXException e )
        {
            // Parser setup errors and XML errors both surface as IOException, so callers handle
            // one exception type for a bad envelope.
            throw new IOException( "unable to read the envelope: " + e.getMessage(), e ) ;
        }
    }

    public Element[] decode( final Element[] bodyEntries )
    {
        return _style.decode( bodyEntries ) ;
    }
}
