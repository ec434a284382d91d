package com.syrorio.jbroker.web.spi;

import org.w3c.dom.Element;

/**
 * Decodes the body entries of a received message according to an encoding style.
 */
public interface EncodingStyle
{
    /**
     * Answers the body entries to hand to the service, decoded in place.
     */
    Element[] decode( Element[] bodyEntries ) ;
}
