// Stand-in for the Phaos SSL library class SSLTunneledSocket, built on JSSE/JCA.
package com.phaos.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A TLS client socket through an HTTP proxy's CONNECT tunnel. */
public class SSLTunneledSocket extends SSLSocket {
    public SSLTunneledSocket(String host, int port, String proxyHost, int proxyPort) throws IOException {
        this(host, port, proxyHost, proxyPort, null);
    }

    public SSLTunneledSocket(String host, int port, String proxyHost, int proxyPort, SSLParams params)
            throws IOException {
        super(connect(host, port, proxyHost, proxyPort), host, port, params);
    }

    private static Socket connect(String host, int port, String proxyHost, int proxyPort) throws IOException {
        Socket t = new Socket(proxyHost, proxyPort);
        try {
            OutputStream out = t.getOutputStream();
            out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = t.getInputStream();
            StringBuilder head = new StringBuilder(); // up to the blank line, not beyond
            while (head.indexOf("\r\n\r\n") < 0 && head.indexOf("\n\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    throw new IOException("proxy closed the connection");
                }
                head.append((char) c);
            }
            String status = head.toString().split("\r?\n", 2)[0];
            if (!status.matches("HTTP/\\d\\.\\d 200( .*)?")) {
                throw new IOException("proxy refused CONNECT: " + status);
            }
            return t;
        } catch (IOException e) {
            t.close();
            throw e;
        }
    }
}
