package com.syrorio.b2b.rt;

/**
 * String checks.
 */
public class GNVStringUtil {
    /** Answers whether the string has other characters than white space. */
    public static boolean hasContent(String as) {
        return as != null && as.trim().length() > 0;
    }

    public static boolean isEmpty(String as) {
        return !hasContent(as);
    }
}
