package com.syrorio.shr.util;

/**
 * The default cipher suites of the https transport.
 */
public final class AgCipherSuitesSingleton
{
    // TLS 1.3, then TLS 1.2 with ECDHE and AEAD ciphers only
    private static final short[] DEFAULT_CS =
    {
        0x1301, 0x1302, 0x1303,
        (short)0xC02B, (short)0xC02C, (short)0xC02F, (short)0xC030, (short)0xCCA9, (short)0xCCA8
    } ;

    private AgCipherSuitesSingleton()
    {
    }

    /**
     * @return A strong subset of the known suites, as standard TLS cipher suite numbers; a copy.
     */
    public static short[] getDefaultCS()
    {
        return DEFAULT_CS.clone() ;
    }
}
