package com.ibm.tklm.kmip.transport;

import com.ibm.tklm.kmip.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Properties;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Provides access to blocking sends into an SSL communication channel.
 * 
 * <p>
 * The purpose of this class is to provide a simple front-end to the SSL API. It
 * alleviates the need for callers to manipulate streams. It also helps rise out
 * some of the peculiarities of transport communications, such as the handling
 * of exceptions and buffers.
 * </p>
 */
public class SSLTransport implements Transport {
	private static Logger logger = Logger.getLogger(SSLTransport.class.getName());
	protected static final String DEFAULT_HOST = "localhost";
	protected static final int DEFAULT_PORT = 8443;
	protected String host;
	protected int port;
	protected SSLSocketFactory sf;
	protected SSLSocket sslSocket;
	protected boolean verified = false;

	protected Certificate[] certs = null;
	protected Certificate[] localCerts = null;
	
	protected boolean forHTTP = false;
	
	protected CONTENT_TYPE contentType;
	
	public static enum CONTENT_TYPE {XML, JSON};

	/**
	 * Use the supplied SSL socket factory and connect to the default host and
	 * port.
	 * 
	 * @param p_sf
	 *            to use, or null for the default factory
	 */
	public SSLTransport(SSLSocketFactory p_sf, String p_host, int p_port) {
		super();
		host = (p_host == null) ? getDefaultHost() : p_host;
		port = (p_port > 0) ? p_port : getDefaultPort();
		sf = (p_sf == null) ? (SSLSocketFactory) SSLSocketFactory.getDefault()
				: p_sf;
	}

	/**
	 * Use the default SSL socket factory and connect to the default host and
	 * port.
	 */
	public SSLTransport() {
		this(null, null, -1);
	}

	/**
	 * Use the default host and port, and the supplied socket factory.
	 * 
	 * @param p_sf
	 */
	public SSLTransport(SSLSocketFactory p_sf) {
		this(p_sf, null, -1);
	}

	/**
	 * Use the default SSL socket factory with a custom host and port.
	 * 
	 * @param p_host
	 * @param p_port
	 */
	public SSLTransport(String p_host, int p_port) {
		this(null, p_host, p_port);
	}

	/**
	 * Retrieves the host and the port from the supplied properties.
	 * 
	 * @param p_props
	 *            the configuration properties
	 */
	public void configure(Properties p_props) {
		host = p_props.getProperty("host", getDefaultHost());
		logger.info(MessageFormat.format(Messages.getString("SSLTransport.2"),host));
		try {
			port = Integer.parseInt(p_props.getProperty("port"));
		} catch (Exception ex) {
			logger.info(Messages.getString("SSLTransport.4"), ex);
			port = getDefaultPort();
		}
		logger.info(MessageFormat.format(Messages.getString("SSLTransport.5"),port + ""));
	}

	/**
	 * @return the default host
	 */
	protected String getDefaultHost() {
		return DEFAULT_HOST;
	}

	/**
	 * @return the default port
	 */
	protected int getDefaultPort() {
		return DEFAULT_PORT;
	}

	/**
	 * Opens a connection to the SSL server.
	 * 
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	protected void openSocket() throws UnknownHostException, IOException {
		sslSocket = (SSLSocket) sf.createSocket(host, port);
		boolean opened = false;
		try {
		sslSocket.setTcpNoDelay(true);

		String defaultSuites[] = new String[] {"SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "SSL_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA"};
		String[] supported = sslSocket.getEnabledCipherSuites();
		String[] achived = new String[defaultSuites.length + supported.length];
		for (int i = 0; i < supported.length; i++) {
			achived[i] = supported[i];
		}	
        for (int i = 0; i < defaultSuites.length; i++) {
            achived[i + supported.length] = defaultSuites[i];
        }
		sslSocket.setEnabledCipherSuites(achived);
		
		String[] supported1 = sslSocket.getEnabledCipherSuites();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < supported1.length; i++) {
			sb.append(supported1[i] + ", \n");
		}
		logger.debug("Enabled Cipher Suites:" + sb.toString());
		SSLSession session = sslSocket.getSession();
		Principal localPrincipal = session.getLocalPrincipal();
		localCerts = session.getLocalCertificates();
		
		String localPrincipalName = null;
		if (localPrincipal != null)
		{
		    localPrincipalName = localPrincipal.toString();
		}
		logger.debug(MessageFormat.format(Messages.getString("SSLTransport.7"), localPrincipalName));
		
		Principal peerPrincipal = session.getPeerPrincipal();
		String peerPrincipalName = null;
		if (peerPrincipal != null)
		{
		    peerPrincipalName = peerPrincipal.toString();
		}
		logger.debug(MessageFormat.format(Messages.getString("SSLTransport.8"), peerPrincipalName));
		
		certs = session.getPeerCertificates();
		Utilities.debugCertificates(certs);
		opened = true;
		} finally {
			if (!opened) {
				try {
					sslSocket.close();
				} catch (IOException ignored) {
				}
				sslSocket = null;
			}
		}
	}

	protected InputStream writeData(byte[] request) throws IOException
	{
	    OutputStream outS = new DataOutputStream(sslSocket.getOutputStream());
	    logger.debug(Messages.getString("SSLTransport.9"));
	    outS.write(request);
	    outS.flush();
	    logger.debug(Messages.getString("SSLTransport.10"));
	    return sslSocket.getInputStream() ;
	}
	
	
	public InputStream invokeStream(byte[] request) throws UnknownHostException, IOException
	{
	    InputStream rt = null;
	    
	    if (sslSocket == null) {
            openSocket();
        }
	    
	    try
	    {
			if (forHTTP) {
				rt = writeData(getHttpOutMessage(request));
			} else {
				rt = writeData(request);
			}
		} catch (IOException e) {
			// reopen the socket and try once more
			try {
				sslSocket.close();
			} catch (IOException ignored) {
			}
			openSocket();
			if (forHTTP) {
				rt = writeData(getHttpOutMessage(request));
			} else {
				rt = writeData(request);
			}
		}
        
        return rt;
	}
	

	public void close() throws IOException {
		logger.debug("Closing SSL socket..."); //$NON-NLS-1$
		if (sslSocket != null) {
			sslSocket.close();
			sslSocket = null;
		}
	}

	/**
	 * Creates a copy of this transport with the same host and port, using the
	 * default socket factory.
	 */
	public SSLTransport clone() {
		SSLTransport rt = new SSLTransport();
		rt.host = this.host;
		rt.port = this.port;
		rt.sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
		return rt;
	}

	/**
	 * Returns the peer's certificates
	 * 
	 * @return the peers certificates
	 */
	public Certificate[] getPeerCertificates() {
		return certs;
	}

	/**
	 * Returns the local certificates
	 * 
	 * @return the local certificates
	 */
	public Certificate[] getLocalCertificates() {
		return localCerts;
	}

	/**
	 * Returns the for HTTP flag.
	 * 
	 * @return forHTTP
	 */
	public boolean isForHTTP() {
		return forHTTP;
	}

	/**
	 * Changes the HTTP flag.
	 * 
	 * @param forHTTP the flag to set
	 */
	public void setForHTTP(boolean forHTTP) {
		this.forHTTP = forHTTP;
	}

	public void setHttpContentType(CONTENT_TYPE contentType)
	{
		this.contentType = contentType;
	}
	
	/**
	 * Creates the HTTP header for a body of the given length.
	 * 	 
	 * @param contentLength
	 * @return the header text, ending with an empty line
	 */
	private String createHttpHeader(int contentLength) {
		StringBuffer buffer = new StringBuffer();
		String r1 = "POST /ibm/sklm/KMIPServlet HTTP/1.1";
		String r2 = "Content-Type: application/octet-stream";
		
		if (this.contentType == CONTENT_TYPE.XML)
		{
			r2 = "Content-Type: text/xml";
		}
		else if (this.contentType == CONTENT_TYPE.JSON)
		{
			r2 = "Content-Type: application/json";
		}
		String r3 = "Host: " + host + ":" + port;
		String r4 = "Content-Length: " + contentLength;
		String r5 = "Pragma: no-cache";
		String r6 = "Cache-Control: no-cache";
		String CLRF = "\r\n";

		buffer.append(r1).append(CLRF);
		buffer.append(r3).append(CLRF);
		buffer.append(r2).append(CLRF);
		buffer.append(r4).append(CLRF);
		buffer.append(r5).append(CLRF);
		buffer.append(r6).append(CLRF);
		buffer.append(CLRF);

		return buffer.toString();
	}

	/**
	 * Get the output message for http transport.
	 * @param body
	 * @return the HTTP header followed by the body, or null
	 */
	private byte[] getHttpOutMessage(byte[] body) {
		byte[] out = null;
		if (forHTTP && body != null) {
			String header = createHttpHeader(body.length);
			byte[] headerByte = header.getBytes();
			
			out = new byte[headerByte.length + body.length];
			for (int i = 0; i < headerByte.length; i++) {
				out[i] = headerByte[i];
			}
			
			int i = headerByte.length;
			for (int j = 0; j < body.length; j++) {
				out[i++] = body[j];				
			}
		}
		return out;
	}
}
