package com.syrorio.jbroker.web.spi;

import com.syrorio.jbroker.web.portable.ServerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Sends a message to an endpoint and answers the response.
 */
public interface TransportHandler
{
    /**
     * @param headers The message headers, such as <code>Content-Type</code>.
     * @return The response body; its properties hold <code>http.status</code> and
     *         <code>http.content.type</code> where the transport has them.
     */
    ServerResponse invoke( String url, Properties headers, InputStream body ) throws IOException ;
}
