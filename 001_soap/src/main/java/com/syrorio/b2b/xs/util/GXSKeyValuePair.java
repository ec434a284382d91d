/*
 * Holds one key and one value of any type, either of which may be null, both fixed at
 * construction.
 */
package com.syrorio.b2b.xs.util;

/**
 * A key and its value.
 */
public class GXSKeyValuePair {
    private final Object mKey;
    private final Object mValue;

    public GXSKeyValuePair(Object aKey, Object aValue) {
        mKey = aKey;
        mValue = aValue;
    }

    public Object getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }
}
