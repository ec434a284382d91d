package com.syrorio.b2b.rt.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug messages of the runtime: errors at level SEVERE, information at level FINE.
 */
public class GNVMsgDebug {
    private static final Logger LOG = Logger.getLogger("com.syrorio.b2b");

    public static void printError(Throwable aError) {
        LOG.log(Level.SEVERE, aError.getMessage(), aError);
    }

    public static void printInfo(String asMessage) {
        LOG.fine(asMessage);
    }
}
