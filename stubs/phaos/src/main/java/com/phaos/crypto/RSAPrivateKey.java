// Stand-in for the Phaos SSL library class RSAPrivateKey, built on JSSE/JCA.
package com.phaos.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;

/** An RSA private key read from its PKCS#1 DER encoding. */
public class RSAPrivateKey extends PrivateKey {
    public RSAPrivateKey(byte[] der) throws IOException {
        super(parse(derIntegers(der, 9)));
    }

    private static java.security.PrivateKey parse(BigInteger[] v) throws IOException {
        // version, n, e, d, p, q, dp, dq, qinv
        return generate("RSA", new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]));
    }
}
