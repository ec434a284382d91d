/*
 * Tests StreamFactoryImpl, which is configured through setProperty and then creates either an
 * input stream that parses bytes into an envelope and decodes body entries, or an output stream
 * that writes an envelope given by setEnvelope to a byte stream. The first test checks that
 * ISO-8859-1 bytes are read in that charset and that two href references to one multiRef both come
 * back filled with its content. The second checks the written declaration, prefixes, encodingStyle
 * and a non-ASCII fault string. The third checks that an output stream cannot be created without a
 * schema URI.
 */
package com.syrorio.jbroker.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.portable.StreamFactory;
import com.syrorio.jbroker.web.soap.SOAPHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;
import org.w3c.dom.Element;

public class StreamFactoryImplTest
{
    private static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/" ;

    @Test
    public void inputStreamReadsTheCharsetAndResolvesMultiReferences() throws Exception
    {
        // Children a and b of the operation both point by href to multiRef r1, which sits beside
        // the operation in the Body.
        final String xml = "<e:Envelope xmlns:e='" + SOAPHandler.ENVELOPE_NS + "'><e:Body>"
                + "<m:op xmlns:m='urn:t'><a href='#r1'/><b href='#r1'/></m:op>"
                + "<multiRef id='r1' kind='x'><v>caf\u00e9</v></multiRef></e:Body></e:Envelope>" ;
        final StreamFactoryImpl factory = new StreamFactoryImpl() ;
        // In ISO-8859-1 the é of the sample is the single byte 0xE9, which UTF-8 would not decode
        // to é, so the text assertion below shows that this charset was used.
        factory.setProperty( StreamFactory.CHARSET, "ISO-8859-1" ) ;
        factory.setProperty( StreamFactory.ENCODING_URI, SOAP_ENC ) ;
        final InputStream in = factory.createInputStream(
                new ByteArrayInputStream( xml.getBytes( StandardCharsets.ISO_8859_1 ) ) ) ;
        final Element envelope = in.readEnvelope() ;

        final Element[] body = in.decode( new SOAPHandler( new Properties() ).getBodyEntries( envelope ) ) ;
        // Only the operation counts after decoding, so the multiRef is not returned as a body
        // entry of its own.
        assertEquals( 1, body.length ) ;
        final Element[] parts = Util.getChildElements( body[0] ) ;
        // Both a and b must pass all three checks: each gets r1's text and its kind attribute, and
        // loses href, for which DOM getAttribute gives "" when it is absent.
        for ( int i = 0 ; i < parts.length ; i++ )
        {
            assertEquals( "caf\u00e9", parts[i].getTextContent() ) ;
            assertEquals( "x", parts[i].getAttribute( "kind" ) ) ;
            assertEquals( "", parts[i].getAttribute( "href" ) ) ;
        }
    }

    @Test
    public void outputStreamWritesTheCharsetSchemaPrefixesAndEncodingStyle() throws Exception
    {
        final StreamFactoryImpl factory = new StreamFactoryImpl() ;
        factory.setProperty( StreamFactory.CHARSET, "ISO-8859-1" ) ;
        factory.setProperty( StreamFactory.ENCODING_URI, SOAP_ENC ) ;
        factory.setProperty( StreamFactory.SCHEMA_URI, "http://www.w3.org/2001/XMLSchema" ) ;
        // The é fault string must appear below as a literal ISO-8859-1 character, so an output
        // that escaped it as a character reference would fail.
        final Element envelope = new SOAPHandler( new Properties() ).createFault( "Server", "\u00e9", null, null ) ;
        final OutputStream out = factory.createOutputStream() ;
        out.setEnvelope( envelope ) ;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
        out.writeTo( bytes ) ;

        final String text = new String( bytes.toByteArray(), StandardCharsets.ISO_8859_1 ) ;
        // The whole output is the failure message, so a broken declaration shows what was written.
        assertTrue( text, text.startsWith( "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"" ) ) ;
        assertTrue( text.contains( "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" ) ) ;
        // The xsi prefix is expected even though only the XML Schema URI was set.
        assertTrue( text.contains( "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" ) ) ;
        assertTrue( text.contains( "SOAP-ENV:encodingStyle=\"" + SOAP_ENC + "\"" ) ) ;
        assertTrue( text.contains( "<faultstring>\u00e9</faultstring>" ) ) ;
    }

    @Test
    public void outputStreamNeedsTheSchemaUri()
    {
        try
        {
            // A new factory has no properties set, so the schema URI is missing.
            new StreamFactoryImpl().createOutputStream() ;
            fail() ;
        }
        catch ( final IllegalArgumentException e )
        {
            // The message is compared word for word, so changing it in StreamFactoryImpl breaks
            // this test.
            assertEquals( "the XML Schema URI must be set before an output stream is created", e.getMessage() ) ;
        }
    }
}
