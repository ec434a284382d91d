package com.syrorio.jbroker.web.portable;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Writes a message envelope.
 */
public abstract class OutputStream
{
    /**
     * Takes the envelope to write and adds the declarations and encoding style this stream
     * writes with; the envelope may still be changed (signed) before it is written.
     */
    public abstract void setEnvelope( Element envelope ) ;

    /** Writes the envelope. */
    public abstract void writeTo( java.io.OutputStream out ) throws IOException ;
}
