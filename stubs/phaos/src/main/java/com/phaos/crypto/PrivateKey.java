// Stand-in for the Phaos SSL library class PrivateKey, built on JSSE/JCA.
package com.phaos.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.KeySpec;

/** A private key, held as a JCA key. */
public class PrivateKey {
    private final java.security.PrivateKey key;

    PrivateKey(java.security.PrivateKey key) {
        this.key = key;
    }

    /** The JCA key (stand-in plumbing for the SSL package). */
    public java.security.PrivateKey getJCAKey() {
        return key;
    }

    static java.security.PrivateKey generate(String alg, KeySpec spec) throws IOException {
        try {
            return KeyFactory.getInstance(alg).generatePrivate(spec);
        } catch (GeneralSecurityException e) {
            throw new IOException("bad " + alg + " key: " + e.getMessage(), e);
        }
    }

    /** Reads a DER SEQUENCE of exactly count INTEGERs (PKCS#1 RSA and OpenSSL DSA keys). */
    static BigInteger[] derIntegers(byte[] d, int count) throws IOException {
        try {
            int[] p = {1};
            if (d[0] == 0x30 && len(d, p) == d.length - p[0]) {
                BigInteger[] v = new BigInteger[count];
                for (int i = 0; i < count && d[p[0]++] == 0x02; i++) {
                    int n = len(d, p);
                    v[i] = new BigInteger(d, p[0], n);
                    p[0] += n;
                }
                if (p[0] == d.length && v[count - 1] != null) {
                    return v;
                }
            }
        } catch (RuntimeException e) {
            // truncated or malformed
        }
        throw new IOException("not a DER key of " + count + " integers");
    }

    private static int len(byte[] d, int[] p) {
        int b = d[p[0]++] & 0xff, n = b < 0x80 ? b : 0;
        for (int i = b < 0x80 ? 0 : b & 0x7f; i > 0; i--) {
            n = n << 8 | d[p[0]++] & 0xff;
        }
        return n;
    }
}
