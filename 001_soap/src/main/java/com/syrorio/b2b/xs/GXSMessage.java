package com.syrorio.b2b.xs;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message of the runtime: a text from the <code>messages</code> bundle of this package,
 * found by its id and filled with its arguments.
 */
public class GXSMessage {
    private final String msID;
    private final Object[] mArgs;

    public GXSMessage(String asID, Object[] aArgs) {
        msID = asID;
        mArgs = aArgs == null ? new Object[0] : aArgs;
    }

    public String getText() {
        try {
            return MessageFormat.format(ResourceBundle.getBundle("com.syrorio.b2b.xs.messages").getString(msID), mArgs);
        } catch (MissingResourceException e) {
            return msID + java.util.Arrays.toString(mArgs);
        }
    }
}
