package com.syrorio.jbroker.web.portable;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Reads a message envelope.
 */
public abstract class InputStream
{
    /** Parses the envelope. */
    public abstract Element readEnvelope() throws IOException ;

    /** Decodes body entries with this stream's encoding style. */
    public abstract Element[] decode( Element[] bodyEntries ) ;
}
