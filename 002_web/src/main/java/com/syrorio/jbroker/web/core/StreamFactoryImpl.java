/*
 * Builds portable input and output streams from settings stored earlier through setProperty, so
 * settings must be in place before either create method is called. Each create call reads the
 * charset, encoding URI, schema URI and type mapping registry from the shared map, and the input
 * side also resolves its encoding style through the default Provider.
 */
package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.util.Messages;
import com.syrorio.jbroker.web.Version;
import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.portable.StreamFactory;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * This implementation of the <code>StreamFactory</code> interface
 * is used to create instances of
 * {@link com.syrorio.jbroker.web.portable.InputStream InputStream} and
 * {@link com.syrorio.jbroker.web.portable.OutputStream OutputStream}.
 */
public class StreamFactoryImpl extends StreamFactory
{
    public static final Messages _messages = new Messages( Version.class );

    /**
     * Keyed by the StreamFactory constants; a repeated key replaces the old value, and changes
     * affect only streams created afterwards.
     */
    private Map _properties = new HashMap() ;

    public StreamFactoryImpl()
    {}


    public void setProperty( final String key, final Object value )
    {
        _properties.put( key, value ) ;
    }


    public OutputStream createOutputStream()
    {
        final String encoding = (String)_properties.get( CHARSET ) ;
        final OutputStreamImpl ostream =
            new OutputStreamImpl( true, null, encoding ) ;
        ostream.setEncodingStyleURI(
                    (String)_properties.get( ENCODING_URI ) ) ;

        final String xsdUri = (String)_properties.get( SCHEMA_URI ) ;
        // A schema URI is required for output, so its absence throws IllegalArgumentException and
        // no stream is returned.
        if ( xsdUri == null )
        {
            throw new IllegalArgumentException (
                StreamFactoryImpl._messages.get(
                    "error.stream.xsd.uri.null" ) );
        }
        ostream.setSchemaURI( xsdUri ) ;

        ostream.setTypeMappingRegistry(
            (TypeMappingRegistry)_properties.get( TYPE_MAPPING_REGISTRY ) ) ;

        return ostream ;
    }


    public InputStream createInputStream( final java.io.InputStream istream )
            throws UnsupportedEncodingException
    {
        final String encoding = (String)_properties.get(CHARSET) ;
        final String uri = (String)_properties.get( ENCODING_URI ) ;
        // CHARSET must be set before this call; an unknown charset name throws
        // UnsupportedEncodingException to the caller.
        final InputStreamReader reader =
            new InputStreamReader( istream, encoding ) ;
        // The encoding URI maps to a style, e.g. the SOAP 1.1 encoding URI gives "soap11", while a
        // null URI falls back to "literal".
        final InputStreamImpl istreamImpl = new InputStreamImpl( reader,
            Provider.getProvider().getEncodingStyle( uri ), true, -1 ) ;

        istreamImpl.setTypeMappingRegistry(
            (TypeMappingRegistry)_properties.get( TYPE_MAPPING_REGISTRY ) ) ;

        return istreamImpl ;
    }
}
