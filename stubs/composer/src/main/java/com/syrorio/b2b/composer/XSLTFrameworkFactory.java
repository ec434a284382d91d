// Stand-in for the service engine (the composer) that the real server provides behind
// IGXSFrameworkFactory: each service is an XSLT stylesheet on the class path.
package com.syrorio.b2b.composer;

import com.syrorio.b2b.xs.GXSException;
import com.syrorio.b2b.xs.IGXSFrameworkFactory;

import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Runs service a.b.Name by applying the stylesheet resource <code>a/b/Name.xsl</code> to the
 * input; the service's context is <code>a/b</code>. A stylesheet error, such as an
 * <code>xsl:message terminate="yes"</code>, is a system error of the service.
 */
public class XSLTFrameworkFactory implements IGXSFrameworkFactory {
    public String getServiceContext(String asServiceName) {
        int liDot = asServiceName.lastIndexOf('.');
        return liDot < 0 ? "" : asServiceName.substring(0, liDot).replace('.', '/');
    }

    public Document execute(String asServiceName, Document aInput) throws GXSException {
        String lsResource = asServiceName.replace('.', '/') + ".xsl";
        try {
            URL lUrl = Thread.currentThread().getContextClassLoader().getResource(lsResource);
            if (lUrl == null)
                throw new java.io.FileNotFoundException(lsResource);
            DOMResult lResult = new DOMResult();
            try (InputStream lIn = lUrl.openStream()) {
                TransformerFactory.newInstance().newTransformer(new StreamSource(lIn, lUrl.toString()))
                        .transform(new DOMSource(aInput), lResult);
            }
            return (Document) lResult.getNode();
        } catch (Exception e) {
            throw new GXSException("xs009410", new Object[] { asServiceName }, e);
        }
    }
}
