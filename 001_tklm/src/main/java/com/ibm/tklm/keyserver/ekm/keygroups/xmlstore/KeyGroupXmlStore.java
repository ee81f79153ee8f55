package com.ibm.tklm.keyserver.ekm.keygroups.xmlstore;

import com.ibm.misc.BASE64Encoder;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * In-memory copy of the key group document that is kept in an XML file on disk.
 * The file location is taken from the configuration, falling back to a default location.
 */
public class KeyGroupXmlStore {

	public static final int SIZE_LIMIT   = 100;
	public static final int BUFFER_SIZE = 200;
	public static final float LOAD_FACTOR = .75f;

	// implementation vars static or instance
	private static Document document;
	private static String configUrl; 
	private static Config config;
	private static Audit audit;
	private static KeyGroupXmlStore instance;

	private BASE64Encoder base64Encoder;
	private String logSource               = com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[17];
	private PrintWriter writer; 

	// constants
	private static final String encoding;
    private static final String defaultUrl; 

    // configuration constants internal
    final static String configKey;

    private static KMSDebug debug;
	private static DocumentBuilder builder;
	private static DocumentBuilderFactory builderFactory;


	/**
	 * Loads the document if it has not been loaded yet.
	 *
	 * @throws        KLMException
	 */
	private KeyGroupXmlStore() throws KLMException {

		// load the document if it is not loaded yet
		if (document == null)
			this.load();
	}



	/**
	 * getInstance
	 * @param cfgService configuration service
	 * @param auditService audit service
	 * @return the shared store instance
	 * @throws KLMException if a service is missing
	 */
	public static KeyGroupXmlStore getInstance(Config cfgService, Audit auditService) throws KLMException  {

		// check to see if caller agreed to services
		if (cfgService == null || auditService == null) {
            throw new KLMException(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[0]);
		}

		// set configuration
		config = cfgService;
		audit = auditService;

		// initialize the debug object
		debug = KMSDebug.getInstance();

		builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);

		// keep the parser from resolving external entities and DTDs
		try {
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e1) { }

		try {
			builder = builderFactory.newDocumentBuilder();
		} catch (Exception e1) { }

		// load doc if null
		if (instance == null) {
			instance = new KeyGroupXmlStore();
		}
		return instance;
	}




	private void loadDocument(InputStream fis)
			throws IllegalStateException, KLMException {

		Document doc = null;

		try {
			// do doc load here
			doc = parseDocument(fis);
			document = doc;

		} catch (Exception e) {
            debug.trace(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[24], com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[25], e);
		}
	}

	/**
	 *
	 * Loads the store from the file. When there is no file to read, an empty
	 * document is created if none is loaded yet.
	 *
	 * @throws                    KLMException
	 */
	public synchronized void load() throws KLMException {

		InputStream fis = null;

		debug.entry(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[3]);

		try {
			// open the file only if it exists
			boolean bFileExists = false;

			String filePath = getFilePath();
			if ((new File(filePath)).exists() && !filePath.equals(""))
				bFileExists = true;

			if (bFileExists)
                fis = (FileInputStream) AccessController.doPrivileged(new OpenFileAction(this,filePath));
			if (fis == null){
                debug.trace(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[3], com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[1]);

				// no file to read: start with an empty document
				if (document == null)
					document = builder.newDocument();
			} else
				loadDocument(fis);
		} catch (Exception e) {
            debug.trace(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[3], com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[4], e);
		}
        debug.exit(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[3]);
	}




    /**
	 * getDocument
	 *
	 * This method returns the current document held by the store.
	 *
	 * @return the document, or null if none is loaded
	 * @throws Exception
	 */
	public Document getDocument() throws Exception {

		debug.entry(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[28]);

		if (document != null) {
            debug.exit(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[28]);
			return document;
		} else {
            debug.exit(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[28]);
			return null;
		}
	}




	/**
	 * getFilePath
	 *
	 * This method returns the file path of the document. The path is taken from the URL in the
	 * configuration; if it is not configured or is not a valid URL, the default URL is used.
	 *
	 * @return path (String)
	 * @throws Exception
	 */
	public String getFilePath() throws Exception  {

		debug.entry(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[22]);

		try {
			// check configuration for key files
			URL u = null;
			configUrl = (String) config.get(configKey);
			if (configUrl != null) {
				try {
					u = new URL(configUrl);
				} catch (Exception e) {
					e.printStackTrace();
					u = null;
				}
			}
			// check results
			if (u != null)
				return u.getFile();
			else
				return (new URL(defaultUrl)).getFile();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}




	/**
     * save
     * Computes a digest over the attribute values of the matching elements, stores it
     * on the first element of the second tag and writes the given document (or the
     * internal one when doc is null) to the file through a temporary file.
     *
     * @param doc document to save, or null for the internal document
     * @throws KLMException
     */
	public synchronized void save(Document doc) throws KLMException {
		NodeList nodes;

		debug.entry(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[10]);

		try {
			Document tempdoc = null;
			if (doc != null)
                nodes = doc.getElementsByTagName(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[7]);
			else {
				if (document == null)
					return;
                nodes = document.getElementsByTagName(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[7]);
			}

			// collect the attribute values of all matching elements
			StringBuffer attributeBuffer = new StringBuffer();
	        for (int i = 0; i < nodes.getLength(); i++) {
	            Element elem = (Element) nodes.item(i);
	            String name = elem.getAttribute(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[5]);
	            attributeBuffer.append(name);
	        }

	        byte[] hashResult = digest(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[16], attributeBuffer.toString().getBytes(encoding), 0, attributeBuffer.toString().getBytes(encoding).length);
	        // encode the digest as text
	        if (base64Encoder == null)
	            base64Encoder = new BASE64Encoder();
	        String digestText = base64Encoder.encode(hashResult);

	        tempdoc = null;

	        NodeList nl = null;
	        if (doc!= null)
                nl = doc.getElementsByTagName(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[15]);
	        else
	            nl = document.getElementsByTagName(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[15]);

	        if (nl.getLength() != 0)
	            ((Element)nl.item(0)).setAttribute(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[14], digestText);

			String fileName = getFilePath();
			File oldFile = new File(fileName);
			File newFile = new File(fileName + com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[13]);
			if (!newFile.exists()) {
				try {
					newFile.createNewFile();
				} catch (IOException e) {
					File parent = newFile.getAbsoluteFile().getParentFile();
					if (parent.exists())
						throw (KLMException)new KLMException().initCause(e);
					else
						if (!parent.mkdirs());
					try {
						newFile.createNewFile();
					} catch (IOException e1) {
						throw (KLMException)new KLMException().initCause(e1);
					}
				}
			}

			this.writer = new PrintWriter(new FileWriter(newFile));
			try {

				if (doc != null) {
                    writer.println(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[12]);
					Node node = doc.getFirstChild();
					if (node != null)
						writeNode("", node);
				} else {
                    writer.println(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[12]);
					Node node = document.getFirstChild();
					if (node != null)
						writeNode("", node);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			writer.flush();
			writer.close();

			Files.move(newFile.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new KLMException(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[11]);
		}
        debug.exit(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[10]);
    }





    /**
     * writeNode
     * Writes an element node with its attributes and child elements
     */
    private void writeNode(String space, Node node) {
        String name;
        short type = node.getNodeType();

        switch (type) {
        case Node.DOCUMENT_NODE:
            break;
        case Node.DOCUMENT_TYPE_NODE:
            break;
        case Node.ELEMENT_NODE:
            name = node.getNodeName();
            this.writer.print(space + "" + name);
            /*
             * Iterate over the attributes if any
             */
            NamedNodeMap attributes = node.getAttributes();
            int len = attributes.getLength();
            for (int i = 0; i < len; i++) {
                Node attr = attributes.item(i);
                String nm = attr.getNodeName();
                String value = attr.getNodeValue();
                this.writer.print(" " + nm + com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[26]);
                this.writer.print(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;").replace("'", "&apos;") + "");
            }
            this.writer.println("");
            /*
             * Process children if any
             */
            Node child = node.getFirstChild();
            while (child != null) {
                writeNode(space + "\t", child);
                child = child.getNextSibling();
            }
            this.writer.println(space + com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[27] + node.getNodeName() + "");
            break;
        case Node.ENTITY_REFERENCE_NODE:
            break;
        case Node.TEXT_NODE:
            break;
        case Node.CDATA_SECTION_NODE:
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            break;
        default:
            break;
        }
    }




    /**
     * updateAndSave, used to update key group properties
     * Replaces the configuration and audit services when given, updates the
     * in-memory document from the map and saves it.
     *
     * @param arg_config configuration service, or null to keep the current one
     * @param arg_audit  audit service, or null to keep the current one
     * @param active_keys map of attribute values to new attribute values
     * @throws KLMException
     */
    public void updateAndSave(Config arg_config, Audit arg_audit, HashMap active_keys) throws KLMException {

        if (arg_config != null)
            config = arg_config;

        if (arg_audit != null)
            audit = arg_audit;

        debug = KMSDebug.getInstance();
        debug.entry(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[9]);
        if (document == null)
            return;

        // update the matching elements whose attribute value is a key of the map
        try {
            if (active_keys != null) {
                try {
                    NodeList nodeList = document.getElementsByTagName(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[7]);

                    for (int i = 0; i < nodeList.getLength(); i++) {
                        String keyName = ((Element)nodeList.item(i)).getAttribute(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[5]);
                        if (active_keys.containsKey(keyName)) {
                            String newValue = (String) active_keys.get(keyName);
                            ((Element)nodeList.item(i)).setAttribute(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[8], newValue);
                        }
                    }
                } catch (Exception e) {
                    throw new KLMException(e);
                }
            }
            save(null);

        } catch (Exception e) {
            throw new KLMException(e.toString());
        }
        debug.exit(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[9]);
    }





    /**
     * update
     * Updates the in-memory document from the map and saves it.
     *
     * @param active_keys, a HashMap of keys
     * @throws KLMException
     */
    public void update(HashMap active_keys) throws KLMException {

        debug.entry(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[6]);

        if (document == null)
            return;

        // update the matching elements whose attribute value is a key of the map
        try {
            if (active_keys != null) {
                try {
                    NodeList nodeList = document.getElementsByTagName(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[7]);

                    for (int i = 0; i < nodeList.getLength(); i++) {
                        String keyName = ((Element)nodeList.item(i)).getAttribute(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[5]);
                        if (active_keys.containsKey(keyName)) {
                            String newValue = (String) active_keys.get(keyName);
                            ((Element)nodeList.item(i)).setAttribute(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[8], newValue);
                        }
                    }
                } catch (Exception e) {
                    throw new KLMException(e);
                }
            }
            save(null);

        } catch (Exception e) {
            throw new KLMException(e.toString());
        }
        debug.exit(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[6]);
    }





    public byte[] digest(String digestToUse, byte[] data, int offset, int length) throws KLMException {

        debug.entry(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[18]);

        MessageDigest digest = null;

        try {
            // Get a MessageDigest and compute the message digest
            digest = MessageDigest.getInstance(digestToUse, Crypto.getStaticProviderName());
        } catch (Exception se) {
            debug.trace(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[21], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[18], com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[20] + se.getMessage());

            try {
                digest = MessageDigest.getInstance(digestToUse);
            } catch (NoSuchAlgorithmException ne) {
                debug.exit(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[21], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[18], com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[19] + ne.getMessage());
                throw new KLMException(se);
            }
        }

        digest.update(data, offset, length);

        byte[] hashtohex = digest.digest();

        debug.exit(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[2], this.logSource, com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[18]);

        return hashtohex;
    }


	/**
	 *
	 * This method parses the stream into a document. If the stream is empty, a
	 * new empty document is returned; a stream that cannot be parsed throws.
	 *
	 * @throws                                  SAXException,
	 *                                            IOException,
	 *                                            KLMException
	 * @see                                       Document
	 * @return Document
	 *
	 */
	public static Document parseDocument(InputStream is) throws SAXException, IOException, KLMException {

		Document doc = null;

		try {
			if (is.available() > 0)
				// parse the document
				doc = builder.parse(is);
		} catch (Throwable inv) {
			throw new KLMException(inv);
		}

		if (doc == null)
			// fall back to an empty document
			doc = builder.newDocument();
		if (doc == null)
			throw new KLMException(com.ibm.tklm.keyserver.ekm.keygroups.xmlstore.KeyGroupXmlStore.stringTable[23]);

		return doc;

	}



    private static final String[] stringTable;

    static {
        String[] strings = new String[29];
        configKey = decode("");
        encoding = decode("");
        defaultUrl = decode("");
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }
        stringTable = strings;
        document = null;
        builder = null;
    }

    // XOR decoding of the stored strings with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
