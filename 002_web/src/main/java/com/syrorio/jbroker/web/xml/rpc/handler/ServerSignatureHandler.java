/*
 * Signs and checks XML Signatures on envelopes reached through the message context's envelope
 * property, changing that DOM in place. init reads four properties into fields that the handle
 * methods consult: handleRequest validates when validation is on, and handleResponse and
 * handleFault sign when signing is on. Both always answer true; a refusal is a thrown
 * JAXRPCException. Validation consumes the Signature element it checked, and signing adds a Header
 * when the envelope has none.
 */
package com.syrorio.jbroker.web.xml.rpc.handler;

import com.syrorio.jbroker.web.core.MessageHandlerInvoker;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Signs outgoing envelopes and validates incoming ones with XML Signature: an enveloped
 * signature over the whole envelope (exclusive canonicalization, RSA with SHA-256), placed in
 * the SOAP Header and carrying the signer's certificate. Properties:
 * <code>wssdk.signature.sign.outgoing</code> and <code>wssdk.signature.validate.incoming</code>
 * (Booleans), <code>wssdk.signature.private.key</code> (a <code>PrivateKey</code>) and
 * <code>wssdk.signature.certificate</code> (an <code>X509Certificate</code>). A request is
 * validated with the certificate it carries, else the configured one; a request without a valid
 * signature is refused with a <code>JAXRPCException</code>.
 */
public class ServerSignatureHandler extends GenericHandler
{
    public static final String SIGN_OUTGOING = "wssdk.signature.sign.outgoing" ;
    public static final String VALIDATE_INCOMING = "wssdk.signature.validate.incoming" ;
    public static final String PRIVATE_KEY = "wssdk.signature.private.key" ;
    public static final String CERTIFICATE = "wssdk.signature.certificate" ;

    private boolean _sign ;
    private boolean _validate ;
    private PrivateKey _key ;
    private X509Certificate _certificate ;

    /**
     * Each call replaces all four fields. Missing or non-Boolean flags become false and missing
     * objects become null, so a later init with fewer properties clears the others. A value of the
     * wrong type throws ClassCastException.
     */
    public void init( final Properties properties )
    {
        _sign = Boolean.TRUE.equals( properties.get( SIGN_OUTGOING ) ) ;
        _validate = Boolean.TRUE.equals( properties.get( VALIDATE_INCOMING ) ) ;
        _key = (PrivateKey)properties.get( PRIVATE_KEY ) ;
        _certificate = (X509Certificate)properties.get( CERTIFICATE ) ;
    }

    public QName[] getHeaders()
    {
        return new QName[0] ;
    }

    public boolean handleRequest( final MessageContext context )
    {
        if ( _validate )
        {
            validate( (Element)context.getProperty( MessageHandlerInvoker.ENVELOPE_PROPERTY ) ) ;
        }
        return true ;
    }

    public boolean handleResponse( final MessageContext context )
    {
        if ( _sign )
        {
            sign( (Element)context.getProperty( MessageHandlerInvoker.ENVELOPE_PROPERTY ) ) ;
        }
        return true ;
    }

    /**
     * When signing is on, faults are signed the same way as responses.
     */
    public boolean handleFault( final MessageContext context )
    {
        return handleResponse( context ) ;
    }

    private void sign( final Element envelope )
    {
        try
        {
            // Normalizes the DOM, for example merging adjacent text nodes, before the digest is
            // computed.
            envelope.getOwnerDocument().normalizeDocument() ;
            // The Header is found by local name only, ignoring its namespace.
            Element header = firstChild( envelope, "Header" ) ;
            if ( header == null )
            {
                // The new Header takes the envelope's namespace and prefix: prefix e gives
                // e:Header, and no prefix gives Header.
                header = envelope.getOwnerDocument().createElementNS( envelope.getNamespaceURI(),
                        envelope.getPrefix() == null ? "Header" : envelope.getPrefix() + ":Header" ) ;
                // It is inserted before the first element child, normally the Body. If the
                // envelope has no element child, insertBefore with a null reference appends it.
                envelope.insertBefore( header, firstChild( envelope, null ) ) ;
            }
            final XMLSignatureFactory factory = XMLSignatureFactory.getInstance( "DOM" ) ;
            // The enveloped transform removes the Signature element from the digest input, so
            // placing it inside the signed envelope does not alter the digest.
            final List transforms = List.of(
                    factory.newTransform( Transform.ENVELOPED, (TransformParameterSpec)null ),
                    factory.newTransform( CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec)null ) ) ;
            // The empty URI references the whole document containing the envelope.
            final Reference reference = factory.newReference( "",
                    factory.newDigestMethod( DigestMethod.SHA256, null ), transforms, null, null ) ;
            final SignedInfo info = factory.newSignedInfo(
                    factory.newCanonicalizationMethod( CanonicalizationMethod.EXCLUSIVE,
                            (C14NMethodParameterSpec)null ),
                    factory.newSignatureMethod( SignatureMethod.RSA_SHA256, null ),
                    Collections.singletonList( reference ) ) ;
            final KeyInfoFactory keys = factory.getKeyInfoFactory() ;
            // The certificate travels in KeyInfo, which validate reads back to find the public
            // key.
            final KeyInfo keyInfo = keys.newKeyInfo( Collections.singletonList(
                    keys.newX509Data( Collections.singletonList( _certificate ) ) ) ) ;
            // DOMSignContext with the header as parent appends the Signature as the last child of
            // the Header.
            factory.newXMLSignature( info, keyInfo ).sign( new DOMSignContext( _key, header ) ) ;
        }
        catch ( final Exception e )
        {
            // Any failure, such as a null key or certificate, is wrapped with the cause's
            // toString.
            throw new JAXRPCException( "unable to sign the response: " + e ) ;
        }
    }

    private void validate( final Element envelope )
    {
        // Searches all descendants, so a Signature anywhere in the envelope counts, but only the
        // first one found is checked.
        final NodeList signatures = envelope.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature" ) ;
        boolean valid = false ;
        try
        {
            // With no Signature, valid stays false and the refusal at the check below follows.
            if ( signatures.getLength() > 0 )
            {
                final NodeList carried = ( (Element)signatures.item( 0 ) )
                        .getElementsByTagNameNS( XMLSignature.XMLNS, "X509Certificate" ) ;
                // The MIME decoder tolerates line breaks in the base64 text. When no certificate
                // is carried and none is configured, getPublicKey fails with NullPointerException,
                // which is caught and reported as an invalid signature.
                final X509Certificate certificate = carried.getLength() == 0 ? _certificate
                        : (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate(
                                new ByteArrayInputStream( Base64.getMimeDecoder().decode(
                                        carried.item( 0 ).getTextContent() ) ) ) ;
                final DOMValidateContext context = new DOMValidateContext(
                        KeySelector.singletonKeySelector( certificate.getPublicKey() ), signatures.item( 0 ) ) ;
                // validate checks the signature value and each reference digest and answers false
                // on a mismatch, for example when body text was changed after signing.
                valid = XMLSignatureFactory.getInstance( "DOM" ).unmarshalXMLSignature( context )
                        .validate( context ) ;
            }
        }
        catch ( final Exception e )
        {
            // getMessage may be null, in which case the text ends in null.
            throw new JAXRPCException( "invalid request signature: " + e.getMessage() ) ;
        }
        if ( !valid )
        {
            throw new JAXRPCException( "the request has no valid signature" ) ;
        }
        // The signature is consumed here; the service gets the other header entries.
        signatures.item( 0 ).getParentNode().removeChild( signatures.item( 0 ) ) ;
    }

    /**
     * Answers the first element child whose local name matches, ignoring its namespace. A null
     * localName matches the first element child of any name. Answers null when none matches.
     */
    private static Element firstChild( final Element parent, final String localName )
    {
        for ( Node n = parent.getFirstChild() ; n != null ; n = n.getNextSibling() )
        {
            if ( n.getNodeType() == Node.ELEMENT_NODE
                    && ( localName == null || localName.equals( n.getLocalName() ) ) )
            {
                return (Element)n ;
            }
        }
        return null ;
    }
}
