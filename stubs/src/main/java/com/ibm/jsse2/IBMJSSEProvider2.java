// Stand-in for the vendor JDK's TLS provider com.ibm.jsse2.IBMJSSEProvider2: a provider named
// "IBMJSSE2" with the JDK's SunJSSE doing the work. It serves the SSLContext protocols "SSL_TLSv2"
// and "TLS", the KeyManagerFactory "IbmX509" (SunJSSE's SunX509) and the TrustManagerFactory
// "PKIX". Its sockets take the vendor's cipher suite names ("SSL_ECDHE_..."): a name the JDK knows
// as "TLS_..." is enabled under that name, one the JDK has no suite for is left out.
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SunJSSE does every handshake. Cipher suite names are translated only in setEnabledCipherSuites
 * on sockets made by this provider's socket factories, so engines, accepted sockets and
 * SSLParameters take the JDK's names only.
 */
@SuppressWarnings({ "serial", "deprecation" })
public final class IBMJSSEProvider2 extends Provider {

	private static final String JDK = "SunJSSE";

	public IBMJSSEProvider2() {
		super("IBMJSSE2", 1.0, "TLS over the JDK's SunJSSE");
		putService(new Handoff(this, "SSLContext", "SSL_TLSv2", "TLS"));
		putService(new Handoff(this, "SSLContext", "TLS", "TLS"));
		putService(new Handoff(this, "KeyManagerFactory", "IbmX509", "SunX509"));
		putService(new Handoff(this, "TrustManagerFactory", "PKIX", "PKIX"));
	}

	/** The JDK's names for the given suites (see the head of this file). */
	static String[] jdkSuites(String[] names, String[] supported) {
		// A name already in supported, or one not starting with "SSL_", passes unchanged. So do
		// nulls, which the JDK then rejects. For example, "SSL_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
		// becomes "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" if supported and is dropped otherwise,
		// where the JDK alone would throw IllegalArgumentException. The set removes duplicates and
		// keeps first order. If every name is dropped, the result is an empty array, which leaves
		// no suite enabled.
		List<String> known = Arrays.asList(supported);
		Set<String> result = new LinkedHashSet<String>();
		for (String name : names) {
			if (name != null && name.startsWith("SSL_") && !known.contains(name)) {
				String jdkName = "TLS_" + name.substring(4);
				if (known.contains(jdkName)) {
					result.add(jdkName);
				}
			} else {
				result.add(name);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/** A service of this provider that hands on to the SunJSSE service jdkAlgorithm. */
	private static final class Handoff extends Service {
		private final String jdkAlgorithm;

		Handoff(Provider provider, String type, String algorithm, String jdkAlgorithm) {
			super(provider, type, algorithm, IBMJSSEProvider2.class.getName(), null, null);
			this.jdkAlgorithm = jdkAlgorithm;
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			// Only SSLContext is wrapped. The other types return SunJSSE's own object, so
			// "IbmX509" yields SunX509's factory rather than a vendor implementation.
			if (getType().equals("SSLContext")) {
				try {
					return new Context(SSLContext.getInstance(jdkAlgorithm, JDK));
				} catch (NoSuchProviderException e) {
					throw new NoSuchAlgorithmException(e.getMessage());
				}
			}
			Service jdk = Security.getProvider(JDK).getService(getType(), jdkAlgorithm);
			if (jdk == null) {
				throw new NoSuchAlgorithmException(getType() + " " + jdkAlgorithm + " not in " + JDK);
			}
			return jdk.newInstance(constructorParameter);
		}
	}

	/** An SSL context over a SunJSSE context whose socket factories take the vendor's names. */
	private static final class Context extends SSLContextSpi {
		private final SSLContext jdk;

		Context(SSLContext jdk) {
			this.jdk = jdk;
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
				throws KeyManagementException {
			jdk.init(km, tm, random);
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return new SocketFactory(jdk.getSocketFactory());
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return new ServerSocketFactory(jdk.getServerSocketFactory());
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			// Engines are SunJSSE's own and unwrapped, so their setEnabledCipherSuites takes only
			// JDK names and throws IllegalArgumentException on an "SSL_" name the JDK lacks.
			return jdk.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return jdk.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return jdk.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return jdk.getClientSessionContext();
		}

		@Override
		protected SSLParameters engineGetDefaultSSLParameters() {
			return jdk.getDefaultSSLParameters();
		}

		@Override
		protected SSLParameters engineGetSupportedSSLParameters() {
			return jdk.getSupportedSSLParameters();
		}
	}

	/**
	 * Client sockets that take the vendor's names. Its public constructor, over the JDK's default
	 * context, lets the security property ssl.SocketFactory.provider name this class, as the
	 * vendor's JVM names its own factory there for SSLSocketFactory.getDefault().
	 */
	public static final class SocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory jdk;

		public SocketFactory() throws NoSuchAlgorithmException {
			this(SSLContext.getDefault().getSocketFactory());
		}

		SocketFactory(SSLSocketFactory jdk) {
			this.jdk = jdk;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return jdk.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return jdk.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			return new ClientSocket((SSLSocket) jdk.createSocket());
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return new ClientSocket((SSLSocket) jdk.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return new ClientSocket((SSLSocket) jdk.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
				throws IOException {
			return new ClientSocket((SSLSocket) jdk.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return new ClientSocket((SSLSocket) jdk.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			return new ClientSocket((SSLSocket) jdk.createSocket(address, port, localAddress, localPort));
		}
	}

	/** Listening sockets that take the vendor's names. */
	private static final class ServerSocketFactory extends SSLServerSocketFactory {
		private final SSLServerSocketFactory jdk;

		ServerSocketFactory(SSLServerSocketFactory jdk) {
			this.jdk = jdk;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return jdk.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return jdk.getSupportedCipherSuites();
		}

		@Override
		public java.net.ServerSocket createServerSocket() throws IOException {
			return new ServerSocket((SSLServerSocket) jdk.createServerSocket());
		}

		@Override
		public java.net.ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket((SSLServerSocket) jdk.createServerSocket(port));
		}

		@Override
		public java.net.ServerSocket createServerSocket(int port, int backlog) throws IOException {
			return new ServerSocket((SSLServerSocket) jdk.createServerSocket(port, backlog));
		}

		@Override
		public java.net.ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress)
				throws IOException {
			return new ServerSocket((SSLServerSocket) jdk.createServerSocket(port, backlog, ifAddress));
		}
	}

	/** A SunJSSE listening socket; the sockets it accepts are SunJSSE's own. */
	private static final class ServerSocket extends SSLServerSocket {
		private final SSLServerSocket jdk;

		ServerSocket(SSLServerSocket jdk) throws IOException {
			this.jdk = jdk;
		}

		public void setEnabledCipherSuites(String[] suites) {
			// The translated list is set on the SunJSSE listener, and the sockets it accepts take
			// their enabled suites from it.
			jdk.setEnabledCipherSuites(jdkSuites(suites, jdk.getSupportedCipherSuites()));
		}

		public String[] getEnabledCipherSuites() { return jdk.getEnabledCipherSuites(); }
		public String[] getSupportedCipherSuites() { return jdk.getSupportedCipherSuites(); }
		public String[] getSupportedProtocols() { return jdk.getSupportedProtocols(); }
		public String[] getEnabledProtocols() { return jdk.getEnabledProtocols(); }
		public void setEnabledProtocols(String[] protocols) { jdk.setEnabledProtocols(protocols); }
		public void setNeedClientAuth(boolean need) { jdk.setNeedClientAuth(need); }
		public boolean getNeedClientAuth() { return jdk.getNeedClientAuth(); }
		public void setWantClientAuth(boolean want) { jdk.setWantClientAuth(want); }
		public boolean getWantClientAuth() { return jdk.getWantClientAuth(); }
		public void setUseClientMode(boolean mode) { jdk.setUseClientMode(mode); }
		public boolean getUseClientMode() { return jdk.getUseClientMode(); }
		public void setEnableSessionCreation(boolean flag) { jdk.setEnableSessionCreation(flag); }
		public boolean getEnableSessionCreation() { return jdk.getEnableSessionCreation(); }
		public SSLParameters getSSLParameters() { return jdk.getSSLParameters(); }
		/**
		 * Suite names in params pass untranslated. An "SSL_" name the JDK lacks throws
		 * IllegalArgumentException here, though setEnabledCipherSuites would map or drop it.
		 */
		public void setSSLParameters(SSLParameters params) { jdk.setSSLParameters(params); }
		public Socket accept() throws IOException { return jdk.accept(); }
		public void bind(SocketAddress endpoint) throws IOException { jdk.bind(endpoint); }
		public void bind(SocketAddress endpoint, int backlog) throws IOException { jdk.bind(endpoint, backlog); }
		public void close() throws IOException { jdk.close(); }
		public boolean isBound() { return jdk.isBound(); }
		public boolean isClosed() { return jdk.isClosed(); }
		public InetAddress getInetAddress() { return jdk.getInetAddress(); }
		public int getLocalPort() { return jdk.getLocalPort(); }
		public SocketAddress getLocalSocketAddress() { return jdk.getLocalSocketAddress(); }
		public void setSoTimeout(int timeout) throws SocketException { jdk.setSoTimeout(timeout); }
		public int getSoTimeout() throws IOException { return jdk.getSoTimeout(); }
		public void setReuseAddress(boolean on) throws SocketException { jdk.setReuseAddress(on); }
		public boolean getReuseAddress() throws SocketException { return jdk.getReuseAddress(); }
		public String toString() { return jdk.toString(); }
	}

	/** A SunJSSE client socket. */
	private static final class ClientSocket extends SSLSocket {
		/**
		 * ALPN methods such as getApplicationProtocol are not handed on, so SSLSocket's defaults
		 * apply, and those throw UnsupportedOperationException even when the SunJSSE socket
		 * negotiated a protocol.
		 */
		private final SSLSocket jdk;

		ClientSocket(SSLSocket jdk) {
			this.jdk = jdk;
		}

		public void setEnabledCipherSuites(String[] suites) {
			jdk.setEnabledCipherSuites(jdkSuites(suites, jdk.getSupportedCipherSuites()));
		}

		public String[] getEnabledCipherSuites() { return jdk.getEnabledCipherSuites(); }
		public String[] getSupportedCipherSuites() { return jdk.getSupportedCipherSuites(); }
		public String[] getSupportedProtocols() { return jdk.getSupportedProtocols(); }
		public String[] getEnabledProtocols() { return jdk.getEnabledProtocols(); }
		public void setEnabledProtocols(String[] protocols) { jdk.setEnabledProtocols(protocols); }
		public SSLSession getSession() { return jdk.getSession(); }
		public SSLSession getHandshakeSession() { return jdk.getHandshakeSession(); }
		public void addHandshakeCompletedListener(HandshakeCompletedListener l) { jdk.addHandshakeCompletedListener(l); }
		public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { jdk.removeHandshakeCompletedListener(l); }
		public void startHandshake() throws IOException { jdk.startHandshake(); }
		public void setUseClientMode(boolean mode) { jdk.setUseClientMode(mode); }
		public boolean getUseClientMode() { return jdk.getUseClientMode(); }
		public void setNeedClientAuth(boolean need) { jdk.setNeedClientAuth(need); }
		public boolean getNeedClientAuth() { return jdk.getNeedClientAuth(); }
		public void setWantClientAuth(boolean want) { jdk.setWantClientAuth(want); }
		public boolean getWantClientAuth() { return jdk.getWantClientAuth(); }
		public void setEnableSessionCreation(boolean flag) { jdk.setEnableSessionCreation(flag); }
		public boolean getEnableSessionCreation() { return jdk.getEnableSessionCreation(); }
		public SSLParameters getSSLParameters() { return jdk.getSSLParameters(); }
		public void setSSLParameters(SSLParameters params) { jdk.setSSLParameters(params); }
		public void connect(SocketAddress endpoint) throws IOException { jdk.connect(endpoint); }
		public void connect(SocketAddress endpoint, int timeout) throws IOException { jdk.connect(endpoint, timeout); }
		public void bind(SocketAddress bindpoint) throws IOException { jdk.bind(bindpoint); }
		public InputStream getInputStream() throws IOException { return jdk.getInputStream(); }
		public OutputStream getOutputStream() throws IOException { return jdk.getOutputStream(); }
		public void close() throws IOException { jdk.close(); }
		public void shutdownInput() throws IOException { jdk.shutdownInput(); }
		public void shutdownOutput() throws IOException { jdk.shutdownOutput(); }
		public boolean isConnected() { return jdk.isConnected(); }
		public boolean isBound() { return jdk.isBound(); }
		public boolean isClosed() { return jdk.isClosed(); }
		public boolean isInputShutdown() { return jdk.isInputShutdown(); }
		public boolean isOutputShutdown() { return jdk.isOutputShutdown(); }
		public InetAddress getInetAddress() { return jdk.getInetAddress(); }
		public InetAddress getLocalAddress() { return jdk.getLocalAddress(); }
		public int getPort() { return jdk.getPort(); }
		public int getLocalPort() { return jdk.getLocalPort(); }
		public SocketAddress getRemoteSocketAddress() { return jdk.getRemoteSocketAddress(); }
		public SocketAddress getLocalSocketAddress() { return jdk.getLocalSocketAddress(); }
		public void setTcpNoDelay(boolean on) throws SocketException { jdk.setTcpNoDelay(on); }
		public boolean getTcpNoDelay() throws SocketException { return jdk.getTcpNoDelay(); }
		public void setSoTimeout(int timeout) throws SocketException { jdk.setSoTimeout(timeout); }
		public int getSoTimeout() throws SocketException { return jdk.getSoTimeout(); }
		public void setSoLinger(boolean on, int linger) throws SocketException { jdk.setSoLinger(on, linger); }
		public int getSoLinger() throws SocketException { return jdk.getSoLinger(); }
		public void setKeepAlive(boolean on) throws SocketException { jdk.setKeepAlive(on); }
		public boolean getKeepAlive() throws SocketException { return jdk.getKeepAlive(); }
		public String toString() { return jdk.toString(); }
	}
}
