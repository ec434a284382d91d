// Stand-in for the Phaos SSL library class X509, built on JSSE/JCA.
package com.phaos.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** An X.509 certificate read from its DER encoding. */
public class X509 {
    private final X509Certificate cert;

    public X509(byte[] der) throws IOException {
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new IOException("not an X.509 certificate: " + e.getMessage(), e);
        }
    }

    /** The JCA certificate (stand-in plumbing for the SSL package). */
    public X509Certificate getCertificate() {
        return cert;
    }
}
