package com.syrorio.jbroker.web.security;

/**
 * SSL settings shared by the https transport.
 */
public interface SSLProperties
{
    /**
     * Every cipher suite the SSL library knows, as standard TLS cipher suite numbers: the TLS 1.3
     * suites, then the TLS 1.2 ECDHE, DHE and RSA suites.
     */
    short[] CIPHER_SUITES_ALL =
    {
        0x1301, 0x1302, 0x1303,
        (short)0xC02B, (short)0xC02C, (short)0xC02F, (short)0xC030, (short)0xCCA9, (short)0xCCA8,
        0x009E, 0x009F, 0x009C, 0x009D
    } ;
}
