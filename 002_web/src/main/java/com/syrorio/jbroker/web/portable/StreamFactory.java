package com.syrorio.jbroker.web.portable;

import java.io.UnsupportedEncodingException;

/**
 * Creates the message streams; the properties set on it apply to the streams created after.
 */
public abstract class StreamFactory
{
    /** The character set name of the messages. */
    public static final String CHARSET = "charset" ;
    /** The encoding style URI of the message bodies, or none for literal. */
    public static final String ENCODING_URI = "encoding.uri" ;
    /** The XML Schema namespace URI; output streams declare the xsd and xsi prefixes. */
    public static final String SCHEMA_URI = "schema.uri" ;
    /** A {@link com.syrorio.jbroker.web.encoding.TypeMappingRegistry}. */
    public static final String TYPE_MAPPING_REGISTRY = "type.mapping.registry" ;

    public abstract void setProperty( String key, Object value ) ;

    public abstract OutputStream createOutputStream() ;

    public abstract InputStream createInputStream( java.io.InputStream istream )
            throws UnsupportedEncodingException ;
}
