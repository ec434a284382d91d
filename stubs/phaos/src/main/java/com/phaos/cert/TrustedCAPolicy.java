// Stand-in for the Phaos SSL library class TrustedCAPolicy, built on JSSE/JCA.
package com.phaos.cert;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** The trusted root CAs; with the require-CA flag only certificates marked as CAs count. */
public class TrustedCAPolicy {
    private final List<X509> cas = new ArrayList<>();
    private boolean requireCA = true;

    public void setRequireCAFlag(boolean require) {
        requireCA = require;
    }

    public void addTrustedCA(X509 ca) {
        cas.add(ca);
    }

    /** The trusted certificates (stand-in plumbing for the SSL package). */
    public List<X509Certificate> getTrustedCAs() {
        List<X509Certificate> l = new ArrayList<>();
        for (X509 ca : cas) {
            if (!requireCA || ca.getCertificate().getBasicConstraints() >= 0) {
                l.add(ca.getCertificate());
            }
        }
        return l;
    }
}
