/*
 * Splits a multipart/related request body into one root part, kept as bytes with its content type,
 * and a map of the other parts' data handlers keyed by Content-ID. The constructor reads
 * everything in one pass over the parts. The root is the first part whose Content-ID equals the
 * start parameter, or simply the first part when start is absent. getRootPart wraps the stored
 * bytes in a new stream on each call, so the envelope can be read more than once.
 */
package com.syrorio.jbroker.web.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A <code>multipart/related</code> message: the root part (the one named by the
 * <code>start</code> parameter, else the first) holds the envelope, and every other part is an
 * attachment, a <code>DataHandler</code> keyed by its Content-ID without the angle brackets.
 */
class MultipartRequest
{
    private byte[] _root ;
    private String _rootContentType ;
    private final Map _attachments = new HashMap() ;

    static boolean isMultipart( final String contentType )
    {
        // Case-insensitive prefix test, so "Multipart/Related; type=..." with parameters still
        // matches; a null type answers false.
        return contentType != null && contentType.toLowerCase().startsWith( "multipart/related" ) ;
    }

    MultipartRequest( final InputStream in, final String contentType ) throws IOException
    {
        try
        {
            final MimeMultipart multipart = new MimeMultipart( new ByteArrayDataSource( in, contentType ) ) ;
            final String start = new ContentType( contentType ).getParameter( "start" ) ;
            for ( int i = 0 ; i < multipart.getCount() ; i++ )
            {
                final MimeBodyPart part = (MimeBodyPart)multipart.getBodyPart( i ) ;
                final String cid = part.getContentID() ;
                // Once _root is set this test fails, so a later part repeating the start id lands
                // among the attachments.
                if ( _root == null && ( start == null || start.equals( cid ) ) )
                {
                    _root = part.getInputStream().readAllBytes() ;
                    _rootContentType = part.getContentType() ;
                }
                else if ( cid != null )
                {
                    // Parts with no Content-ID are dropped. For the others one leading < and one
                    // trailing > are cut, so "<a1@x>" is stored as "a1@x".
                    _attachments.put( cid.replaceAll( "^<|>$", "" ), part.getDataHandler() ) ;
                }
            }
            // Reached when start matches no part's Content-ID.
            if ( _root == null )
            {
                throw new IOException( "no root part in the multipart message" ) ;
            }
        }
        catch ( final MessagingException e )
        {
            throw new IOException( "unable to read the multipart message: " + e.getMessage(), e ) ;
        }
    }

    InputStream getRootPart()
    {
        return new ByteArrayInputStream( _root ) ;
    }

    String getRootContentType()
    {
        return _rootContentType ;
    }

    Map getAttachments()
    {
        return _attachments ;
    }
}
