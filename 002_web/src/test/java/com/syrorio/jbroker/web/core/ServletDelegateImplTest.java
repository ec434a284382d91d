/*
 * Runs EchoSkeleton servlets in an embedded Jetty server and drives them end to end through the
 * provider's http transport. The tests check status codes, content types, envelopes, attachments,
 * faults, GET pages and XML signatures. start registers one skeleton class under three paths with
 * different init parameters, and once the server runs it sets signature properties on the /signed
 * instance. The post helpers send raw bytes, and parse and body read the buffered reply back into
 * DOM, so each test sees what went over the wire. The server, the /doc servlet and the key pair
 * are shared by all tests.
 */
package com.syrorio.jbroker.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.jbroker.web.TestKeys;
import com.syrorio.jbroker.web.portable.ApplicationException;
import com.syrorio.jbroker.web.portable.DOMMessage;
import com.syrorio.jbroker.web.portable.DOMSkeleton;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.soap.SOAPHandler;
import com.syrorio.jbroker.web.xml.rpc.handler.ServerSignatureHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class ServletDelegateImplTest
{
    private static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/" ;
    private static Server server ;
    private static String base ;
    /**
     * Kept so a test can set properties, such as the WSDL text, on the running /doc servlet.
     */
    private static EchoSkeleton doc ;
    /**
     * One key pair serves both sides: the /signed servlet signs and validates with it, and the
     * signing test signs its own request with it, so the configured certificate matches.
     */
    private static KeyStore.PrivateKeyEntry key ;

    /** Echoes the request; a <code>detail</code> body is thrown back, a <code>oneway</code> body gets no response. */
    public static class EchoSkeleton extends DOMSkeleton
    {
        /**
         * Document style is the default; only the init parameter style equal to rpc switches it,
         * as /rpc sets.
         */
        protected boolean isDocument()
        {
            return !"rpc".equals( _getProperty( "style" ) ) ;
        }

        public DOMMessage invoke( final DOMMessage request ) throws ApplicationException
        {
            final Element[] body = request.getBodyElements() ;
            // An empty body gives the name "", which matches neither case below and is echoed as
            // it is.
            final String name = body.length > 0 ? body[0].getLocalName() : "" ;
            if ( name.equals( "detail" ) )
            {
                // The first body element becomes the fault detail; the faults test expects
                // faultstring failed and the F element inside it.
                throw new ApplicationException( body[0], "failed", null ) ;
            }
            final DOMMessage response = new DOMMessage() ;
            // A oneway body leaves the response empty, which the one-way test sees as status 202
            // with no bytes.
            if ( !name.equals( "oneway" ) )
            {
                // Echoing the request headers matters for the signing test: the request signature
                // is removed during validation, so only the one added to the response remains.
                response.setHeaderElements( request.getHeaderElements() ) ;
                response.setBodyElements( body ) ;
                response.setAttachments( request.getAttachments() ) ;
            }
            return response ;
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the server pick a free port; the real port is read after start to build
        // base.
        server = new Server( 0 ) ;
        final ServletContextHandler context = new ServletContextHandler() ;
        final ServletHolder docHolder = context.addServlet( EchoSkeleton.class, "/doc" ) ;
        final ServletHolder rpc = context.addServlet( EchoSkeleton.class, "/rpc" ) ;
        // The /rpc servlet decodes SOAP encoding, answers in ISO-8859-1 and turns off the test
        // page, which the rpc and GET tests check.
        rpc.setInitParameter( "style", "rpc" ) ;
        rpc.setInitParameter( "encodingURI", SOAP_ENC ) ;
        rpc.setInitParameter( "wssdk.response.charset", "ISO-8859-1" ) ;
        rpc.setInitParameter( "wssdk.test.disable", "true" ) ;
        final ServletHolder signed = context.addServlet( EchoSkeleton.class, "/signed" ) ;
        server.setHandler( context ) ;
        server.start() ;
        base = "http://127.0.0.1:" + ( (ServerConnector)server.getConnectors()[0] ).getLocalPort() ;
        // getServlet after start returns the instance that serves requests, so properties set on
        // it take effect.
        doc = (EchoSkeleton)docHolder.getServlet() ;
        key = TestKeys.create( "server" ) ;
        final EchoSkeleton s = (EchoSkeleton)signed.getServlet() ;
        // These are set as servlet properties, not init parameters, because the key and
        // certificate are objects rather than strings.
        s._setProperty( ServerSignatureHandler.SIGN_OUTGOING, Boolean.TRUE ) ;
        s._setProperty( ServerSignatureHandler.VALIDATE_INCOMING, Boolean.TRUE ) ;
        s._setProperty( ServerSignatureHandler.PRIVATE_KEY, key.getPrivateKey() ) ;
        s._setProperty( ServerSignatureHandler.CERTIFICATE, key.getCertificate() ) ;
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop() ;
    }

    private static String envelope( final String header, final String body )
    {
        // A null header leaves out the Header element; for example envelope(null, "<a/>") gives an
        // Envelope holding only a Body with <a/>.
        return "<e:Envelope xmlns:e='" + SOAPHandler.ENVELOPE_NS + "'>"
                + ( header == null ? "" : "<e:Header>" + header + "</e:Header>" )
                + "<e:Body>" + body + "</e:Body></e:Envelope>" ;
    }

    private static ServerResponse post( final String path, final String type, final byte[] body ) throws Exception
    {
        final Properties headers = new Properties() ;
        headers.setProperty( "Content-Type", type ) ;
        // The http transport returns non-2xx replies as normal responses, so status codes and
        // fault bodies can be checked.
        return Provider.getProvider().getTransportHandler( "http" ).invoke( base + path, headers,
                new ByteArrayInputStream( body ) ) ;
    }

    private static ServerResponse post( final String path, final String envelope ) throws Exception
    {
        return post( path, "text/xml; charset=UTF-8", envelope.getBytes( StandardCharsets.UTF_8 ) ) ;
    }

    private static Element parse( final ServerResponse response ) throws Exception
    {
        return Util.newDocumentBuilderFactory().newDocumentBuilder()
                .parse( new ByteArrayInputStream( response.toByteArray() ) ).getDocumentElement() ;
    }

    private static Element[] body( final ServerResponse response ) throws Exception
    {
        // SOAPHandler ignores its provider argument, so null works here.
        return new SOAPHandler( null ).getBodyEntries( parse( response ) ) ;
    }

    private static Object status( final ServerResponse response )
    {
        // HttpHandler stores the status as an Integer, so assertEquals(200, status(r)) compares
        // two Integers with equals.
        return response._getProperties().get( "http.status" ) ;
    }

    @Test
    public void documentCallAnswersHeaderAndBody() throws Exception
    {
        final ServerResponse r = post( "/doc", envelope( "<h:token xmlns:h='urn:h'>t</h:token>", "<m:order xmlns:m='urn:m'>1</m:order>" ) ) ;
        assertEquals( 200, status( r ) ) ;
        // Checks the content type exactly as the server writes it, lowercase with no space, so any
        // change in formatting fails this test.
        assertEquals( "text/xml;charset=utf-8", r._getProperties().get( "http.content.type" ) ) ;
        assertEquals( "t", new SOAPHandler( null ).getHeaderEntries( parse( r ) )[0].getTextContent() ) ;
        assertEquals( "urn:m", body( r )[0].getNamespaceURI() ) ;
    }

    @Test
    public void rpcCallIsDecodedUnwrappedAndWrapped() throws Exception
    {
        // The href #r1 on b points at the multiRef with id r1, so decoding gives b the content é.
        final ServerResponse r = post( "/rpc", envelope( null,
                "<m:add xmlns:m='urn:t'><a>1</a><b href='#r1'/></m:add><multiRef id='r1'>\u00e9</multiRef>" ) ) ;
        assertEquals( "text/xml;charset=iso-8859-1", r._getProperties().get( "http.content.type" ) ) ;
        assertEquals( SOAP_ENC, parse( r ).getAttributeNS( SOAPHandler.ENVELOPE_NS, "encodingStyle" ) ) ;
        final Element[] body = body( r ) ;
        // Decoding consumes the multiRef entry, leaving only the wrapper in the body.
        assertEquals( 1, body.length ) ;
        assertEquals( "{urn:t}addResponse", "{" + body[0].getNamespaceURI() + "}" + body[0].getLocalName() ) ;
        // Trace: a contributes 1 and the resolved b contributes é, so the wrapper's text is 1é.
        assertEquals( "1\u00e9", body[0].getTextContent() ) ;
    }

    @Test
    public void attachmentsComeBackAsMultipart() throws Exception
    {
        final MimeMultipart request = new MimeMultipart( "related" ) ;
        final MimeBodyPart root = new MimeBodyPart() ;
        // The root part refers to the attachment as cid:part1, matching the Content-ID set on the
        // second part.
        root.setContent( envelope( null, "<m:order xmlns:m='urn:m' href='cid:part1'/>" ), "text/xml; charset=UTF-8" ) ;
        request.addBodyPart( root ) ;
        final MimeBodyPart note = new MimeBodyPart() ;
        note.setText( "hello" ) ;
        note.setContentID( "<part1>" ) ;
        request.addBodyPart( note ) ;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
        request.writeTo( bytes ) ;

        // getContentType may fold long parameter lists across lines; collapsing whitespace keeps
        // the value on one header line.
        final ServerResponse r = post( "/doc", request.getContentType().replaceAll( "\\s+", " " ), bytes.toByteArray() ) ;
        final String type = (String)r._getProperties().get( "http.content.type" ) ;
        // The reply's boundary is generated by the server, so only the start and the type
        // parameter are checked.
        assertTrue( type, type.startsWith( "multipart/related; boundary=" ) && type.endsWith( "; type=\"text/xml\"" ) ) ;
        final MimeMultipart response = new MimeMultipart( new ByteArrayDataSource( r.toByteArray(), type ) ) ;
        assertEquals( 2, response.getCount() ) ;
        assertTrue( response.getBodyPart( 0 ).getContentType().startsWith( "text/xml" ) ) ;
        assertEquals( "<part1>", ( (MimeBodyPart)response.getBodyPart( 1 ) ).getContentID() ) ;
        assertEquals( "hello", response.getBodyPart( 1 ).getContent() ) ;
    }

    @Test
    public void faultsAnswer500() throws Exception
    {
        // A body element named detail makes EchoSkeleton throw, which gives a Server fault that
        // carries the detail's children.
        ServerResponse r = post( "/doc", envelope( null, "<detail><F>bad</F></detail>" ) ) ;
        assertEquals( 500, status( r ) ) ;
        final Element fault = body( r )[0] ;
        assertEquals( "SOAP-ENV:Server", fault.getElementsByTagName( "faultcode" ).item( 0 ).getTextContent() ) ;
        assertEquals( "failed", fault.getElementsByTagName( "faultstring" ).item( 0 ).getTextContent() ) ;
        assertEquals( "bad", fault.getElementsByTagName( "F" ).item( 0 ).getTextContent() ) ;

        // A SOAP 1.2 envelope namespace is not the SOAP 1.1 one, so the server answers
        // VersionMismatch.
        r = post( "/doc", "<e:Envelope xmlns:e='http://www.w3.org/2003/05/soap-envelope'><e:Body/></e:Envelope>" ) ;
        assertEquals( 500, status( r ) ) ;
        assertTrue( new String( r.toByteArray(), StandardCharsets.UTF_8 ).contains( ">SOAP-ENV:VersionMismatch<" ) ) ;
    }

    @Test
    public void requestChecksAndOneWay() throws Exception
    {
        final ServerResponse r = post( "/doc", envelope( null, "<oneway/>" ) ) ;
        assertEquals( 202, status( r ) ) ;
        assertEquals( 0, r.size() ) ;
        // A non-XML content type is refused with 400.
        assertEquals( 400, status( post( "/doc", "application/json", "{}".getBytes() ) ) ) ;

        final HttpURLConnection c = (HttpURLConnection)new URL( base + "/doc" ).openConnection() ;
        c.setDoOutput( true ) ;
        // Chunked streaming sends no Content-Length, and the server answers such a request with
        // 400.
        c.setChunkedStreamingMode( 16 ) ;
        c.setRequestProperty( "Content-Type", "text/xml" ) ;
        c.getOutputStream().write( envelope( null, "<a/>" ).getBytes() ) ;
        assertEquals( 400, c.getResponseCode() ) ;

        // a request without a Content-Type is taken as text/xml
        final ServerResponse untyped = Provider.getProvider().getTransportHandler( "http" ).invoke( base + "/doc",
                new Properties(), new ByteArrayInputStream( envelope( null, "<a>1</a>" ).getBytes() ) ) ;
        assertEquals( 200, status( untyped ) ) ;
        assertEquals( "1", body( untyped )[0].getTextContent() ) ;
    }

    private static String get( final String pathAndQuery ) throws Exception
    {
        return new String( new URL( base + pathAndQuery ).openStream().readAllBytes(), StandardCharsets.UTF_8 ) ;
    }

    @Test
    public void getAnswersTheWsdlOrAPage() throws Exception
    {
        doc._setProperty( "xmlrpc.wsdl", "<definitions/>" ) ;
        // The WSDL property is served verbatim for the upper-case query, while the page at the
        // next check links to the lower-case form.
        assertEquals( "<definitions/>", get( "/doc?WSDL" ) ) ;
        assertTrue( get( "/doc" ).contains( "<a href=\"" + base + "/doc?wsdl\">" ) ) ;
        assertTrue( get( "/rpc" ).contains( "Test support is disabled" ) ) ;
    }

    @Test
    public void signedEndpointRefusesUnsignedAndTamperedRequestsAndSignsResponses() throws Exception
    {
        final String order = envelope( null, "<m:order xmlns:m='urn:m'>1</m:order>" ) ;
        // The request carries no signature, so validation fails and the server answers a Client
        // fault with 500.
        final ServerResponse unsigned = post( "/signed", order ) ;
        assertEquals( 500, status( unsigned ) ) ;
        assertTrue( new String( unsigned.toByteArray(), StandardCharsets.UTF_8 ).contains( ">SOAP-ENV:Client<" ) ) ;

        final Properties signer = new Properties() ;
        signer.put( ServerSignatureHandler.SIGN_OUTGOING, Boolean.TRUE ) ;
        signer.put( ServerSignatureHandler.PRIVATE_KEY, key.getPrivateKey() ) ;
        signer.put( ServerSignatureHandler.CERTIFICATE, key.getCertificate() ) ;
        final ServerSignatureHandler handler = new ServerSignatureHandler() ;
        handler.init( signer ) ;
        final MessageHandlerInvoker.MessageContextImpl context = new MessageHandlerInvoker.MessageContextImpl() ;
        final Element request = Util.newDocumentBuilderFactory().newDocumentBuilder()
                .parse( new ByteArrayInputStream( order.getBytes( StandardCharsets.UTF_8 ) ) ).getDocumentElement() ;
        context.setProperty( MessageHandlerInvoker.ENVELOPE_PROPERTY, request ) ;
        // The local handler signs the request: handleResponse signs whatever envelope the context
        // holds, adding a Header because the order envelope has none.
        handler.handleResponse( context ) ;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
        // The signed DOM is serialized once; these exact bytes are posted, reused by the
        // concurrent calls and altered for the tampering check.
        javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
                new javax.xml.transform.dom.DOMSource( request ), new javax.xml.transform.stream.StreamResult( bytes ) ) ;

        final ServerResponse r = post( "/signed", "text/xml", bytes.toByteArray() ) ;
        assertEquals( 200, status( r ) ) ;
        assertEquals( "1", body( r )[0].getTextContent() ) ;
        final Properties validating = new Properties() ;
        validating.put( ServerSignatureHandler.VALIDATE_INCOMING, Boolean.TRUE ) ;
        // Re-init with only validation clears the signing flag, key and certificate, so the check
        // below must use the certificate carried in the reply's signature. handleRequest throws on
        // an invalid signature, so simply returning is the assertion.
        handler.init( validating ) ;
        context.setProperty( MessageHandlerInvoker.ENVELOPE_PROPERTY, parse( r ) ) ;
        handler.handleRequest( context ) ;

        // concurrent signed calls each get one signature
        final ExecutorService pool = Executors.newFixedThreadPool( 8 ) ;
        final List<Future<ServerResponse>> calls = new ArrayList<>() ;
        for ( int i = 0 ; i < 40 ; i++ )
        {
            // Every call posts the same signed bytes, so each reply should look alike.
            calls.add( pool.submit( () -> post( "/signed", "text/xml", bytes.toByteArray() ) ) ) ;
        }
        for ( final Future<ServerResponse> call : calls )
        {
            // Exactly one SignatureValue per reply shows that the request signature was removed
            // and the response was signed once.
            assertEquals( 1, parse( call.get() ).getElementsByTagNameNS( "*", "SignatureValue" ).getLength() ) ;
        }
        pool.shutdown() ;

        // Changing the body text from 1 to 2 breaks the reference digest, so validation answers
        // false and the request is refused with a Client fault.
        final ServerResponse tampered = post( "/signed", bytes.toString( "UTF-8" ).replace( ">1<", ">2<" ) ) ;
        assertEquals( 500, status( tampered ) ) ;
        assertTrue( new String( tampered.toByteArray(), StandardCharsets.UTF_8 ).contains( ">SOAP-ENV:Client<" ) ) ;
    }
}
