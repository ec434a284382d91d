// Stand-in for the Phaos SSL library class PrivateKeyPKCS8, built on JSSE/JCA.
package com.phaos.crypto;

import java.io.*;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.*;
import javax.crypto.spec.*;

/** A PKCS#8 private key, plain or encrypted with a pass phrase. */
public class PrivateKeyPKCS8 {
    private static final String PBE = "PBEWithSHA1AndDESede";
    private final String pass;
    private final PrivateKey key;

    public PrivateKeyPKCS8(InputStream in) throws IOException {
        this(null, in);
    }

    /** Reads an EncryptedPrivateKeyInfo decrypted with the pass phrase, or a plain PKCS#8 key. */
    public PrivateKeyPKCS8(String pass, InputStream in) throws IOException {
        this.pass = pass;
        byte[] der = in.readAllBytes();
        try {
            EncryptedPrivateKeyInfo info = null;
            try {
                info = pass == null ? null : new EncryptedPrivateKeyInfo(der);
            } catch (IOException notEncrypted) {
                // not encrypted
            }
            if (info != null) {
                // PBES2 names its cipher in the parameters, e.g. PBEWithHmacSHA256AndAES_256
                AlgorithmParameters ap = info.getAlgParameters();
                String alg = info.getAlgName().equals("PBES2") ? ap.toString() : info.getAlgName();
                Cipher c = Cipher.getInstance(alg);
                c.init(Cipher.DECRYPT_MODE, secret(alg, pass), ap);
                der = info.getKeySpec(c).getEncoded();
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("unable to decrypt key: " + e.getMessage(), e);
        }
        key = new PrivateKey(plain(der));
    }

    /** Wraps a key; output writes it encrypted with the pass phrase, or plain when it is null. */
    public PrivateKeyPKCS8(String pass, PrivateKey key) {
        this.pass = pass;
        this.key = key;
    }

    public PrivateKey getKey() {
        return key;
    }

    public void output(OutputStream out) throws IOException {
        byte[] der = key.getJCAKey().getEncoded();
        if (pass != null) {
            try {
                byte[] salt = new byte[20];
                new SecureRandom().nextBytes(salt);
                Cipher c = Cipher.getInstance(PBE);
                c.init(Cipher.ENCRYPT_MODE, secret(PBE, pass), new PBEParameterSpec(salt, 2048));
                der = new EncryptedPrivateKeyInfo(c.getParameters(), c.doFinal(der)).getEncoded();
            } catch (GeneralSecurityException e) {
                throw new IOException("unable to encrypt key: " + e.getMessage(), e);
            }
        }
        out.write(der);
    }

    private static SecretKey secret(String alg, String pass) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(pass.toCharArray()));
    }

    private static java.security.PrivateKey plain(byte[] der) throws IOException {
        IOException last = null;
        for (String alg : new String[] {"RSA", "EC", "DSA"}) {
            try {
                return PrivateKey.generate(alg, new PKCS8EncodedKeySpec(der));
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }
}
