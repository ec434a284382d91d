/*
 * A TLS server on a free loopback port echoes each request body back, and HttpsHandler posts
 * "hello" to it, carrying its TLS material as wssdk.ssl entries in the same Properties as the HTTP
 * headers. start gives the server its own key and a trust store that holds only the client
 * certificate, so a handshake succeeds only when the handler both trusts the server certificate
 * and presents that client key. The tests cover this full setup, a wrong root, and no TLS entries
 * at all, where the handler relies on the JDK's default trust.
 */
package com.syrorio.jbroker.web.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.syrorio.jbroker.web.TestKeys;
import com.syrorio.jbroker.web.portable.ServerResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts through HttpsHandler to a local TLS server that needs a client certificate.
 */
public class HttpsHandlerTest
{
    /**
     * Set once by start and shared by all tests: the key pairs, the running server and its URL.
     */
    private static KeyStore.PrivateKeyEntry server ;
    private static KeyStore.PrivateKeyEntry client ;
    private static HttpsServer https ;
    private static String url ;

    @BeforeClass
    public static void start() throws Exception
    {
        server = TestKeys.create( "server" ) ;
        client = TestKeys.create( "client" ) ;
        final char[] password = "secret".toCharArray() ;
        final KeyStore keys = KeyStore.getInstance( "PKCS12" ) ;
        // Loading with null makes an empty in-memory store; a KeyStore throws KeyStoreException on
        // setKeyEntry until it has been loaded.
        keys.load( null, null ) ;
        keys.setKeyEntry( "server", server.getPrivateKey(), password, server.getCertificateChain() ) ;
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() ) ;
        // The key manager needs the same password that protected the entry when it was added.
        kmf.init( keys, password ) ;
        final KeyStore trusted = KeyStore.getInstance( "PKCS12" ) ;
        trusted.load( null, null ) ;
        // The client certificate is the only trusted entry, so any other client chain fails the
        // handshake.
        trusted.setCertificateEntry( "client", client.getCertificate() ) ;
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() ) ;
        tmf.init( trusted ) ;
        final SSLContext context = SSLContext.getInstance( "TLS" ) ;
        context.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null ) ;

        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        https = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 ) ;
        https.setHttpsConfigurator( new HttpsConfigurator( context )
        {
            public void configure( final HttpsParameters params )
            {
                // configure runs for each connection, and needing client authentication makes the
                // handshake fail when the client presents no trusted certificate.
                final SSLParameters ssl = getSSLContext().getDefaultSSLParameters() ;
                ssl.setNeedClientAuth( true ) ;
                params.setSSLParameters( ssl ) ;
            }
        } ) ;
        https.createContext( "/echo", exchange ->
        {
            final byte[] bytes = exchange.getRequestBody().readAllBytes() ;
            // The response length equals the request length, 5 for "hello"; an empty request would
            // pass 0, which HttpServer takes to mean a chunked response.
            exchange.sendResponseHeaders( 200, bytes.length ) ;
            exchange.getResponseBody().write( bytes ) ;
            exchange.close() ;
        } ) ;
        https.start() ;
        // The URL is built from the port actually bound.
        url = "https://127.0.0.1:" + https.getAddress().getPort() + "/echo" ;
    }

    @AfterClass
    public static void stop()
    {
        https.stop( 0 ) ;
    }

    private static ServerResponse post( final Properties headers ) throws IOException
    {
        // Content-Type goes into the same Properties that carry the TLS entries, and each call
        // makes a new HttpsHandler, so no TLS state carries over between tests.
        headers.setProperty( "Content-Type", "text/plain" ) ;
        return new HttpsHandler( new Properties() ).invoke( url, headers,
                new ByteArrayInputStream( "hello".getBytes( StandardCharsets.UTF_8 ) ) ) ;
    }

    @Test
    public void trustedServerWithClientCertificate() throws Exception
    {
        final Properties headers = new Properties() ;
        // put is used instead of setProperty because these values are DER byte arrays, not
        // strings; the server certificate itself is the root the client trusts.
        headers.put( "wssdk.ssl.root.ca.certs", new byte[][] { server.getCertificate().getEncoded() } ) ;
        headers.put( "wssdk.ssl.cert.chain", new byte[][] { client.getCertificate().getEncoded() } ) ;
        headers.put( "wssdk.ssl.private.key", client.getPrivateKey().getEncoded() ) ;
        final ServerResponse response = post( headers ) ;
        // The status is kept as an Integer under http.status, so it is compared with an Integer.
        assertEquals( Integer.valueOf( 200 ), response._getProperties().get( "http.status" ) ) ;
        assertEquals( "hello", response.toString( "UTF-8" ) ) ;
    }

    @Test( expected = IOException.class )
    public void serverOfAnotherRootIsRefused() throws Exception
    {
        // the client's self-signed certificate did not issue the server's
        final Properties headers = new Properties() ;
        // No client key is sent; the test expects an IOException because the server certificate
        // does not chain to this root.
        headers.put( "wssdk.ssl.root.ca.certs", new byte[][] { client.getCertificate().getEncoded() } ) ;
        post( headers ) ;
    }

    @Test
    public void withoutParametersTheJdkFactoryRefusesTheServer() throws Exception
    {
        try
        {
            post( new Properties() ) ;
            fail( "the JDK's cacerts do not hold the server's certificate" ) ;
        }
        catch ( final IOException e )
        {
            // String.valueOf guards against a null message, and the exception itself is the
            // failure message.
            assertTrue( String.valueOf( e ), String.valueOf( e.getMessage() ).contains( "PKIX path building failed" ) ) ;
        }
    }
}
