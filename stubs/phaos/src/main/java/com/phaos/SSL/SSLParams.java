// Stand-in for the Phaos SSL library class SSLParams, built on JSSE/JCA.
package com.phaos.SSL;

import com.phaos.cert.TrustedCAPolicy;
import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.*;
import java.util.*;
import javax.net.ssl.*;

/** Client TLS settings. PMS compatibility, unexpected-EOF tolerance and the DH group are only kept. */
public class SSLParams {
    private static final Map<Integer, String> SUITES = new HashMap<>();

    static {
        for (String s : ("1301 TLS_AES_128_GCM_SHA256,1302 TLS_AES_256_GCM_SHA384,1303 TLS_CHACHA20_POLY1305_SHA256,"
                + "C02B TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,C02C TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,"
                + "C02F TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,C030 TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,"
                + "CCA9 TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,CCA8 TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256,"
                + "009E TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,009F TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,"
                + "009C TLS_RSA_WITH_AES_128_GCM_SHA256,009D TLS_RSA_WITH_AES_256_GCM_SHA384").split(",")) {
            SUITES.put(Integer.parseInt(s.substring(0, 4), 16), s.substring(5));
        }
    }

    boolean ssl2, ssl3, tls1 = true, verifyHost, resumable = true, pmsCompat, ignoreEOF, debug;
    OutputStream debugOut;
    BigInteger dhGenerator, dhModulus;
    short[] suites;
    byte[][] fingerprints;
    SSLCertificate clientCert;
    SSLCertificateVerifier verifier;
    TrustedCAPolicy policy;
    private SSLContext context;

    public void setAllowSSL2(boolean b) { ssl2 = b; }
    public void setAllowSSL3(boolean b) { ssl3 = b; }
    public void setAllowTLS1(boolean b) { tls1 = b; }
    public void setVerifyHostName(boolean b) { verifyHost = b; }
    public void setCertVerifier(SSLCertificateVerifier v) { verifier = v; }
    public void setResumableSessions(boolean b) { resumable = b; }
    public void setPMSCompatibility(boolean b) { pmsCompat = b; }
    public void setIgnoreUnexpectedEOF(boolean b) { ignoreEOF = b; }
    public void setDebug(boolean b) { debug = b; }
    public void setDebugOutputStream(OutputStream out) { debugOut = out; }
    public void setDHGenerator(BigInteger g) { dhGenerator = g; }
    public void setDHModulus(BigInteger p) { dhModulus = p; }
    public void setClientCipherSuites(short[] s) { suites = s; }
    public void setRootCAFingerprints(byte[][] f) { fingerprints = f; }
    public void setClientCert(SSLCertificate c) { clientCert = c; }
    public void setCertificateTrustPolicy(TrustedCAPolicy p) { policy = p; }

    /** The socket factory of a JSSE context made once from these settings. */
    synchronized SSLSocketFactory factory() throws IOException {
        try {
            if (context == null) {
                char[] pw = "pw".toCharArray();
                KeyStore ks = store(), ts = policy == null ? null : store(); // no policy: the JDK's CAs
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                if (clientCert != null && clientCert.key != null) {
                    ks.setKeyEntry("client", clientCert.key.getJCAKey(), pw, clientCert.chain());
                }
                kmf.init(ks, pw);
                for (X509Certificate ca : policy == null ? new ArrayList<X509Certificate>() : policy.getTrustedCAs()) {
                    ts.setCertificateEntry("ca" + ts.size(), ca);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ts);
                X509TrustManager known = ts != null && ts.size() == 0 ? null : (X509TrustManager) tmf.getTrustManagers()[0];
                SSLContext c = SSLContext.getInstance("TLS");
                c.init(kmf.getKeyManagers(), new TrustManager[] {trust(known)}, null);
                context = c;
            }
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to set up TLS: " + e.getMessage(), e);
        }
    }

    private static KeyStore store() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        return ks;
    }

    private X509TrustManager trust(final X509TrustManager known) {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                throw new CertificateException("client side only");
            }

            public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                boolean any = verifier != null && !verifier.requireKnownCA;
                if (!any && !knownFingerprint(chain)) {
                    if (known == null) {
                        throw new CertificateException("no trusted CA certificate");
                    }
                    known.checkServerTrusted(chain, auth);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    /** True when a certificate of the chain has a listed SHA-1 fingerprint and signed those below it. */
    private boolean knownFingerprint(X509Certificate[] chain) {
        try {
            for (int i = 0; fingerprints != null && i < chain.length; i++) {
                byte[] fp = MessageDigest.getInstance("SHA-1").digest(chain[i].getEncoded());
                for (byte[] f : fingerprints) {
                    if (MessageDigest.isEqual(f, fp)) {
                        for (int k = 0; k < i; k++) {
                            chain[k].verify(chain[k + 1].getPublicKey());
                        }
                        chain[0].checkValidity();
                        return true;
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            // not trusted this way
        }
        return false;
    }

    /** Applies the allowed protocols, the cipher suites and the host name check to a new socket. */
    void configure(javax.net.ssl.SSLSocket s) {
        List<String> on = Arrays.asList(s.getEnabledProtocols()), names = new ArrayList<>();
        for (String p : s.getSupportedProtocols()) {
            if (p.startsWith("TLSv1") ? tls1 && on.contains(p) : p.equals("SSLv3") ? ssl3 : ssl2 && p.equals("SSLv2Hello")) {
                names.add(p);
            }
        }
        SSLParameters sp = s.getSSLParameters();
        sp.setProtocols(names.toArray(new String[0]));
        if (suites != null) {
            List<String> supported = Arrays.asList(s.getSupportedCipherSuites());
            names.clear();
            for (short code : suites) {
                String name = SUITES.get(code & 0xffff);
                if (supported.contains(name)) {
                    names.add(name);
                }
            }
            sp.setCipherSuites(names.toArray(new String[0]));
        }
        if (verifyHost) {
            sp.setEndpointIdentificationAlgorithm("HTTPS");
        }
        s.setSSLParameters(sp);
    }

    /** After the handshake: the debug line, and no later reuse of the session unless resumable. */
    void handshakeDone(javax.net.ssl.SSLSocket s) throws IOException {
        SSLSession session = s.getSession();
        if (debug) {
            PrintStream out = new PrintStream(debugOut != null ? debugOut : System.out, true);
            out.println("SSL: " + s.getInetAddress() + ":" + s.getPort() + " " + session.getProtocol() + " "
                    + session.getCipherSuite());
        }
        if (!resumable) {
            session.invalidate();
        }
    }
}
