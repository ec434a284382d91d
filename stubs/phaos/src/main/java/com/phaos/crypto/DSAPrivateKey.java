// Stand-in for the Phaos SSL library class DSAPrivateKey, built on JSSE/JCA.
package com.phaos.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;

/** A DSA private key read from the OpenSSL DER encoding (version, p, q, g, y, x). */
public class DSAPrivateKey extends PrivateKey {
    public DSAPrivateKey(byte[] der) throws IOException {
        super(parse(derIntegers(der, 6)));
    }

    private static java.security.PrivateKey parse(BigInteger[] v) throws IOException {
        return generate("DSA", new DSAPrivateKeySpec(v[5], v[1], v[2], v[3]));
    }
}
