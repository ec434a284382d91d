package com.syrorio.b2b.xs;

import com.syrorio.b2b.rt.GNVFault;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * An error of the runtime, with the id of its message text. A cause is given to the text as
 * the argument after the others.
 */
public class GXSException extends Exception {
    private final String msID;
    private GNVFault mFault;

    public GXSException(String asID, Object[] aArgs) {
        super(new GXSMessage(asID, aArgs).getText());
        msID = asID;
    }

    public GXSException(String asID, Throwable aCause) {
        this(asID, new Object[0], aCause);
    }

    public GXSException(String asID, Object[] aArgs, Throwable aCause) {
        super(new GXSMessage(asID, append(aArgs, aCause)).getText(), aCause);
        msID = asID;
    }

    private static Object[] append(Object[] aArgs, Throwable aCause) {
        Object[] lArgs = Arrays.copyOf(aArgs, aArgs.length + 1);
        lArgs[aArgs.length] = aCause;
        return lArgs;
    }

    public String getID() {
        return msID;
    }

    /** Sets the fault document a service answered. */
    public void setFault(GNVFault aFault) {
        mFault = aFault;
    }

    public GNVFault getFault() {
        return mFault;
    }

    public String getStackTraceString() {
        StringWriter lWriter = new StringWriter();
        printStackTrace(new PrintWriter(lWriter, true));
        return lWriter.toString();
    }
}
