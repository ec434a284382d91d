package com.syrorio.b2b.rt.util;

/**
 * XML name helpers.
 */
public class GNVXMLUtil {
    /** Answers the name with every character an NCName can't hold replaced by an underscore. */
    public static String getValidNCName(String asName) {
        StringBuilder lsb = new StringBuilder();
        for (int i = 0; asName != null && i < asName.length(); i++) {
            char c = asName.charAt(i);
            boolean lbStart = Character.isLetter(c) || c == '_';
            lsb.append(lbStart || i > 0 && (Character.isDigit(c) || c == '-' || c == '.') ? c : '_');
        }
        return lsb.toString();
    }
}
