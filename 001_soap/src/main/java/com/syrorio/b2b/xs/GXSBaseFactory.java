package com.syrorio.b2b.xs;

import com.syrorio.b2b.rt.GNVXMLDocument;
import com.syrorio.b2b.rt.GNVXMLResource;
import com.syrorio.b2b.rt.security.GNVSecurityResource;

import java.io.InputStream;

/**
 * Retrieves objects from the class path: the object of type t named a.b.C is the resource
 * <code>a/b/C.t</code>. A <code>certificate</code> object is a {@link GNVSecurityResource},
 * any other an XML {@link GNVXMLResource}.
 */
public class GXSBaseFactory {
    public static Object retrieveXObject(String asType, String asName, ClassLoader aLoader) throws GXSException {
        byte[] lData = readResource(asType, asName, aLoader);
        try {
            if ("certificate".equals(asType))
                return new GNVSecurityResource(lData);
            return new GNVXMLResource(new GNVXMLDocument(
                    GXSServiceFactory.convertStringToDOM(new String(lData, "UTF-8"))));
        } catch (Exception e) {
            throw new GXSException("xs009412", new Object[] { asType, asName }, e);
        }
    }

    static byte[] readResource(String asType, String asName, ClassLoader aLoader) throws GXSException {
        String lsPath = asName.replace('.', '/') + "." + asType;
        try (InputStream lIn = aLoader.getResourceAsStream(lsPath)) {
            if (lIn == null)
                throw new java.io.FileNotFoundException(lsPath);
            return lIn.readAllBytes();
        } catch (java.io.IOException e) {
            throw new GXSException("xs009412", new Object[] { asType, asName }, e);
        }
    }
}
