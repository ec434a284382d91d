package com.syrorio.b2b.rt.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A certificate object: an X.509 certificate and its RSA private key, read from PEM text holding
 * a CERTIFICATE block and an unencrypted PKCS #8 PRIVATE KEY block.
 */
public class GNVSecurityResource {
    private static final Pattern KEY = Pattern.compile(
            "-----BEGIN PRIVATE KEY-----([^-]*)-----END PRIVATE KEY-----");
    private final X509Certificate mCertificate;
    private final PrivateKey mKey;

    public GNVSecurityResource(byte[] aPem) throws GeneralSecurityException {
        String lsPem = new String(aPem, StandardCharsets.US_ASCII);
        int liStart = lsPem.indexOf("-----BEGIN CERTIFICATE-----");
        Matcher lKey = KEY.matcher(lsPem);
        if (liStart < 0 || !lKey.find())
            throw new GeneralSecurityException("a certificate and a private key are needed");
        mCertificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(aPem, liStart, aPem.length - liStart));
        mKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(lKey.group(1))));
    }

    public X509Certificate getCertificate() {
        return mCertificate;
    }

    public PrivateKey getPrivateKey() {
        return mKey;
    }
}
