// Stand-in for the Phaos SSL library class FIPS_140_2, built on JSSE/JCA.
package com.phaos.fips;

/** FIPS mode switches; the JCA has no key-export restriction, so the flag is only kept. */
public final class FIPS_140_2 {
    static volatile boolean allowKeyExport;

    private FIPS_140_2() {
    }

    public static void setAllowKeyExport(boolean allow) {
        allowKeyExport = allow;
    }
}
