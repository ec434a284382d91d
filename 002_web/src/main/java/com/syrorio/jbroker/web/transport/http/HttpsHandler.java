package com.syrorio.jbroker.web.transport.http;

import com.syrorio.jbroker.web.portable.ServerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The https transport: posts like {@link HttpHandler}, through the SSL socket factory that is
 * registered for https. The factory reads its parameters from one ThreadLocal, handed to it once.
 * Per call, that ThreadLocal holds the SSL parameters made from the call's header entries whose
 * keys start with <code>wssdk.ssl.</code> (objects put with <code>Properties.put</code>, e.g.
 * <code>wssdk.ssl.root.ca.certs</code> byte[][], <code>wssdk.ssl.cert.chain</code> byte[][],
 * <code>wssdk.ssl.private.key</code> byte[], <code>wssdk.ssl.cipher.suites</code> short[],
 * Boolean flags), or null when there are none, so that the factory's defaults apply; it is
 * cleared after the call.
 */
public class HttpsHandler extends HttpHandler
{
    private static final ThreadLocal SSL_PARAMS = new ThreadLocal() ;

    static
    {
        // Loading the factory registers it as the https protocol.
        PhaosSSLSocketFactory.setSSLParams( SSL_PARAMS ) ;
    }

    public HttpsHandler( final Properties provider )
    {
        super( provider ) ;
    }

    public ServerResponse invoke( final String url, final Properties headers, final InputStream body )
            throws IOException
    {
        final Map ssl = new HashMap() ;
        for ( final Iterator entries = headers.entrySet().iterator() ; entries.hasNext() ; )
        {
            final Map.Entry entry = (Map.Entry)entries.next() ;
            if ( entry.getKey() instanceof String && ((String)entry.getKey()).startsWith( "wssdk.ssl." ) )
            {
                ssl.put( entry.getKey(), entry.getValue() ) ;
            }
        }
        SSL_PARAMS.set( ssl.isEmpty() ? null : PhaosSSLSocketFactory.getSSLParams( ssl ) ) ;
        try
        {
            return super.invoke( url, headers, body ) ;
        }
        finally
        {
            SSL_PARAMS.remove() ;
        }
    }
}
