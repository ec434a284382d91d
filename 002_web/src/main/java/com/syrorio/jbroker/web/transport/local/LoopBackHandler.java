/*
 * Answers each request with its own bytes: the whole body is copied into a new ServerResponse, and
 * the request Content-Type, if any, is set on the response. The url and the other headers are not
 * used.
 */
package com.syrorio.jbroker.web.transport.local;

import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.spi.TransportHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The <code>local:</code> transport: answers the request message itself, without a network.
 */
public class LoopBackHandler implements TransportHandler
{
    public LoopBackHandler( final Properties provider )
    {
    }

    public ServerResponse invoke( final String url, final Properties headers, final InputStream body )
            throws IOException
    {
        final ServerResponse response = new ServerResponse() ;
        // Reads the request stream to its end; the caller's stream is consumed.
        body.transferTo( response ) ;
        final String type = headers.getProperty( "Content-Type" ) ;
        // No http.status is set, unlike the http transport, so callers reading it get null.
        if ( type != null )
        {
            response._getProperties().put( "http.content.type", type ) ;
        }
        return response ;
    }
}
