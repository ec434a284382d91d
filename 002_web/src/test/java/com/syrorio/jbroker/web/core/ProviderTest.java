/*
 * Checks which encoding styles, protocol handlers and transport handlers Provider registers for
 * the default configuration and for one named test, and that an unknown name is an error. Lookups
 * go by encoding URI or alias, by protocol name or envelope QName, and by transport name.
 */
package com.syrorio.jbroker.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.soap.LiteralEncodingStyle;
import com.syrorio.jbroker.web.soap.SOAP12EncodingStyle;
import com.syrorio.jbroker.web.soap.SOAPEncodingStyle;
import com.syrorio.jbroker.web.soap.SOAPHandler;
import com.syrorio.jbroker.web.transport.http.HttpHandler;
import com.syrorio.jbroker.web.transport.http.HttpsHandler;
import com.syrorio.jbroker.web.transport.local.LoopBackHandler;

import java.util.Properties;

import org.junit.Test;

public class ProviderTest
{
    /** A protocol handler for envelopes of another namespace. */
    public static class OtherEnvelopeHandler extends SOAPHandler
    {
        public OtherEnvelopeHandler( final Properties provider )
        {
            super( provider ) ;
        }

        /**
         * Only the envelope name changes, while header, body and fault handling are inherited, so
         * a second envelope namespace can be mapped to its own handler.
         */
        public QName getEnvelopeQName()
        {
            return new QName( "urn:other", "Envelope" ) ;
        }
    }

    @Test
    public void defaultConfigurationRegistersEveryStaticComponent()
    {
        final Provider p = Provider.getProvider() ;
        assertEquals( "wssdk", p.getName() ) ;
        // A null encoding URI selects the literal style.
        assertTrue( p.getEncodingStyle( null ) instanceof LiteralEncodingStyle ) ;
        // Comparing getClass demands exactly SOAPEncodingStyle, not a subclass.
        assertEquals( SOAPEncodingStyle.class,
                p.getEncodingStyle( "http://schemas.xmlsoap.org/soap/encoding/" ).getClass() ) ;
        assertTrue( p.getEncodingStyle( "http://www.w3.org/2002/06/soap-encoding" ) instanceof SOAP12EncodingStyle ) ;
        // The alias SOAP resolves to the same style class as the SOAP encoding URI.
        assertEquals( SOAPEncodingStyle.class, p.getEncodingStyle( "SOAP" ).getClass() ) ;
        // Encoding URIs match exactly: the same URI without its trailing slash finds nothing.
        assertNull( p.getEncodingStyle( "http://schemas.xmlsoap.org/soap/encoding" ) ) ;

        assertTrue( p.getProtocolHandler( "SOAP" ) instanceof SOAPHandler ) ;
        // Protocol names match regardless of case, and lookup by name or by envelope QName answers
        // the same instance, not merely an equal one.
        assertSame( p.getProtocolHandler( "soap" ),
                p.getProtocolHandler( new QName( SOAPHandler.ENVELOPE_NS, "Envelope" ) ) ) ;

        // Class equality rules out HttpsHandler, which extends HttpHandler.
        assertEquals( HttpHandler.class, p.getTransportHandler( "HTTP" ).getClass() ) ;
        assertTrue( p.getTransportHandler( "https" ) instanceof HttpsHandler ) ;
        assertTrue( p.getTransportHandler( "local" ) instanceof LoopBackHandler ) ;
    }

    @Test
    public void resourceConfigurationIsLoadedUnderItsOwnName()
    {
        final Provider p = Provider.getProvider( "test" ) ;
        assertTrue( p.getTransportHandler( "local" ) instanceof LoopBackHandler ) ;
        // Nothing from the default configuration carries over: there is no http transport and no
        // default encoding style.
        assertNull( p.getTransportHandler( "http" ) ) ;
        assertNull( p.getEncodingStyle( null ) ) ;
        assertTrue( p.getProtocolHandler( new QName( SOAPHandler.ENVELOPE_NS, "Envelope" ) ) instanceof SOAPHandler ) ;
        // urn:other envelopes go to OtherEnvelopeHandler, while the SOAP 1.1 namespace still maps
        // to SOAPHandler.
        assertTrue( p.getProtocolHandler( new QName( "urn:other", "Envelope" ) ) instanceof OtherEnvelopeHandler ) ;
    }

    @Test
    public void unknownProviderIsAnError()
    {
        try
        {
            Provider.getProvider( "nope" ) ;
            // Reaching fail means no exception was thrown. The exact message text is part of the
            // checked behavior.
            fail() ;
        }
        catch ( final ServiceException e )
        {
            assertEquals( "no provider configuration named nope", e.getMessage() ) ;
        }
    }
}
