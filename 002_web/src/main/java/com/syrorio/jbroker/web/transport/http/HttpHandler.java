/*
 * Posts a message with Commons HttpClient. String headers are copied onto a PostMethod, the stream
 * becomes the request body, and the whole reply is buffered into a ServerResponse together with
 * its status and content type. A new HttpClient is made for each call, and the connection is
 * released in finally whether the call succeeds or throws.
 */
package com.syrorio.jbroker.web.transport.http;

import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.spi.TransportHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * The http transport: posts the message and answers the response body, with the properties
 * <code>http.status</code> (an Integer) and <code>http.content.type</code>.
 */
public class HttpHandler implements TransportHandler
{
    public HttpHandler( final Properties provider )
    {
    }

    public ServerResponse invoke( final String url, final Properties headers, final InputStream body )
            throws IOException
    {
        final PostMethod post = new PostMethod( url ) ;
        try
        {
            // String headers go on the request; runtime settings (wssdk.*) and the length,
            // which the client computes, do not.
            final Enumeration names = headers.keys() ;
            while ( names.hasMoreElements() )
            {
                final String name = (String)names.nextElement() ;
                // getProperty answers null for values that are not Strings, so objects put into
                // the Properties, such as key arrays, are skipped here.
                final String value = headers.getProperty( name ) ;
                // Example: wssdk.ssl.private.key is dropped by its prefix, and content-length is
                // dropped in any letter case.
                if ( value != null && !name.startsWith( "wssdk." )
                        && !name.equalsIgnoreCase( "Content-Length" ) )
                {
                    post.setRequestHeader( name, value ) ;
                }
            }
            post.setRequestBody( body ) ;
            // executeMethod answers the status code instead of throwing on replies such as 500, so
            // fault bodies still reach the caller.
            final int status = new HttpClient().executeMethod( post ) ;

            final ServerResponse response = new ServerResponse() ;
            final byte[] bytes = post.getResponseBody() ;
            // A reply with no body leaves the response empty, but the status is still recorded.
            if ( bytes != null )
            {
                response.write( bytes ) ;
            }
            // The status is stored as an Integer, so callers can compare it with equals.
            response._getProperties().put( "http.status", Integer.valueOf( status ) ) ;
            final Header type = post.getResponseHeader( "Content-Type" ) ;
            if ( type != null )
            {
                response._getProperties().put( "http.content.type", type.getValue() ) ;
            }
            return response ;
        }
        finally
        {
            // This runs after getResponseBody has buffered the body, so releasing the connection
            // loses no data.
            post.releaseConnection() ;
        }
    }
}
