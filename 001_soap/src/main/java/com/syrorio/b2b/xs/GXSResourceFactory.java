package com.syrorio.b2b.xs;

import java.nio.charset.StandardCharsets;

/**
 * Reads XML resources from the class path, named as {@link GXSBaseFactory} names objects.
 */
public class GXSResourceFactory {
    /** Answers the text of the XML resource of the type and name. */
    public static String getXMLResource(ClassLoader aLoader, String asType, String asName) throws GXSException {
        return new String(GXSBaseFactory.readResource(asType, asName, aLoader), StandardCharsets.UTF_8);
    }
}
