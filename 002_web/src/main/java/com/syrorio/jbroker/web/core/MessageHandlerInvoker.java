/*
 * Serves one request from start to end. It splits the attachments off a multipart body, picks the
 * charset, parses the envelope and finds the protocol handler by the envelope's qualified name.
 * Then it lets the handler chain vet the request, calls the service through the invoke handler,
 * and writes the reply or a fault after the chain has seen it. The ServerResponse carries the
 * bytes and also the properties the caller reads: content type, fault and one-way flags. Only
 * static helpers are here; the message context is the state shared with the chain.
 */
package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.portable.ApplicationException;
import com.syrorio.jbroker.web.portable.DOMMessage;
import com.syrorio.jbroker.web.portable.InvokeHandler;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.portable.StreamFactory;
import com.syrorio.jbroker.web.spi.ProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.XMLConstants;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.MessageContext;

import org.w3c.dom.Element;

/**
 * Runs a received message through the protocol handler, the handler chain and the service, and
 * writes the response.
 */
public final class MessageHandlerInvoker
{
    /** The message context property holding the envelope element. */
    public static final String ENVELOPE_PROPERTY = "wssdk.envelope" ;

    private MessageHandlerInvoker()
    {
    }

    /** Answers the charset parameter of a content type, or null. */
    public static String getCharset( final String contentType )
    {
        try
        {
            // For text/xml; charset=UTF-8 this answers UTF-8. For text/xml, a null type or a type
            // the mail parser rejects, it answers null, and the caller then falls back to UTF-8.
            return contentType == null ? null : new ContentType( contentType ).getParameter( "charset" ) ;
        }
        catch ( final javax.mail.internet.ParseException e )
        {
            return null ;
        }
    }

    /**
     * Handles one request.
     *
     * @param headers The request headers: Content-Type, SOAPAction and
     *                <code>wssdk.response.charset</code>.
     * @return The response, with the property <code>http.content.type</code>, and
     *         <code>hasFault</code> or <code>oneWayOperation</code> where they apply.
     */
    public static ServerResponse invokeServerMessageHandlers( InputStream in, final Properties headers,
            final HandlerChain chain, final Provider provider, final InvokeHandler handler )
            throws IOException
    {
        String contentType = headers.getProperty( "Content-Type" ) ;
        Map attachments = new HashMap() ;
        // For a multipart body, the envelope comes from the root part with that part's own content
        // type, and the other parts become the attachments handed to the service.
        if ( MultipartRequest.isMultipart( contentType ) )
        {
            final MultipartRequest multipart = new MultipartRequest( in, contentType ) ;
            in = multipart.getRootPart() ;
            contentType = multipart.getRootContentType() ;
            attachments = multipart.getAttachments() ;
        }
        String charset = getCharset( contentType ) ;
        if ( charset == null )
        {
            charset = "UTF-8" ;
        }
        final StreamFactoryImpl factory = new StreamFactoryImpl() ;
        factory.setProperty( StreamFactory.CHARSET, charset ) ;
        // The decoding style follows the handler's encodingURI property, so each endpoint decodes
        // its body entries in its own way.
        factory.setProperty( StreamFactory.ENCODING_URI,
                ( (ServiceObject)handler )._getProperty( "encodingURI" ) ) ;
        final com.syrorio.jbroker.web.portable.InputStream istream = factory.createInputStream( in ) ;
        final Element envelope = istream.readEnvelope() ;

        final ServerResponse response = new ServerResponse() ;
        final MessageContextImpl context = new MessageContextImpl() ;
        context.setProperty( ENVELOPE_PROPERTY, envelope ) ;
        // An envelope whose namespace and name match no protocol handler is answered by the soap
        // handler with a VersionMismatch fault, and neither the chain nor the service runs.
        ProtocolHandler protocol = provider.getProtocolHandler(
                new QName( envelope.getNamespaceURI(), envelope.getLocalName() ) ) ;
        Element reply = null ;
        Map replyAttachments = null ;
        // fault starts true and is cleared only on a normal service reply. The VersionMismatch
        // path, a chain that stops the request and either caught exception all count as faults.
        boolean fault = true ;
        if ( protocol == null )
        {
            protocol = provider.getProtocolHandler( "soap" ) ;
            reply = protocol.createFault( "VersionMismatch", "unsupported envelope {"
                    + envelope.getNamespaceURI() + "}" + envelope.getLocalName(), null, null ) ;
        }
        else
        {
            try
            {
                // The chain sees the request envelope before the service does; a false answer
                // skips the service entirely.
                if ( chain != null && !chain.handleRequest( context ) )
                {
                    // A handler that stops the request leaves the response in the context.
                    reply = (Element)context.getProperty( ENVELOPE_PROPERTY ) ;
                }
                else
                {
                    final DOMMessage request = new DOMMessage() ;
                    // The service gets its own HashMap of the headers, so changes to that map do
                    // not reach the caller's Properties.
                    request.setProperties( new HashMap( headers ) ) ;
                    request.setHeaderElements( protocol.getHeaderEntries( envelope ) ) ;
                    request.setBodyElements( istream.decode( protocol.getBodyEntries( envelope ) ) ) ;
                    request.setAttachments( attachments ) ;
                    final DOMMessage result = handler._invoke( request ) ;
                    // A result with no non-null body or header element is a one-way operation. The
                    // response goes back with no body, no content type and no chain response step.
                    if ( isEmpty( result.getBodyElements() ) && isEmpty( result.getHeaderElements() ) )
                    {
                        response._getProperties().put( "oneWayOperation", Boolean.TRUE ) ;
                        return response ;
                    }
                    reply = protocol.createEnvelope( result.getHeaderElements(), result.getBodyElements() ) ;
                    replyAttachments = result.getAttachments() ;
                    fault = false ;
                }
            }
            catch ( final ApplicationException e )
            {
                // ApplicationException becomes a Server fault carrying its detail and actor;
                // JAXRPCException becomes a Client fault with only its message. Any other
                // exception leaves this method.
                reply = protocol.createFault( "Server", e.getMessage(), e.getDetail(), e.getActor() ) ;
            }
            catch ( final JAXRPCException e )
            {
                reply = protocol.createFault( "Client", e.getMessage(), null, null ) ;
            }
        }
        if ( fault )
        {
            response._getProperties().put( "hasFault", Boolean.TRUE ) ;
        }

        // The reply charset may differ from the request's: wssdk.response.charset wins if present;
        // otherwise the request charset is used, itself UTF-8 by default.
        String responseCharset = headers.getProperty( "wssdk.response.charset" ) ;
        if ( responseCharset == null )
        {
            responseCharset = charset ;
        }
        factory.setProperty( StreamFactory.CHARSET, responseCharset ) ;
        factory.setProperty( StreamFactory.SCHEMA_URI, XMLConstants.W3C_XML_SCHEMA_NS_URI ) ;
        final OutputStream ostream = factory.createOutputStream() ;
        ostream.setEnvelope( reply ) ;
        // The chain gets the reply in the context before anything is written. A fault, including
        // one that a stopping handler left, goes to handleFault, and a normal reply goes to
        // handleResponse.
        if ( chain != null )
        {
            context.setProperty( ENVELOPE_PROPERTY, reply ) ;
            if ( fault )
            {
                chain.handleFault( context ) ;
            }
            else
            {
                chain.handleResponse( context ) ;
            }
        }

        final String xmlType = "text/xml; charset=" + responseCharset ;
        // Without attachments the envelope is written straight into the response as text/xml; with
        // attachments it is first serialized to bytes so it can become the root part.
        if ( replyAttachments == null || replyAttachments.isEmpty() )
        {
            ostream.writeTo( response ) ;
            response._getProperties().put( "http.content.type", xmlType ) ;
        }
        else
        {
            final ByteArrayOutputStream xml = new ByteArrayOutputStream() ;
            ostream.writeTo( xml ) ;
            writeMultipart( response, xml.toByteArray(), xmlType, replyAttachments ) ;
        }
        return response ;
    }

    /**
     * Writes the envelope and the attachments as <code>multipart/related</code>, binary, each
     * attachment with its key as Content-ID.
     */
    private static void writeMultipart( final ServerResponse response, final byte[] xml,
            final String xmlType, final Map attachments ) throws IOException
    {
        try
        {
            // The envelope is added first, with no Content-ID, so it is the root part a client
            // reads as part 0; the attachments follow in the map's iteration order.
            final MimeMultipart multipart = new MimeMultipart( "related" ) ;
            final MimeBodyPart root = new MimeBodyPart() ;
            root.setDataHandler( new DataHandler( new ByteArrayDataSource( xml, xmlType ) ) ) ;
            addPart( multipart, root, xmlType, null ) ;
            for ( final Iterator i = attachments.entrySet().iterator() ; i.hasNext() ; )
            {
                final Map.Entry e = (Map.Entry)i.next() ;
                final DataHandler data = (DataHandler)e.getValue() ;
                final MimeBodyPart part = new MimeBodyPart() ;
                part.setDataHandler( data ) ;
                addPart( multipart, part, data.getContentType(), (String)e.getKey() ) ;
            }
            multipart.writeTo( response ) ;
            // The boundary is read back from the content type the library generated, so the
            // response header names the same boundary the body used; the type parameter marks the
            // root as XML.
            final String boundary = new ContentType( multipart.getContentType() ).getParameter( "boundary" ) ;
            response._getProperties().put( "http.content.type",
                    "multipart/related; boundary=\"" + boundary + "\"; type=\"text/xml\"" ) ;
        }
        catch ( final MessagingException e )
        {
            throw new IOException( "unable to write the multipart response: " + e.getMessage(), e ) ;
        }
    }

    private static void addPart( final MimeMultipart multipart, final MimeBodyPart part,
            final String type, final String cid ) throws MessagingException
    {
        part.setHeader( "Content-Type", type ) ;
        // Marking each part binary keeps the mail library from choosing another transfer encoding,
        // so the bytes go out unchanged.
        part.setHeader( "Content-Transfer-Encoding", "binary" ) ;
        if ( cid != null )
        {
            // A key attachment_1 becomes the Content-ID <attachment_1>, the form that a
            // cid:attachment_1 reference in the envelope points to.
            part.setContentID( "<" + cid + ">" ) ;
        }
        multipart.addBodyPart( part ) ;
    }

    private static boolean isEmpty( final Element[] elements )
    {
        // A null array, an empty one and one holding only nulls all count as empty; {null,
        // element} does not.
        for ( int i = 0 ; elements != null && i < elements.length ; i++ )
        {
            if ( elements[i] != null )
            {
                return false ;
            }
        }
        return true ;
    }

    /** A message context: properties in a map. */
    public static final class MessageContextImpl extends HashMap implements MessageContext
    {
        public void setProperty( final String name, final Object value )
        {
            put( name, value ) ;
        }

        public Object getProperty( final String name )
        {
            return get( name ) ;
        }

        public void removeProperty( final String name )
        {
            remove( name ) ;
        }

        public boolean containsProperty( final String name )
        {
            return containsKey( name ) ;
        }

        public Iterator getPropertyNames()
        {
            // The iterator runs over the live key set, so it reflects the properties as they stand
            // when it is walked.
            return keySet().iterator() ;
        }
    }
}
