package com.syrorio.jbroker.web.transport.http;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLCertificateVerifier;
import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLSocket;
import com.phaos.SSL.SSLTunneledSocket;
import com.phaos.cert.TrustedCAPolicy;
import com.phaos.cert.X509;
import com.phaos.crypto.DSAPrivateKey;
import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RSAPrivateKey;
import com.phaos.fips.FIPS_140_2;
import com.syrorio.jbroker.web.security.SSLProperties;
import com.syrorio.shr.util.AgCipherSuitesSingleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * This class is an implementation of the socket factory used to create SSL
 * socket requests. It uses the Entrust/PKI Phaos implementation to implement
 * the SSL/TLS protocols. It is registered as the https protocol.
 */
class PhaosSSLSocketFactory implements SecureProtocolSocketFactory, SSLProperties {
	private static       PhaosSSLSocketFactory _factory;
	private static       ProtocolSocketFactory _default;
	private static       ThreadLocal           _ssl_params;
	private static final boolean               _debug = false;
	
	static {
		// Registration runs once, when the class is loaded. It makes this factory the handler for
		// every later https Protocol lookup, on port 443.
		init();
	}

	/**
	 * Get instance.
	 */
	public static PhaosSSLSocketFactory getInstance() {
		return _factory;
	}
	
	/**
	 * Hide constructor.
	 */
	private PhaosSSLSocketFactory() { 
		// hide constructor
	}
	
	/**
	 * Initialize factory.
	 */
	static void init() {
		Protocol prot = Protocol.getProtocol("https");

		if (prot != null) {
			// This must be read before registering below; afterwards it would return this factory,
			// and the fallback in createSocket would call back into itself.
			_default = prot.getSocketFactory();
		}

		_factory = new PhaosSSLSocketFactory();
		Protocol.registerProtocol("https", new Protocol("https", _factory,
		                                         						443));
		try {
			// allow key export
			FIPS_140_2.setAllowKeyExport(true);
		} catch (Exception e) {
			System.err.println("FIPS initialization failed: " +
			                   e.getMessage());
		}
	}
		
    /**
     * SSL socket
     */
    public Socket createSocket(String host, int port)
			throws UnknownHostException, IOException {
		SSLParams sslparams = getSSLParams();

		// must first check default ssl params
		if (sslparams == null) {
			// check default parameters
			Map default_params = getDefaultSSLProperties();
		
			if (default_params != null) {
				// set as default
				sslparams = getSSLParams(default_params);
				// Caches the default parameters for this thread, so later calls on it skip the jar
				// scan. When no defaults are found nothing is cached, and the scan runs again on
				// every call.
				_ssl_params.set(sslparams);
			}
		} 
		
		// With no parameters at all, the previously registered https factory is used if there was
		// one. Otherwise a Phaos socket is built with the library's own defaults.
		if ((sslparams == null) && (_default != null)) {
			return _default.createSocket(host, port);
		} else {
			if (sslparams == null) {
				return new SSLSocket(host, port);
			} else {
				return new SSLSocket(host, port, sslparams);
			}
		}
	}
		
	/**
	 * 
	 * SSL socket with client IP address/port information.
	 */
    public Socket createSocket(String host, int port, InetAddress client_ip_addr,
    						   int client_port) throws UnknownHostException, IOException {
		SSLParams sslparams = getSSLParams();

		// must first check default ssl params
		if (sslparams == null) {
			// check default parameters
			Map default_params = getDefaultSSLProperties();

			if (default_params != null) {
				// set as default
				sslparams = getSSLParams(default_params);
				_ssl_params.set(sslparams);
			}
		} 

		if ((sslparams == null) && (_default != null)) {
			return _default.createSocket(host, port, client_ip_addr, client_port);
		} else {
			if (sslparams == null) {
				return new SSLSocket(host, port, client_ip_addr, client_port);
			} else {
				return new SSLSocket(host, port, client_ip_addr, client_port, sslparams);
			}
		}
	}

	/**
	 * Create a tunneled socket.
	 */
    public Socket createSocket(Socket tunnel, String host, int port, boolean autoClose)
    		throws UnknownHostException, IOException {
		SSLParams sslparams = getSSLParams();

		// must first check default ssl params
		if (sslparams == null) {
			// check default parameters
			Map default_params = getDefaultSSLProperties();
		
			if (default_params != null) {
				// set as default
				sslparams = getSSLParams(default_params);
				_ssl_params.set(sslparams);
			}
		} 

		// The Phaos tunneled socket connects through the proxy itself, so only the proxy's host
		// name and port are taken from the given socket.
		String proxy_host = tunnel.getInetAddress().getHostName();
		int proxy_port = tunnel.getPort();

		if (sslparams == null) {
				return new SSLTunneledSocket(host, port, proxy_host, proxy_port);
		} else { 
				return new SSLTunneledSocket(host, port, proxy_host, proxy_port, sslparams);
		}
	}

	/**
	 * Read default SSL parameters. Default parameters are read from the local
	 * jar containing the root ca certificate (agrootca.jar).
	 * 
	 * @return SSL properties, or null if the jar is not on the class path.
	 */
	private static Map getDefaultSSLProperties() {
		try {
			Map properties = new HashMap();
			// The default cipher suites come from AgCipherSuitesSingleton, not from
			// CIPHER_SUITES_ALL.
			properties.put("wssdk.ssl.cipher.suites",
					   		AgCipherSuitesSingleton.getDefaultCS());		
				
			String classpath = System.getProperty("java.class.path");

			int j = classpath.lastIndexOf("agrootca.jar");
			
			// A class path without agrootca.jar means there are no defaults. Null is returned, and
			// the caller treats it as "no parameters".
			if (j == -1) {
				return null;
			}

			// walk back to the start of the class path entry holding the jar
			int i = j - 1;
			// If no separator comes before the match, i ends at -1, and the entry starts at index
			// 0.
			while (i >= 0 && classpath.charAt(i) != File.pathSeparatorChar) {
				i--;
			}
			
			// The end index j + 12 is j plus the length of "agrootca.jar". For the path
			// "/a/x.jar:/lib/agrootca.jar", j is 14, the loop stops at the ':' at 8, and
			// substring(9, 26) yields "/lib/agrootca.jar".
			classpath = classpath.substring(i + 1, j + 12);
			
			JarFile f = new JarFile(classpath);
			Enumeration enumeration  = f.entries();
		
			ArrayList content_list = new ArrayList();
			
			// Each jar entry, whatever its name, is taken as one DER certificate for the trusted
			// root list.
			while (enumeration.hasMoreElements()) {
				JarEntry j_entry = (JarEntry) enumeration.nextElement();
				InputStream is = f.getInputStream(j_entry);
				
				byte[] cert_bytes = new byte[is.available()];
				
				is.read(cert_bytes);
				
				content_list.add(cert_bytes);
			}
			
			byte[][] data = new byte[content_list.size()][];
			
			for (int x = 0; x < data.length; x++) {
				data[x] = (byte[]) content_list.get(x);
			}
			
			properties.put("wssdk.ssl.root.ca.certs", data);
			
			return properties;
		} catch (Exception e) {
			if (System.getProperty("JBWDebug") != null) {
				e.printStackTrace();
			}
			
			return null;
		}
	}

	/**
	 * Get current thread SSL parameters
	 */
	SSLParams getSSLParams() {
		// Parameters are per thread. They are set either through the ThreadLocal handed to
		// setSSLParams or by the default caching in createSocket.
		return (SSLParams)_ssl_params.get();
	}

	/**
	 * Set thread local.
	 */
	static void setSSLParams(ThreadLocal ssl_params) {
		// This replaces the ThreadLocal for all threads, and values cached in the previous one are
		// no longer seen.
		_ssl_params = ssl_params;
	}
	
	/**
	 * Get SSLParams object given the supplied ssl parameters.
	 */
	static SSLParams getSSLParams(Map ssl_params) {
		try {
			// create params
			SSLParams sslparams = new SSLParams();

			// toggle allowed protocols
			Boolean allow_ssl2 = (Boolean)ssl_params.get("wssdk.ssl.allow.ssl2");
			
			if (allow_ssl2 != null) {
				sslparams.setAllowSSL2(allow_ssl2.booleanValue());
			}
			
			Boolean allow_ssl3 = (Boolean)ssl_params.get("wssdk.ssl.allow.ssl3");
			
			if (allow_ssl3 != null) {
				sslparams.setAllowSSL3(allow_ssl3.booleanValue());
			}
			
			Boolean allow_tls1 = (Boolean)ssl_params.get("wssdk.ssl.allow.tls1");
			
			if (allow_tls1 != null) {
				sslparams.setAllowTLS1(allow_tls1.booleanValue());
			}
			
			Boolean verify_host_name = (Boolean)ssl_params.get("wssdk.ssl.verify.host.name");
			
			if (verify_host_name != null) {
				sslparams.setVerifyHostName(verify_host_name.booleanValue());
			}
			
			// Set cert verifier; specify whether we require a known CA 
			Boolean req_known_ca = (Boolean)ssl_params.get("wssdk.ssl.require.known.ca");
			
			// Unlike the other flags, which leave the library default untouched when absent, a
			// missing value here turns on the known-CA requirement.
			if (req_known_ca == null) {
				req_known_ca = Boolean.TRUE;
			}
			
			sslparams.setCertVerifier(new SSLCertificateVerifier(req_known_ca.booleanValue()));
			
			// enable/disable session caching
			Boolean resume_session = (Boolean)ssl_params.get("wssdk.ssl.resumable.session");
			
			if (resume_session != null) {
				sslparams.setResumableSessions(resume_session.booleanValue());
			}
			
			// enable PMS compatibility flag
			Boolean pms_compat = (Boolean)ssl_params.get("wssdk.ssl.pms.compatibilty");
			
			if (pms_compat != null) {
				sslparams.setPMSCompatibility(pms_compat.booleanValue());
			}
			
			// ignore unexpected eof
			Boolean ignore_eof = (Boolean)ssl_params.get("wssdk.ssl.ignore.unexpected.eof");
			
			if (ignore_eof != null) {
				sslparams.setIgnoreUnexpectedEOF(ignore_eof.booleanValue());
			}
	
			// set debug 
			Boolean set_debug = (Boolean)ssl_params.get("wssdk.ssl.debug");
			
			if (set_debug != null) {
				sslparams.setDebug(set_debug.booleanValue());
			}
	
			// create debug output stream
			OutputStream debug_out = (OutputStream)ssl_params.get("wssdk.ssl.debug.output.stream");
			
			if (debug_out != null) {
				sslparams.setDebugOutputStream(debug_out);
			}
			
			// generator for DH calculation
			BigInteger dh_generator = (BigInteger)ssl_params.get("wssdk.ssl.dh.generator");
			
			if (dh_generator != null) {
				sslparams.setDHGenerator(dh_generator);
			}
	
			// modulus for DH calculation
			BigInteger dh_modulus = (BigInteger)ssl_params.get("wssdk.ssl.dh.modulus");
			
			if (dh_modulus != null) {
				sslparams.setDHModulus(dh_modulus);
			}
			
			// cipher suites
			short[] suites = (short[])ssl_params.get("wssdk.ssl.cipher.suites");
			
			// A missing suite list falls back to CIPHER_SUITES_ALL from SSLProperties.
			if (suites == null) {
				suites = CIPHER_SUITES_ALL;
			}
			
			sslparams.setClientCipherSuites(suites);
	
			// root CA fingerprints
			byte[][] fingerprints = 
					(byte[][])ssl_params.get("wssdk.ssl.root.ca.fingerprints");

			if (fingerprints != null) {
				sslparams.setRootCAFingerprints(fingerprints);
			}
			
			// cert chain
			Object cert_chain = ssl_params.get("wssdk.ssl.cert.chain");

			// private key
			Object private_key = ssl_params.get("wssdk.ssl.private.key");
			
			// pass phrase
			String pass_phrase = (String)ssl_params.get("wssdk.ssl.pass.phrase");
			
			SSLCertificate s_cert = getSSLCertificate(cert_chain);

			PrivateKey p_key = null;

			if (private_key != null) {
				p_key = getPrivateKey(private_key, pass_phrase);
			}
			
			// add private key to SSLCertificate object
			if (p_key != null) {
				s_cert.setPrivateKey(p_key);
			}
			
			// we have a client side certificate
			if (s_cert != null) {
				sslparams.setClientCert(s_cert);
			}
			
			// Set trusted Root CA certificates
			// root CA certificates
			Object root_ca_certs = 
					ssl_params.get("wssdk.ssl.root.ca.certs");

			// Trusted roots are only replaced when supplied. The default properties always supply
			// them, taken from the jar entries.
			if (root_ca_certs != null) {
				TrustedCAPolicy certpolicy = getTrustedCAPolicy(root_ca_certs);


				if (certpolicy != null) {
					sslparams.setCertificateTrustPolicy(certpolicy);
				}
			}
			
			return sslparams;
		} catch (Exception e) {
			if (System.getProperty("JBWDebug") != null) {
				e.printStackTrace();
			}

			// Every failure is rethrown as IllegalArgumentException, including ClassCastException
			// from a map value of the wrong type. Each key must hold exactly the type it is cast
			// to.
			throw new IllegalArgumentException("unable to create client support " +
			                         "factory: " + e);
		}
	} 
	
	/**
	 * Generate a private key from the supplied PKCS 8 data.
	 */
	static PrivateKey createPrivateKey(byte[] data, String pass_phrase) throws 
			Exception {
		PrivateKeyPKCS8 key = null;
		
		try {
			if (pass_phrase != null) {
			key = new PrivateKeyPKCS8(pass_phrase, new ByteArrayInputStream(data));
		} else {
				key = new PrivateKeyPKCS8(new ByteArrayInputStream(data));
			}
		} catch (Throwable t) {
			// Any failure, including a wrong pass phrase, is reported as null rather than thrown,
			// so the caller can try the conversion path.
			return null;
		}

		return key.getKey();
	}
	
	/**
	 * Convert a key to PKCS #8 format (bare minimum DER representation of
	 * RSA/DSA private key).
	 */
	static byte[] convertToPKCS8(byte[] data, String pass_phrase) throws 
			SecurityException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			PrivateKey p_key = null;

			// test RSA then DSA key generation
			try {
				// Raw key bytes are tried as RSA first. Only an IOException from that attempt
				// leads to the DSA parse.
				p_key = new RSAPrivateKey(data);
			} catch (IOException i) {
				p_key = new DSAPrivateKey(data);
			}
			
			PrivateKeyPKCS8 p_key_pkcs_8 = new PrivateKeyPKCS8(pass_phrase, 
			                                                   p_key);

			// encrypt the PKCS 8 private key
			p_key_pkcs_8.output(out);
			
			return out.toByteArray();
		} catch (Throwable t) {
			throw new SecurityException("private key conversion error: " + t);
		}
	}

	/**
	 * Convert the supplied object into an SSLCertificate object. The object is
	 * interrogated to determine the supported certificate type.
	 */
	private static SSLCertificate getSSLCertificate(Object scert) 
			throws Exception {

		if (scert instanceof X509Certificate[]) {
			return getSSLCertificate((X509Certificate[])scert);
		}
		
		// Anything that is not an X509Certificate[] is cast to byte[][]. A null value passes the
		// cast and yields no client certificate, while any other type fails with a
		// ClassCastException.
		return getSSLCertificate((byte[][])scert);
	}

	/**
	 * Convert the supplied certificate into a SSLCertificate object. Each element
	 * of the supplied byte[][] data is converted to a PKI phaos X.509 certificate
	 * object.
	 */
	private static SSLCertificate getSSLCertificate(byte[][] scert) 
			throws IOException {
		
		if (scert == null) {
			return null;
		}
		
		SSLCertificate cert = new SSLCertificate();

		for (int i = 0; i < scert.length; i++) {
			X509 x509 = new X509(scert[i]);
			cert.addCertificate(x509);
		}
		
		return cert;
	}

	/**
	 * Convert the supplied certificate into a SSLCertificate object. Each element
	 * of the supplied X509Certificate[] data is converted to a PKI phaos X.509
	 * certificate object.
	 */
	private static SSLCertificate getSSLCertificate(X509Certificate[] scert) 
			throws Exception {
		
		if (scert == null) {
			return null;
		}
		
		SSLCertificate cert = new SSLCertificate();
		
		for (int i = 0; i < scert.length; i++) {
			X509 x509 = new X509(scert[i].getEncoded());
			cert.addCertificate(x509);
		}
		
		return cert;
	}
	
	/**
	 * Get a PrivateKey object from the supplied object key data. The object is
	 * interrogated to determine the supported key type.
	 */
	private static PrivateKey getPrivateKey(Object pkey, String pass_phrase) 
			throws Exception {
		PrivateKey obj_pkey   = null;
		byte[] key_bytes;
		
		// Accepts either a java.security.PrivateKey, using its encoded form, or raw key bytes. Any
		// other type fails the cast.
		if (pkey instanceof java.security.PrivateKey) {
			key_bytes = ((java.security.PrivateKey)pkey).getEncoded();
		} else {
			key_bytes = (byte[])pkey;
		}

		obj_pkey = createPrivateKey(key_bytes, pass_phrase);
		
		// A null here means the bytes could not be read as PKCS #8 with this pass phrase. They are
		// rewrapped as PKCS #8 under the same pass phrase and parsed once more. If conversion
		// fails, a SecurityException is thrown.
		if (obj_pkey == null) {
			// not PKCS 8 data; convert and retry
			key_bytes = convertToPKCS8(key_bytes, pass_phrase);
			obj_pkey = createPrivateKey(key_bytes, pass_phrase);
		}
		
		return obj_pkey;
	}
	
	/**
	 * Get a TrustedCAPolicy object from the supplied object. The object is
	 * interrogated to determine the supported certificate type.
	 */
	private static TrustedCAPolicy getTrustedCAPolicy(Object trusted_ca) 
				throws Exception {

		if (trusted_ca instanceof X509Certificate[]) {
			return getTrustedCAPolicy((X509Certificate[])trusted_ca);
		}
		
		return getTrustedCAPolicy((byte[][])trusted_ca);
	}

	/**
	 * Get a TrustedCAPolicy object from the supplied array of byte[] data. Each
	 * byte array e[i] is converted into a PKI phaos X.509 object and added to the
	 * TrustedCAPolicy object.
	 */
	private static TrustedCAPolicy getTrustedCAPolicy(byte[][] trusted_ca) 
			throws Exception {
		TrustedCAPolicy certpolicy = new TrustedCAPolicy();
		// The flag is set before the null check, so even an empty policy carries it.
		certpolicy.setRequireCAFlag(false);

		if (trusted_ca == null) {
			return certpolicy;
		}
		
		for (int i = 0; i < trusted_ca.length; i++) {
			X509 ca = new X509(trusted_ca[i]);
			certpolicy.addTrustedCA(ca);
		}

		return certpolicy;
	}
	
	/**
	 * Get a TrustedCAPolicy object from the supplied array of X509Certificate[] data.
	 * Each certificate is converted into a PKI phaos X.509 object and added
	 * to the TrustedCAPolicy object.
	 */
	private static TrustedCAPolicy getTrustedCAPolicy(X509Certificate[] trusted_ca) 
			throws Exception {
		TrustedCAPolicy certpolicy = new TrustedCAPolicy();
		certpolicy.setRequireCAFlag(false);
		
		if (trusted_ca == null) {
			return certpolicy;
		}
				
		for (int i = 0; i < trusted_ca.length; i++) {
			X509 ca = new X509(trusted_ca[i].getEncoded());
			certpolicy.addTrustedCA(ca);
		}

		return certpolicy;
	}
} // end PhaosSSLSocketFactory
