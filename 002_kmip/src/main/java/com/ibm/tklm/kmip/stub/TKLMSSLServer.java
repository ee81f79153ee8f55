/*
 * Runs a KMIP listener over TLS. init reads the configuration, finds the keystore named in the
 * config, loads key and trust managers, builds an SSLContext and binds an SSLServerSocket with
 * chosen cipher suites and client-auth mode; then it creates a cached thread pool and sets the up
 * flag. run accepts connections in a loop and gives each one to an SSLRequestProcessor, together
 * with the encoder class, decoder class and dispatcher current at that moment. All of this state
 * is static, so every instance shares one socket, context, pool and status flag. init must succeed
 * before run accepts anything; shutdown and refreshAll take the listener down and bring it back.
 */
package com.ibm.tklm.kmip.stub;

import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.keystore.TKLMSSLInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each instance is only a handle on the static listener state; theInst keeps the first one built,
 * which refreshAll requires before it will re-initialise.
 */
public class TKLMSSLServer implements KMIPSSLServer, TKLMSSLInterface {
    private static Logger logger = Logger.getLogger(TKLMSSLServer.class.getName());

    /**
     * Used whenever the configured port is missing, not a number, or outside 1..65535.
     */
    public static final int DEFAULT_PORT = 5696;
    public static final boolean DEFAULT_NEED_CLIENT_AUTH = false;
    public static final String ATTR_TIMEOUT = "TransportListener.ssl.timeout";
    /**
     * Read in minutes: run multiplies the value by 60 * 1000, so the default 5 becomes a 300000 ms
     * socket read timeout.
     */
    public static final String ATTR_KMIP_SSL_TIMEOUT = "KMIPListener.ssl.timeout";
    /**
     * Holds a list of suite names separated by commas or semicolons, or the word JSSE_ALL to keep
     * the provider defaults plus the ECDSA additions in init(int, boolean).
     */
    public static final String ATTR_CIPHERSUITES = "TransportListener.ssl.ciphersuites";
    public static final int DEFAULT_TIMEOUT = 5;

    /**
     * Set by init(int, boolean), nulled by shutdown and after an SSLException in run; run only
     * accepts while this is non-null.
     */
    protected static SSLServerSocket serverSocket;
    protected static KMIPDispatcherInterface dispatcher;
    protected static Class<?> encoderClass;
    protected static Class<?> decoderClass;
    protected static ExecutorService executorService;
    /**
     * Built once per successful init and used only to create the server socket factory.
     */
    private static SSLContext context;
    private static final String CLASS_NAME = TKLMSSLServer.class.getName();

    public static final String CONFIG_KS_NAME   = "config.keystore.name";

    public static final String KMIP_SSL_PORT = "KMIPListener.ssl.port";

    /**
     * Filled by init from TKLMUtil; getPort, getTimeout and the cipher suite lookup all read it,
     * so none of them may run before init has fetched it.
     */
    private static Config config = null;
    private static KMSDebug dbg = KMSDebug.getDebug();
    private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");

    private static TKLMSSLServer theInst = null;
    /**
     * The properties last passed to init, kept so refreshAll can call init again without
     * arguments.
     */
    static Properties props = null;
    /**
     * True only after a socket is bound and the pool created; cleared by shutdown, by an
     * SSLException in run, and when managers are missing.
     */
    static boolean initd = false;

    public static final boolean DEFAULT_CLOSE_CONNECTION = false;


    /**
     * Records the first instance in theInst; later instances leave it unchanged.
     */
    public TKLMSSLServer()
    {
        if (theInst == null)
            theInst = this;

    }

    /**
     * init may return early without binding (no keystore configured, no managers), yet the three
     * setters still run, so the handlers are ready when refreshAll later brings the listener up.
     */
    public TKLMSSLServer(Properties props, Class<?> encoderClass, Class<?> decoderClass, KMIPDispatcherInterface dispatcher) throws Exception{
           init(props);
        setEncoderClass(encoderClass);
        setDecoderClass(decoderClass);
        setDispatcher(dispatcher);
    }

    @Override
	public void init(Properties props) throws IOException {
        dbg.entry("kmipserver", CLASS_NAME, "init");

        if (initd == true) {
            dbg.trace("kmipserver", CLASS_NAME, "init", "KMIP SSL listener is alreay up, returning.");
            return;
        }

        
        if (props == null)
        {
            dbg.trace("kmipserver", CLASS_NAME, "init", "No properties specified. Can not init");
            return;
        }

        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;

        try
        {
            if (props != null)
                theInst.props = props;

            String kmipKS=null; 
            
            try {
            	// The config is needed before the keystore lookup below and by getPort, getTimeout
            	// and the cipher suite read later in this method.
            	config = TKLMUtil.getConfig();
                dbg = TKLMUtil.getDebug();
            } catch (Exception e) {
                throw new IOException(tpr.getString("CTGKS0008E"));
            }

            // The loader is found by class name at run time; a missing class or failed
            // instantiation falls to the outer catch and becomes the TKLMSSLServer.1 IOException.
            Class<?> loaderCls = Class.forName("com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader");
            KeyStoreLoaderInterface keyStoreLoader = (KeyStoreLoaderInterface) loaderCls.newInstance();

            KeyStoreServiceImpl kssiface = new KeyStoreServiceImpl();            
            KLMKeyStore keyStore = null;

            try {
                kmipKS = (String)config.get(CONFIG_KS_NAME);
                if (kmipKS != null) {
                    keyStore = kssiface.getKeyStoreByName(kmipKS);
                    // A keystore without a password is treated like a failed lookup. This
                    // IOException is caught just below and rethrown with the same text, and the
                    // outer catch then replaces it with TKLMSSLServer.1.
                    if (keyStore == null || keyStore.getKeyStorePwd() == null) {
                        dbg.trace("admin", "EKMServer", "init", "ERROR: config KS password null");
                        throw new IOException(tpr.getString("TKLMSSLServer.0"));
                    }
                }
            } catch (Exception e)  {
                dbg.trace("admin", CLASS_NAME, "init", e);
                throw new IOException(tpr.getString("TKLMSSLServer.0"));
            }

            // No keystore name in the config means a quiet return with initd still false, so a
            // later refreshAll can try again once one is configured.
            if (keyStore == null) {
                dbg.trace("admin", CLASS_NAME, "init", "No keystore defined");
                return;
            }

            // The password comes from the keystore found by name above and is used to load key
            // managers from the store named TapeKS.
            keyManagers = keyStoreLoader.loadKeyManagers("TapeKS", keyStore.getKeyStorePwd());

            if (keyManagers == null) {
                dbg.trace("kmipserver", CLASS_NAME, "init", "key managers are not loaded");
                return;
            } else {
                dbg.trace("kmipserver", CLASS_NAME, "init", "found key managers");
            }

            trustManagers = keyStoreLoader.loadTrustManagers("KMIP");

            if (trustManagers != null)
                dbg.trace("kmipserver", CLASS_NAME, "init", "found trust managers");
            else
                dbg.trace("kmipserver", CLASS_NAME, "init", "trust managers are not loaded");
        } catch (Exception e) {
            logger.debug(e);
            TKLMUtil.writeAuditRuntimeFailEvent(this, "KMIP SSL Listener is not up", e);
            throw new IOException(tpr.getString("TKLMSSLServer.1"));
        }

        // Both manager arrays are needed; if either is null the method ends with initd false and
        // no socket bound.
        if (keyManagers != null && trustManagers != null) {


            int port = getPort();
            boolean needClientAuth = getDefaultClientAuth();

            try {
                // Security.addProvider returns -1 and changes nothing when a provider of that name
                // is already installed, so repeated inits do not stack providers before the
                // context is requested from it by name.
                Provider provider = new com.ibm.jsse2.IBMJSSEProvider2();
                java.security.Security.addProvider(provider);
                context = SSLContext.getInstance("SSL_TLSv2","IBMJSSE2");
                // A null SecureRandom makes the context use its default source of randomness.
                context.init(keyManagers, trustManagers, null);
            } catch (Exception e) {
                context = null;
                logger.debug(e);
                TKLMUtil.writeAuditRuntimeFailEvent(this, tpr.getString("TKLMSSLServer.2"), e);
                throw new IOException(tpr.getString("TKLMSSLServer.2"));
            }

            // Whether connections are closed after each request
            if (props != null) {
                // The setting is static on SSLRequestProcessor, so it applies to every connection
                // handed out afterwards; a missing value means connections stay open.
                String closeConnection = props.getProperty(Messages.getString("SSLServer.29"));
                if (closeConnection == null) {
                    SSLRequestProcessor.setCloseConnection(DEFAULT_CLOSE_CONNECTION);
                } else {
                    SSLRequestProcessor.setCloseConnection(Boolean.parseBoolean(closeConnection));
                }
            }
            // If binding or cipher suite setup throws, the finally closes any half-set socket and
            // nulls it so run goes back to polling; the exception still propagates, so no pool is
            // created and initd stays false.
            boolean bound = false;
            try {
                init(port, needClientAuth);
                bound = true;
            } finally {
                if (!bound && serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException ioe) {
                        logger.debug(ioe);
                    }
                    serverSocket = null;
                }
            }
            // A new pool is made on each successful init, because shutdown stops the previous one.
            executorService = Executors.newCachedThreadPool();
            initd = true;
            TKLMUtil.writeAuditRuntimeSuccessEvent(this, tpr.getString("TKLMSSLServerInfo.1"));
            dbg.entry("kmipserver", CLASS_NAME, "KMIP SSL listener is up.");
        }
        else {
            initd = false;
            logger.debug("TrustManagers or KeyManagers not initialized:returning");
        }
    }

    /**
     * Binds first and configures afterwards, so a port already in use fails at createServerSocket
     * before any suite handling.
     */
    protected void init(int port, boolean needClientAuth) throws IOException {
        logger.debug("TKLMSSLSERVER init port:clientAuth:"+ needClientAuth);

        try {
            logger.debug(
                "ssl.SocketFactory.provider=" + 
                java.security.Security.getProperty(
                    "ssl.SocketFactory.provider" ));
            logger.debug(
                "ssl.ServerSocketFactory.provider=" + 
                java.security.Security.getProperty(
                    "ssl.ServerSocketFactory.provider" ));
        }  catch (SecurityException se) {
            logger.debug("SecurityException thrown when trying to read " + 
                "ssl.SocketFactory.provider and/or " +
                "ssl.ServerSocketFactory.provider system property values, " + 
                "cannot log them");
        }

        SSLServerSocketFactory ssf = context.getServerSocketFactory();
        serverSocket = (SSLServerSocket) ssf.createServerSocket(port);
        String cipherSuites = null;
        String[] suites = null;

        try {
            // If reading the config fails, cipherSuites stays null and the provider defaults plus
            // the ECDSA additions below are used.
            cipherSuites = (String) config.get(ATTR_CIPHERSUITES);
        } catch(KLMException e){
            logger.debug(e.getMessage());
            logger.debug("Exception when getting configured cipher suites... Using default cipher suites...");
        }

        if(cipherSuites!= null && !cipherSuites.equalsIgnoreCase("JSSE_ALL")){
            String token = ",";

            // A semicolon anywhere after position 0 makes it the separator, otherwise commas are
            // used: "A;B,C" gives the tokens "A" and "B,C". Tokens are not trimmed, so "A, B"
            // yields " B".
            if (cipherSuites.indexOf(";") > 0)
                token = ";";

            StringTokenizer st = new StringTokenizer(cipherSuites, token);
            suites = new String[st.countTokens()];
            int i = 0;

            while (st.hasMoreTokens()) {
                suites[i++] = st.nextToken();
            }

            // JSSE rejects an unsupported suite name with IllegalArgumentException, which leaves
            // init before client auth is set and triggers the socket cleanup in init(Properties).
            serverSocket.setEnabledCipherSuites(suites);
        }

        // Keeps the provider's default suites first and appends the six names below; with 20
        // defaults the new array holds 26 entries.
        if(cipherSuites== null || (cipherSuites!= null && cipherSuites.equalsIgnoreCase("JSSE_ALL"))) {
            suites = serverSocket.getSupportedCipherSuites();
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < suites.length; i++)
                sb.append(suites[i] + ", \n");

            logger.debug("Supported Cipher Suites:" + sb.toString());

            String[] whiteList = new String[] {
                    "SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                    "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                    "SSL_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
                    "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
                    "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                    "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA"
            };
            String[] currentlyEnabled = serverSocket.getEnabledCipherSuites();
            String[] newSuites = new String[currentlyEnabled.length + whiteList.length];

            for (int i = 0; i < currentlyEnabled.length; i++)
                newSuites[i] = currentlyEnabled[i];

            for (int i = 0; i < whiteList.length; i++)
                newSuites[i + currentlyEnabled.length] = whiteList[i];

            serverSocket.setEnabledCipherSuites(newSuites);
        }

        suites = serverSocket.getEnabledCipherSuites();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < suites.length; i++)
            sb.append(suites[i] + ", \n");

        logger.debug("Enabled Cipher Suites:" + sb.toString());

        // True makes a client certificate mandatory; otherwise one is requested but the handshake
        // also completes without it.
        if (needClientAuth == true){
            serverSocket.setNeedClientAuth(needClientAuth);
        } else {
            serverSocket.setWantClientAuth(true);
            logger.debug("setting wantclientauth to true");
        }
    }

    /**
     * Returns minutes. The text is trimmed before parsing; a negative value, a missing key, or a
     * value that is not a number or not a String gives the default. Zero is kept, and
     * setSoTimeout(0) means reads never time out.
     */
    private int getTimeout() {
        int iValue = DEFAULT_TIMEOUT;

        try {
            Object o = config.get(ATTR_KMIP_SSL_TIMEOUT);

            if (o != null) {
                Integer i = new Integer(((String) o).trim());

                if (i.intValue() < 0) {
                    logger.debug("Time out value less than zero, default time used.");
                    iValue = DEFAULT_TIMEOUT;
                }
                else
                    iValue = i.intValue();
            }
            else {
                logger.debug("No value specified for timeout, using default");
                iValue = DEFAULT_TIMEOUT;
            }
        }
        catch (Exception e) {
            logger.debug(e);
            logger.debug("Invalid value for timeout, using default");
            iValue = DEFAULT_TIMEOUT;
        }

        return iValue;
    }

    /**
     * Unlike getTimeout the text is not trimmed, so " 5696" fails to parse and falls back to the
     * default; 0 and 70000 are out of range and also give 5696.
     */
    protected int getPort() {
        int port = DEFAULT_PORT;

        try {
            Object o = config.get(KMIP_SSL_PORT);

            if (o == null)
                port = DEFAULT_PORT;
            else {
                Integer i = new Integer((String)o);
                port = i.intValue();

                if (!(port > 0 && (port <= 65535)))
                    port = DEFAULT_PORT;
            }
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            logger.debug("No valid kmip ssl port found in config file, assuming default");
            port = DEFAULT_PORT;
        }

        return port;
    }

    /**
     * Always false here; a subclass can override it to make client certificates mandatory.
     */
    protected boolean getDefaultClientAuth() {
        return DEFAULT_NEED_CLIENT_AUTH;
    }

    @Override
	public void setDispatcher(KMIPDispatcherInterface d) {
        TKLMSSLServer.dispatcher = d;
    }

    @Override
	public KMIPDispatcherInterface getDispatcher() {
        return dispatcher;
    }

    @Override
	public void setEncoderClass(Class<?> c) {
        TKLMSSLServer.encoderClass = c;
    }

    @Override
	public Class<?> getEncoderClass() {
        return encoderClass;
    }

    @Override
	public void setDecoderClass(Class<?> c) {
        TKLMSSLServer.decoderClass = c;
    }

    @Override
	public Class<?> getDecoderClass() {
        return decoderClass;
    }

    /*
     * Accepts connections and hands each one to the thread pool
     */
    @Override
	public void run() {
        logger.debug("SSLServer.run()");

        // Runs until its thread is interrupted while it waits. An SSLException closes the socket and
        // marks the listener down; any other failure waits 10 s and accepts again. While
        // serverSocket is null the loop polls every 10 s, which is also the state shutdown leaves it in.
        while (true) {
            try {
                if (serverSocket != null)
                {
                    // accept blocks here. When shutdown closes the socket, accept throws a
                    // SocketException, which is not an SSLException and so takes the general
                    // branch: a 10 s sleep, then polling on the nulled socket.
                    SSLSocket socket = (SSLSocket)serverSocket.accept();

                    if (socket != null) {
                        // With the default 5 minutes: 5 * 60 * 1000 = 300000 ms of read inactivity
                        // before the socket times out.
                        int sslTimeOut = getTimeout() * 60 * 1000;
                        socket.setSoTimeout(sslTimeOut);
                        logger.debug(" port " + socket.getPort());
                    }

                    try {
                        // After shutdown the pool rejects new tasks; the socket is then closed
                        // here and the exception rethrown to the general handler.
                        executorService.execute(new SSLRequestProcessor(socket, encoderClass, decoderClass, dispatcher));
                    } catch (Exception e) {
                        socket.close();
                        throw e;
                    }
                }
                else
                {
                    try {
                        Thread.sleep(10000);
                    } catch(InterruptedException ex)
                    { return; }
                }
            } catch (javax.net.ssl.SSLException sslEx)   {
                logger.error(Messages.getString("SSLServer.5"), sslEx);
                // Clearing initd lets a later refreshAll rebuild the context and socket.
                initd = false;
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        logger.debug(e);
                    }
                }
                serverSocket = null;
                logger.debug("SSL socket closed");
            } catch (Exception ex) {
                logger.error(Messages.getString("SSLServer.6"), ex);

                try {
                    Thread.sleep(10000);
                } catch(InterruptedException e)
                { return; }
            }
        }
    }

    @Override
	public void shutdown() throws Exception {
        // Closes the socket and stops the pool; run keeps polling, and refreshAll can start the listener again.
        initd = false;
        // The socket is copied and the field nulled before closing, so when accept fails run sees
        // null and polls instead of calling accept again.
        SSLServerSocket ss = serverSocket;
        serverSocket = null;
        if (ss != null)
            ss.close();
        if (executorService != null)
            executorService.shutdown();
    }

    /**
     * Reports only the initd flag, not whether run is currently accepting.
     */
    public static boolean getStatus() {
        return initd;
    }

    /**
     * Does nothing until an instance exists; otherwise re-runs init with the saved properties, and
     * init itself returns at once if the listener is already up.
     */
    public void refreshAll() throws Exception {
        logger.debug("entry:refreshAll");

        if (theInst == null)
            return;

        if (initd == false)
            init(props);
    }

    /**
     * Standalone start: loads each file named in args into one Properties, binds the listener,
     * then builds the dispatcher, stub, encoder and decoder named in the properties before
     * accepting.
     */
    public static void main(String[] args) throws Exception {
        Logger.getRootLogger().setLevel(Level.DEBUG);
        Properties props = new Properties();

        for (int i = 0; i < args.length; i++)
            Utilities.loadProperties(props, args[i]);

        TKLMSSLServer sslServer = new TKLMSSLServer();
        sslServer.init(props);
        KMIPStub stub = null;
        KMIPDispatcherInterface dispatcher = null;
        String dispatcherClassName = props.getProperty("KMIPDispatcher");

        if (!Utilities.isEmpty(dispatcherClassName)) {
            logger.debug(MessageFormat.format(Messages.getString("SSLServer.8"), dispatcherClassName));
            // The dispatcher stays null when KMIPDispatcher is empty, and the null is passed on to
            // the stub and to every request processor.
            dispatcher = (KMIPDispatcherInterface) Class.forName(dispatcherClassName).newInstance();
            dispatcher.init(props);
            sslServer.setDispatcher(dispatcher);
        } else
            logger.debug(Messages.getString("SSLServer.9"));

        String kmipStub = props.getProperty("KMIPStub", "com.ibm.tklm.kmip.stub.KMIPStub");

        if (!Utilities.isEmpty(kmipStub)) {
            logger.debug(MessageFormat.format(Messages.getString("SSLServer.12"), kmipStub));
            stub = (KMIPStub) Class.forName(kmipStub).newInstance();
            stub.setDispatcher(dispatcher);
        } else
            logger.debug(Messages.getString("SSLServer.13"));

        String kmipEncoder = props.getProperty("KMIPEncoder", "com.ibm.tklm.kmip.encoder.TTLVEncoder");

        if (!Utilities.isEmpty(kmipEncoder)) {
            logger.debug(MessageFormat.format(Messages.getString("SSLServer.16"), kmipEncoder));
            Class<?> encoderClass = Class.forName(kmipEncoder);
            if (stub != null)
                stub.setEncoderClass(encoderClass);
            sslServer.setEncoderClass(encoderClass);
        }

        String kmipDecoder = props.getProperty("KMIPDecoder", "com.ibm.tklm.kmip.decoder.TTLVDecoder");

        if (!Utilities.isEmpty(kmipDecoder)) {
            logger.debug(MessageFormat.format(Messages.getString("SSLServer.19"), kmipDecoder));
            Class<?> decoderClass = Class.forName(kmipDecoder);
            if (stub != null)
                stub.setDecoderClass(decoderClass);
            sslServer.setDecoderClass(decoderClass);
        }

        // KMIPMessage is initialised before run, so message handling is set up before the first
        // connection is accepted; run then blocks the main thread in its accept loop.
        KMIPMessage.init(props);
        sslServer.run();
    }
}
