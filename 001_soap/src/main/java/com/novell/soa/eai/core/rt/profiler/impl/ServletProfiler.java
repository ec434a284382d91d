package com.novell.soa.eai.core.rt.profiler.impl;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times servlet calls and reports each one's path, time and outcome to the logger of this
 * class, at level INFO.
 */
public class ServletProfiler {
    private static final Logger LOG = Logger.getLogger(ServletProfiler.class.getName());
    private long mlStart;

    /** Answers whether reports would be seen, that is whether the logger takes INFO. */
    public static boolean canProfile() {
        return LOG.isLoggable(Level.INFO);
    }

    public void beginProfiling(String asPath) {
        mlStart = System.nanoTime();
    }

    /** Reports the call begun last, with its failure, or null when it succeeded. */
    public void endProfiling(String asPath, Throwable aFailure) {
        LOG.info(String.format(Locale.ROOT, "profile %s: %.1f ms, %s", asPath, (System.nanoTime() - mlStart) / 1e6,
                aFailure == null ? "ok" : "failed: " + aFailure));
    }
}
