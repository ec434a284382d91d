package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.spi.EncodingStyle;

import java.util.Properties;

/**
 * Literal use: body entries are handed on as they are.
 */
public class LiteralEncodingStyle implements EncodingStyle
{
    public LiteralEncodingStyle( final Properties provider )
    {
    }

    public org.w3c.dom.Element[] decode( final org.w3c.dom.Element[] bodyEntries )
    {
        return bodyEntries ;
    }
}
