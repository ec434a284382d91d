/*
 * Generates a new RSA key pair and self-signed certificate for each call by running keytool into a
 * temporary PKCS12 store, then loads that store and answers the entry under the given name.
 */
package com.syrorio.jbroker.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * RSA key pairs with self-signed certificates for 127.0.0.1, made by the JDK's keytool.
 */
public final class TestKeys
{
    private TestKeys()
    {
    }

    public static KeyStore.PrivateKeyEntry create( final String name ) throws Exception
    {
        final File store = File.createTempFile( name, ".p12" ) ;
        // The empty temporary file is removed so that keytool creates the store itself.
        // deleteOnExit still removes the store when the JVM ends.
        store.delete() ;
        store.deleteOnExit() ;
        final Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool",
                "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret" ).inheritIO().start() ;
        // A nonzero keytool exit stops test setup with an exception.
        if ( keytool.waitFor() != 0 )
        {
            throw new IllegalStateException( "keytool failed" ) ;
        }
        final KeyStore keys = KeyStore.getInstance( "PKCS12" ) ;
        try ( InputStream in = new FileInputStream( store ) )
        {
            keys.load( in, "secret".toCharArray() ) ;
        }
        // The alias and the name are the same, so the new entry is found under name.
        return (KeyStore.PrivateKeyEntry)keys.getEntry( name,
                new KeyStore.PasswordProtection( "secret".toCharArray() ) ) ;
    }
}
