package com.ibm.tklm.kmip.transport;

import com.ibm.tklm.kmip.proxy.KMIPProxyException;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * HTTPS implementation of the transport.
 * 
 * <p>
 * The HTTPS transport is designed to allow for the following scenarios:
 * </p>
 * 
 * <pre>
 * a) Test the KMIP servlet.
 *    Trust all servers
 *    Do not check the host name
 * 
 * b) Enforce server certificate checking.
 *    Trust a given server cert
 * 
 * c) Enforce mutual authentication 
 * </pre>
 */
public class HttpsTransport extends HttpTransport implements Transport
{
	/**
	 * Define the content type for the outgoing HTTP message.
	 *
	 */
	public static enum CONTENT_TYPE {XML, JSON};

    private static Logger logger = Logger.getLogger(HttpsTransport.class.getName());
    private static int defaultPort = 8443;
    private static String defaultProtocol = "https";
    private static String defaultHost = "localhost";
    private static String defaultFile = "/WebUI/kmip.html";    
    private static final HostnameVerifier SKIP_HOSTNAME_VERIFICATION = //
            new HostnameVerifierBypass();
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = //
            HttpsURLConnection.getDefaultHostnameVerifier();
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private int responseContentLength = -1;

    private CONTENT_TYPE contentType;
    
    
    /**
     * Constructor.
     */
    public HttpsTransport()
    {
        super();
        setHostnameVerifier(null);
        sslSocketFactory = getSSLSocketFactory();
    }


    /**
     * Constructor.
     * 
     * @param p_protocol
     *            "https"
     * @param p_host
     * @param p_port
     * @param p_file
     */
    public HttpsTransport(String p_protocol, String p_host, int p_port,
            String p_file, HostnameVerifier p_hostnameVerifier)
    {
        super(p_protocol, p_host, p_port, p_file);
        setHostnameVerifier(p_hostnameVerifier);
        sslSocketFactory = getSSLSocketFactory();
    }

    /**
     * Constructor.
     * 
     * @param p_sslSocketFactory
     * @param p_protocol
     *            "https"
     * @param p_host
     * @param p_port
     * @param p_file
     */
    public HttpsTransport(final SSLSocketFactory p_sslSocketFactory,
            String p_protocol, String p_host, int p_port, String p_file, HostnameVerifier p_hostnameVerifier)
    {
        super(p_protocol, p_host, p_port, p_file);
        setHostnameVerifier(p_hostnameVerifier);
        sslSocketFactory = p_sslSocketFactory;
    }
    
    /**
     * Opens an HTTP connection using the supplied parameters. The configured
     * hostname verifier is active.
     * 
     * @param p_protocol
     * @param p_host
     * @param p_port
     * @param p_file
     * @return HttpsURLConnection
     * @throws MalformedURLException
     * @throws IOException
     */
    @Override
    protected URLConnection connect(String p_protocol, String p_host, int p_port,
            String p_file) throws MalformedURLException, IOException
    {
        URL url = new URL(p_protocol, p_host, p_port, p_file);
        logger.debug("Https:Connect");
        logger.debug(MessageFormat.format(Messages.getString("HttpTransport.12"),
                p_protocol, p_host, p_port + "", p_file));
        HttpsURLConnection rt = (HttpsURLConnection) url.openConnection();
        rt.setSSLSocketFactory(sslSocketFactory);
        rt.setHostnameVerifier(hostnameVerifier != null ? hostnameVerifier
                : getDefaultHostnameVerifier());
        return rt;
    }
    
    /**
     * Allows clients to set a hostname verifier other than the default.
     * 
     * @param p_verifier
     */
    protected void setHostnameVerifier(HostnameVerifier p_verifier)
    {
        if (p_verifier != null)
            hostnameVerifier = p_verifier;
        else
            hostnameVerifier = getDefaultHostnameVerifier();
    }

    @Override
    protected String getDefaultProtocol()
    {
        return defaultProtocol;
    }

    @Override
    protected String getDefaultHost()
    {
        return defaultHost;
    }

    @Override
    protected int getDefaultPort()
    {
        return defaultPort;
    }

    @Override
    protected String getDefaultFile()
    {
        return defaultFile;
    }

  
    /**
     * Allows subclasses to override the default verifier.
     * 
     * @return {@link #PLATFORM_HOSTNAME_VERIFIER}
     */
    protected HostnameVerifier getDefaultHostnameVerifier()
    {
        return PLATFORM_HOSTNAME_VERIFIER;
    }

    private static class HostnameVerifierBypass implements HostnameVerifier
    {

        public boolean verify(String p_hostname, SSLSession p_session)
        {
            logger.debug(MessageFormat.format(Messages.getString("HttpsTransport.13"), p_hostname,p_session.getPeerHost() ));
            return true;
        }
    }

    @Override
    protected void setupConnection(URLConnection p_con)
            throws ProtocolException
    {
        p_con.setDoOutput(true);
        p_con.setDoInput(true);
        ((HttpsURLConnection) p_con).setRequestMethod("POST");
        p_con.setUseCaches(false);
    }

    @Override
    protected URLConnection getResponseConnection(byte[] p_req)
            throws MalformedURLException, IOException, KMIPProxyException
    {
        logger.debug("Https::getResponseConnection");

        URLConnection rt;

        if (p_req == null)
            throw new NullPointerException(Messages.getString("HttpTransport.31"));
        logger.debug(MessageFormat.format(
                Messages.getString("HttpTransport.32"), //$NON-NLS-1$
                p_req.length, Utilities.byteArrayToHexString(p_req)));
        rt = (HttpsURLConnection) connect(protocol, host, port, file);
        setupConnection(rt);
        writeRequestBytes(rt, p_req);

        try
        {
            checkResponseCode(rt);
        }
        catch (IOException ex)
        {
            logger.error(Messages.getString("HttpTransport.34")); //$NON-NLS-1$
            throw new KMIPProxyException(12, MessageFormat
                    .format(Messages.getString("HttpTransport.35"), ex.getMessage()), ex); //$NON-NLS-1$
        }

        return rt;
    }

    protected void writeRequestBytes(URLConnection p_con, byte[] p_req)
            throws IOException
    {
        // Check the content type property of the client.
        // If it has not been set, use the binary data type.
        // Otherwise, use the one set by the user.
        
        String mimeType = "application/octet-stream";

        if (this.contentType == CONTENT_TYPE.XML)
        {
        	mimeType = "text/xml";
        }
        else if (this.contentType == CONTENT_TYPE.JSON)
        {
        	mimeType = "application/json";
        }
        
       
        logger.debug(MessageFormat.format(Messages.getString("HttpsTransport.5"), this.contentType));
        
        p_con.setRequestProperty("Content-Type", mimeType); //$NON-NLS-1$
        p_con.setRequestProperty("Content-Length", p_req.length + ""); //$NON-NLS-1$
        BufferedOutputStream bos = null;
        try
        {
            bos = new BufferedOutputStream(p_con.getOutputStream());
        }
        catch (IOException e)
        {
            logger.debug("IOException -" + e.getLocalizedMessage()); //$NON-NLS-1$
            throw e;
        }
        Utilities.debugCertificates(((HttpsURLConnection) p_con).getServerCertificates());
        logger.debug(Messages.getString("HttpsTransport.9")); //$NON-NLS-1$
        bos.write(p_req);
        bos.flush();
    }
    
    @Override
    protected void checkResponseCode(URLConnection p_con) throws IOException
    {
        logger.debug(Messages.getString("HttpsTransport.10"));
        HttpsURLConnection conn = (HttpsURLConnection) p_con;
        
        responseContentLength = conn.getContentLength();
        
        
        if (conn.getResponseCode() != 200)
        {
            String msg = MessageFormat.format(Messages.getString("HttpsTransport.15") //$NON-NLS-1$
                    , conn.getResponseCode(), readErrorResponse(conn));
            logger.error(msg);
            throw new IOException(msg);
        }
    }
    
    @Override
    protected void disconnect(URLConnection p_conn)
    {
        logger.debug(Messages.getString("HttpsTransport.12"));
        ((HttpsURLConnection) p_conn).disconnect();
    }
    
    @Override
    public HttpsTransport clone()
    {
        HttpsTransport rt = new HttpsTransport();
        rt.protocol = protocol;
        rt.host = host;
        rt.port = port;
        rt.file = file;
        rt.sslSocketFactory = sslSocketFactory;
        rt.hostnameVerifier = hostnameVerifier;
        rt.contentType = contentType;
        return rt;
    }
    
    
    public SSLSocketFactory getSSLSocketFactory()
    {
        SSLSocketFactory rt = null;
        try
        {
            final SSLContext sslContext = SSLContext.getDefault();
            rt = sslContext.getSocketFactory();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rt;
    }
    
    // a fake X509TrustManager that will trust all servers
    class TrustAllServersTrustManager implements X509TrustManager
    {
    	public X509Certificate[] getAcceptedIssuers()
    	{
    		throw new UnsupportedOperationException();
    	}

    	public void checkClientTrusted(final X509Certificate[] chain, final String authType)
    			throws CertificateException
    	{
    		throw new UnsupportedOperationException();
    	}

    	@Override
		public void checkServerTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			// every server certificate is accepted
		}
    }
	
   
    /**
     * Returns the content length from the server's response.
     * 
     * @return responseContentLength
     */
    public int getResponseContentLength()
    {
        return responseContentLength;
    }
    
    /**
     * Sets the content type
     * 
     * @param contentType
     */
    public void setContentType(CONTENT_TYPE contentType)
    {
    	this.contentType = contentType;
    }
}
