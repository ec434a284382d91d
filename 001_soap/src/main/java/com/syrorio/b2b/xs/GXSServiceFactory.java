package com.syrorio.b2b.xs;

import com.syrorio.b2b.rt.GNVXObjectFactory;
import com.syrorio.jbroker.web.core.Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.ServiceLoader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML conversions, and the service engine and object factories.
 */
public class GXSServiceFactory {
    public static Document convertStringToDOM(String asXML) throws GXSException {
        try {
            return Util.newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(asXML)));
        } catch (Exception e) {
            throw new GXSException("xs009413", e);
        }
    }

    /** Serializes a node without an XML declaration, in UTF-8. */
    public static String convertNodeToString(Node aNode) throws GXSException {
        return convertNodeToString(aNode, "UTF-8");
    }

    /** Serializes a node without an XML declaration; the encoding is the one the text will be written in. */
    public static String convertNodeToString(Node aNode, String asEncoding) throws GXSException {
        return serialize(aNode, asEncoding, true);
    }

    public static String convertDOMToString(Document aDoc) throws GXSException {
        return serialize(aDoc, "UTF-8", false);
    }

    private static String serialize(Node aNode, String asEncoding, boolean abOmitDeclaration) throws GXSException {
        try {
            Transformer lTransformer = TransformerFactory.newInstance().newTransformer();
            lTransformer.setOutputProperty(OutputKeys.ENCODING, asEncoding);
            lTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, abOmitDeclaration ? "yes" : "no");
            StringWriter lWriter = new StringWriter();
            lTransformer.transform(new DOMSource(aNode), new StreamResult(lWriter));
            return lWriter.toString();
        } catch (Exception e) {
            throw new GXSException("xs009413", e);
        }
    }

    /** Answers the first service engine installed (a <code>java.util.ServiceLoader</code> provider). */
    public static IGXSFrameworkFactory getFrameworkFactory() throws GXSException {
        Iterator lEngines = ServiceLoader.load(IGXSFrameworkFactory.class,
                Thread.currentThread().getContextClassLoader()).iterator();
        if (!lEngines.hasNext())
            throw new GXSException("xs009411", new Object[0]);
        return (IGXSFrameworkFactory) lEngines.next();
    }

    /**
     * @param aParent the factory asked for objects the context does not hold, or null
     */
    public static GNVXObjectFactory createXObjectFactory(String asContext, ClassLoader aLoader,
            GNVXObjectFactory aParent) throws GXSException {
        return new GNVXObjectFactory(asContext, aLoader, aParent);
    }
}
