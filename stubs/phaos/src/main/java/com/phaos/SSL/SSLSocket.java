// Stand-in for the Phaos SSL library class SSLSocket, built on JSSE/JCA.
package com.phaos.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import javax.net.ssl.SSLSocketFactory;

/** A TLS client socket: a JSSE socket set up from the params, or the JDK defaults without them. */
public class SSLSocket extends Socket {
    private final javax.net.ssl.SSLSocket s;

    public SSLSocket(String host, int port) throws IOException {
        this(host, port, null, 0, null);
    }

    public SSLSocket(String host, int port, SSLParams params) throws IOException {
        this(host, port, null, 0, params);
    }

    public SSLSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
        this(host, port, localAddr, localPort, null);
    }

    public SSLSocket(String host, int port, InetAddress localAddr, int localPort, SSLParams params)
            throws IOException {
        this(new Socket(host, port, localAddr, localPort), host, port, params);
    }

    /** Layers TLS over a connected socket, which it closes when it fails. */
    SSLSocket(Socket plain, String host, int port, SSLParams params) throws IOException {
        try {
            SSLSocketFactory f = params == null ? (SSLSocketFactory) SSLSocketFactory.getDefault() : params.factory();
            s = (javax.net.ssl.SSLSocket) f.createSocket(plain, host, port, true);
            if (params != null) {
                params.configure(s);
            }
            s.startHandshake();
            if (params != null) {
                params.handshakeDone(s);
            }
        } catch (IOException | RuntimeException e) {
            plain.close();
            throw e;
        }
    }

    public InputStream getInputStream() throws IOException { return s.getInputStream(); }
    public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
    public void close() throws IOException { s.close(); }
    public void setSoTimeout(int t) throws SocketException { s.setSoTimeout(t); }
    public int getSoTimeout() throws SocketException { return s.getSoTimeout(); }
    public void setTcpNoDelay(boolean on) throws SocketException { s.setTcpNoDelay(on); }
    public void setSendBufferSize(int size) throws SocketException { s.setSendBufferSize(size); }
    public int getSendBufferSize() throws SocketException { return s.getSendBufferSize(); }
    public int getReceiveBufferSize() throws SocketException { return s.getReceiveBufferSize(); }
    public boolean isConnected() { return s.isConnected(); }
    public boolean isClosed() { return s.isClosed(); }
    public InetAddress getInetAddress() { return s.getInetAddress(); }
    public int getPort() { return s.getPort(); }
}
