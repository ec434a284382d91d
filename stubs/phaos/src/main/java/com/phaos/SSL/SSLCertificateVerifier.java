// Stand-in for the Phaos SSL library class SSLCertificateVerifier, built on JSSE/JCA.
package com.phaos.SSL;

/** Says whether the server must be issued by a known (trusted) CA. */
public class SSLCertificateVerifier {
    final boolean requireKnownCA;

    public SSLCertificateVerifier(boolean requireKnownCA) {
        this.requireKnownCA = requireKnownCA;
    }
}
