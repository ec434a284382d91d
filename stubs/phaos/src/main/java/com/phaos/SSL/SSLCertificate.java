// Stand-in for the Phaos SSL library class SSLCertificate, built on JSSE/JCA.
package com.phaos.SSL;

import com.phaos.cert.X509;
import com.phaos.crypto.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** A certificate chain (own certificate first) with its private key. */
public class SSLCertificate {
    private final List<X509> chain = new ArrayList<>();
    PrivateKey key;

    public void addCertificate(X509 cert) {
        chain.add(cert);
    }

    public void setPrivateKey(PrivateKey key) {
        this.key = key;
    }

    X509Certificate[] chain() {
        X509Certificate[] c = new X509Certificate[chain.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = chain.get(i).getCertificate();
        }
        return c;
    }
}
