package com.syrorio.b2b.rt;

import com.syrorio.b2b.xs.GXSBaseFactory;
import com.syrorio.b2b.xs.GXSException;

/**
 * Creates the objects of one service context: object X of type t in context a/b is
 * {@link GXSBaseFactory#retrieveXObject(String, String, ClassLoader) retrieved} as a.b.X.
 */
public class GNVXObjectFactory {
    private final String msContext;
    private final ClassLoader mLoader;
    private final GNVXObjectFactory mParent;

    /**
     * @param aParent the factory asked for objects this context does not hold, or null
     */
    public GNVXObjectFactory(String asContext, ClassLoader aLoader, GNVXObjectFactory aParent) {
        msContext = asContext;
        mLoader = aLoader;
        mParent = aParent;
    }

    public Object createXObjectByName(String asType, String asName) throws GXSException {
        String lsName = GNVStringUtil.isEmpty(msContext) ? asName : msContext.replace('/', '.') + "." + asName;
        try {
            return GXSBaseFactory.retrieveXObject(asType, lsName, mLoader);
        } catch (GXSException e) {
            if (mParent == null)
                throw e;
            return mParent.createXObjectByName(asType, asName);
        }
    }
}
