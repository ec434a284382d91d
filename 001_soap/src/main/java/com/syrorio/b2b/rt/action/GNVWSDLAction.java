package com.syrorio.b2b.rt.action;

import com.syrorio.b2b.rt.security.GNVSecurityResource;
import com.syrorio.b2b.rt.wsdl.GNVWSDLDefinitions;
import com.syrorio.b2b.rt.wsdl.GNVWSDLResource;
import com.syrorio.b2b.rt.xmlparser.GNVXMLFactory;
import com.syrorio.jbroker.web.core.MessageHandlerInvoker;
import com.syrorio.jbroker.web.core.Util;
import com.syrorio.jbroker.web.xml.rpc.handler.ServerSignatureHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Hashtable;

import javax.activation.DataHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WSDL actions of the SOAP endpoint: signature settings, attachment parts and part types.
 */
public class GNVWSDLAction {
    /**
     * Answers the signature properties of an endpoint: responses are signed with the
     * certificate object's key when there is one, and requests validated when asked; null when
     * neither.
     */
    public static Hashtable setXMLSignatureProperties(GNVSecurityResource aCertificate, Boolean abValidate) {
        boolean lbValidate = Boolean.TRUE.equals(abValidate);
        if (aCertificate == null && !lbValidate)
            return null;
        Hashtable lProps = new Hashtable();
        lProps.put(ServerSignatureHandler.VALIDATE_INCOMING, Boolean.valueOf(lbValidate));
        lProps.put(ServerSignatureHandler.SIGN_OUTGOING, Boolean.valueOf(aCertificate != null));
        if (aCertificate != null) {
            lProps.put(ServerSignatureHandler.PRIVATE_KEY, aCertificate.getPrivateKey());
            lProps.put(ServerSignatureHandler.CERTIFICATE, aCertificate.getCertificate());
        }
        return lProps;
    }

    /**
     * Answers an element carrying an attachment, named after its part: the attachment's XML for
     * text/xml, its text for other text types, else its bytes in base64.
     *
     * @param asCharset the charset of a text attachment, or null for the one of its content type
     *                  (else UTF-8)
     */
    public static Element prepareAttachRespPart(String asName, String asNamespaceURI, DataHandler aHandler,
            String asCharset) throws IOException {
        Document lDoc = GNVXMLFactory.createDocument();
        Element lElem = GNVXMLFactory.createElement(lDoc, asNamespaceURI, asName);
        lDoc.appendChild(lElem);
        String lsType = aHandler.getContentType();
        byte[] lData = aHandler.getInputStream().readAllBytes();
        String lsCharset = asCharset != null ? asCharset : getEncodingFromContentType(lsType);
        if (lsType.startsWith("text/xml")) {
            try {
                lElem.appendChild(lDoc.importNode(Util.newDocumentBuilderFactory().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(lData)).getDocumentElement(), true));
            } catch (Exception e) {
                throw new IOException("the attachment of part " + asName + " is no XML: " + e.getMessage(), e);
            }
        } else if (lsType.startsWith("text")) {
            lElem.setTextContent(new String(lData, lsCharset == null ? "UTF-8" : lsCharset));
        } else {
            lElem.setTextContent(Base64.getEncoder().encodeToString(lData));
        }
        return lElem;
    }

    /**
     * Answers whether a part type (such as tns:ArrayOfInt) is a SOAP-encoded array: soapenc:Array
     * itself, or a complex type of the WSDL's schema restricting it.
     */
    public static boolean isPartAnArrayElement(GNVWSDLDefinitions aDefs, String asType) {
        return "Array".equals(GNVWSDLResource.getLocalName(asType)) || aDefs.getArrayItemType(asType) != null;
    }

    /** Answers the charset parameter of a content type, or null. */
    public static String getEncodingFromContentType(String asContentType) {
        return MessageHandlerInvoker.getCharset(asContentType);
    }
}
