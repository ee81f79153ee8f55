/*
 * Sends a request byte array as an HTTP POST to one URL, built from protocol, host, port and file,
 * and returns the response body stream. invokeStream drives each request through
 * getResponseConnection, which calls connect, then setupConnection, then writeRequestBytes, then
 * checkResponseCode. Any status other than 200 becomes a KMIPProxyException. The latest connection
 * is kept in con, and its input stream is closed before the next request and at finalization.
 * Defaults come from overridable getters, so a subclass can change them. The static length limit
 * used by readResponseBytes is shared by every instance.
 */
package com.ibm.tklm.kmip.transport;

import com.ibm.tklm.kmip.proxy.KMIPProxyException;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * HTTP implementation of the transport.
 * 
 * <p>
 * Each request is sent to the configured protocol/host/port/file as a POST
 * with Content-Type application/octet-stream and a Content-Length of the
 * request size. A response code other than 200 is reported as an error.
 * </p>
 */
public class HttpTransport implements Transport
{
    private static Logger logger = Logger.getLogger(HttpTransport.class.getName());
    private static int defaultPort = 8080;
    private static String defaultProtocol = "http";
    private static String defaultHost = "localhost";
    private static String defaultFile = "/WebUI/kmip.html";
    /**
     * 1048576 is 1024 × 1024 bytes, so responses longer than 1 MiB are refused.
     */
    public static final int DEFAULT_MAX_LEN = 1048576;
    protected int port;
    protected String protocol;
    protected String host;
    protected String file;
    /**
     * Replaced on each invokeStream call; its input stream is the one handed to the caller.
     */
    protected URLConnection con;

    /**
     * Static, so setMaxLength changes the limit for all instances at once.
     */
    private static int maxLen = DEFAULT_MAX_LEN;

    /**
     * Reads defaults through the overridable getters, so a subclass that overrides them gets its
     * own defaults here.
     */
    public HttpTransport()
    {
        protocol = getDefaultProtocol();
        host = getDefaultHost();
        port = getDefaultPort();
        file = getDefaultFile();
    }

    public HttpTransport (String p_protocol, String p_host, int p_port, String p_file)
    {
        protocol = p_protocol;
        host = p_host;
        port = p_port;
        file = p_file;
    }

    /**
     * Changes the default for the maximum message length received by the
     * client.
     * 
     * @param p_len
     */
    public static void setMaxLength(int p_len)
    {
        logger.debug(
                MessageFormat.format("Setting max length to: {0}", p_len));
        // Affects later readResponseBytes calls on every instance.
        maxLen = p_len;
    }

    protected String getDefaultProtocol()
    {
        return defaultProtocol;
    }

    protected String getDefaultHost()
    {
        return defaultHost;
    }

    protected int getDefaultPort()
    {
        return defaultPort;
    }

    protected String getDefaultFile()
    {
        return defaultFile;
    }

    /**
     * Configures using the supplied properties.
     * 
     * @param p_props
     */
    public void configure(Properties p_props)
    {
        // A missing key falls back to the overridable default rather than keeping the value set by
        // a constructor.
        protocol = p_props.getProperty("protocol", getDefaultProtocol());
        logger.info(MessageFormat
                .format(Messages.getString("HttpTransport.4"), protocol));
        host = p_props.getProperty("host", getDefaultHost());
        logger.info(MessageFormat.format(Messages.getString("HttpTransport.6"),
                host));
        try
        {
            // A missing "port" key gives null, and parseInt then throws. Non-numeric text such as
            // "abc" also throws. Both are caught below, leaving the default port, for example 8080
            // here.
            port = Integer.parseInt(p_props.getProperty("port"));
        }
        catch (Exception ex)
        {
            logger.info(Messages.getString("HttpTransport.8"), ex);
            port = getDefaultPort();
        }
        logger.info(MessageFormat.format(Messages.getString("HttpTransport.9"),
                port + ""));
        file = p_props.getProperty("file", getDefaultFile());
        logger.info(MessageFormat
                .format(Messages.getString("HttpTransport.11"), file));
    }

    protected URLConnection connect(String p_protocol, String p_host, int p_port, String p_file)
            throws MalformedURLException, IOException
    {
        URL url = new URL(p_protocol, p_host, p_port, p_file);
        logger.debug(MessageFormat.format(Messages.getString("HttpTransport.12"), //$NON-NLS-1$
                p_protocol, p_host, p_port + "", p_file));
        return url.openConnection();
    }

    /**
     * Sets up I/O for a given connection.
     * 
     * @param p_con
     * @throws ProtocolException
     */
    protected void setupConnection(URLConnection p_con) throws ProtocolException
    {
        p_con.setDoOutput(true);
        p_con.setDoInput(true);
        ((HttpURLConnection) p_con).setRequestMethod("POST");
        p_con.setUseCaches(false);
    }

    protected void checkResponseCode(URLConnection p_con) throws IOException
    {
        logger.debug(Messages.getString("HttpTransport.14"));
        HttpURLConnection conn = (HttpURLConnection) p_con;
        // Asking for the response code is what sends the written body and reads the status line,
        // so the request bytes must already be written.
        if (conn.getResponseCode() == 200)
        {
            String rspMimeType = p_con.getContentType();
            if (rspMimeType == null)
                logger.debug(Messages.getString("HttpTransport.24"));
            else
                logger.debug(MessageFormat
                        .format(Messages.getString("HttpTransport.25") //$NON-NLS-1$
                                , rspMimeType));
        }
        else
        {
            String msg = MessageFormat.format(Messages.getString("HttpTransport.15") //$NON-NLS-1$
                    , conn.getResponseCode(), readErrorResponse(conn));
            logger.error(msg);
            throw new IOException(msg);
        }
    }

    /**
     * Reads and returns the error response from the connection.
     * 
     * @param p_conn
     * @return String
     */
    protected String readErrorResponse(HttpURLConnection p_conn)
    {
        InputStream in = p_conn.getErrorStream();
        if (in != null)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
           	String line = null;
        	// Every line read, including the last, gets the platform separator appended. For
        	// example, lines "a" and "b" give "a\nb\n" on Unix.
        	String endl = System.getProperty("line.separator");
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                    sb.append(endl);
                }
            }
            catch (IOException e)
            {
                logger.debug(Messages.getString("HttpTransport.2"), e);
            }
            finally
            {
                // The stream is closed even if reading failed; whatever text was read before the
                // failure is still returned.
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    logger.debug(Messages.getString("HttpTransport.1"), e);
                }
            }
            return sb.toString();
        }
        else
        {
            logger.debug(Messages.getString("HttpTransport.0"));
            return null;
        }
    }

    protected void writeRequestBytes(URLConnection p_con, byte[] p_req)
            throws IOException
    {
        String mimeType = "application/octet-stream";
        logger.debug(MessageFormat
                .format(Messages.getString("HttpTransport.17"), mimeType)); //$NON-NLS-1$
        p_con.setRequestProperty("Content-Type", mimeType); //$NON-NLS-1$
        // The header is the decimal length of the body, so a 40-byte request sends "40".
        p_con.setRequestProperty("Content-Length", p_req.length + ""); //$NON-NLS-1$
        BufferedOutputStream bos = new BufferedOutputStream(p_con
                .getOutputStream());
        logger.debug(Messages.getString("HttpTransport.21")); //$NON-NLS-1$
        bos.write(p_req);
        // Flush pushes the buffered bytes to the connection's stream. The stream is not closed
        // here; the response is read later through checkResponseCode and the input stream.
        bos.flush();
    }

    protected byte[] readResponseBytes(URLConnection p_con, int p_len)
            throws IOException
    {
        return readResponseBytes(p_con.getInputStream(), p_len);
    }

    protected byte[] readResponseBytes(InputStream p_in, int p_len)
            throws IOException
    {
        // The check happens before allocation, so an oversized declared length never allocates.
        // For example, 2000000 > 1048576 throws at once.
        if (p_len > maxLen)
            throw new IOException(MessageFormat.format(Messages.getString("HttpTransport.36"), p_len, maxLen)); //$NON-NLS-1$
        BufferedInputStream bis = new BufferedInputStream(p_in);
        // The whole response is held in one array of exactly the declared length.
        byte[] rt = new byte[p_len];
        int off = 0;
        int n;
        // A single read may return fewer bytes than asked. The loop keeps reading until the array
        // is full or read returns 0 or -1 at end of stream.
        while (off < p_len && (n = bis.read(rt, off, p_len - off)) > 0)
            off += n;
        // A stream that ends before p_len bytes arrive is treated as an error rather than
        // returning a partly filled array.
        if (off != p_len)
        {
            String msg = Messages.getString("HttpTransport.29"); //$NON-NLS-1$
            logger.error(msg);
            throw new IOException(msg);
        }
        logger.debug(MessageFormat.format(
                Messages.getString("HttpTransport.30"), //$NON-NLS-1$
                Utilities.byteArrayToHexString(rt)));
        return rt;
    }

    protected URLConnection getResponseConnection(byte[] p_req)
            throws MalformedURLException, IOException, KMIPProxyException
    {
        // Send the request to the server and check its response code.
        URLConnection rt;

        // Rejected before any connection is opened, so a null request leaves no half-made
        // connection.
        if (p_req == null)
            throw new NullPointerException(Messages.getString("HttpTransport.31"));

        logger.debug(MessageFormat.format(
                Messages.getString("HttpTransport.32"), //$NON-NLS-1$
                p_req.length, Utilities.byteArrayToHexString(p_req)));
        rt = connect(protocol, host, port, file);
        setupConnection(rt);
        writeRequestBytes(rt, p_req);

        try
        {
            // Any IOException here, from a non-200 status or from I/O while fetching the status,
            // is rethrown below as a KMIPProxyException with the original as its cause.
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

    protected void disconnect(URLConnection p_conn)
    {
        logger.debug(Messages.getString("HttpTransport.33"));
        ((HttpURLConnection) p_conn).disconnect();
    }

    public InputStream invokeStream(byte[] message) throws MalformedURLException, IOException,
            KMIPProxyException
    {

        // The previous response stream is closed before a new request replaces it. A failure here
        // is only logged, so the new request still goes ahead.
        if (con != null)
        {
            try
            {
                logger.debug("Closing existing server connection...");
                con.getInputStream().close();
            }
            catch (IOException e)
            {
                // the connection may already be closed; ignore the error.
                logger.debug("Error closing existing connection (maybe it was already closed?)", e);
            }
            // Cleared first, so if getResponseConnection throws, con stays null instead of
            // pointing at the closed connection.
            con = null;
        }

        // Returns only after a 200 status; errors surface as exceptions from the call chain.
        con = getResponseConnection(message);

        // The stream stays open until the next invokeStream call or finalization, since close()
        // does nothing.
        return con.getInputStream();
    }

    public void close() throws IOException
    {
        // no op.
    }

    public String toString()
    {
        return protocol + "://" + host + ":" + port + file;
    }

    @Override
    protected void finalize() throws Throwable
    {
        logger.debug("Destroying HttpTransport instance...");
        try
        {
            con.getInputStream().close();
        }
        catch (IOException e)
        {
            logger.debug("Error closing existing connection (maybe it was already closed?)", e);
        }
        finally
        {
            // Runs in finally, so the superclass finalizer is called even when closing the stream
            // throws.
            super.finalize();
        }
    }

}
