/*
 * Prepares, without starting, the thread that runs one transport. Each constructor checks the
 * dispatcher, creates a TransportWrapper for the given address, configures it with the stored
 * Config, makes the dispatcher its owner and wraps it in a thread in the dispatcher's transport
 * thread group. The three-argument constructor stores its Config before configuring; the
 * two-argument one passes whatever config holds, which is null for a new object. The getters
 * expose the thread, the transport and the address.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.transport.TransportConfigException;
import com.ibm.tklm.keyserver.ekm.transport.TransportWrapper;

public class TransportLauncher {

    private Thread thread;
    private TransportWrapper transport;
    private Config config;
    private String address;
    private KeyServerDispatcher context;
    
    /**
     * A single message string, used as the text of the null-dispatcher error in both constructors.
     */
    private static final String strings;
    
    static {
		
		char[] ckeap = "".toCharArray();

		// Each char is XORed with one of five keys chosen by i % 5; for example i = 7 gives 7 % 5
		// = 2 and uses '#'.
		for (int i = 0, len = ckeap.length; i < len; i++) {
			switch (i % 5) {

			case 0:
				ckeap[i] = (char) (ckeap[i] ^ '\033');
				break;

			case 1:
				ckeap[i] = (char) (ckeap[i] ^ '\'');
				break;

			case 2:
				ckeap[i] = (char) (ckeap[i] ^ '#');
				break;

			case 3:
				ckeap[i] = (char) (ckeap[i] ^ '\012');
				break;

			default:
				ckeap[i] = (char) (ckeap[i] ^ '!');
				break;
			}
		}

		strings = new String(ckeap).intern();
	}

	TransportLauncher(KeyServerDispatcher alis, String internaladdress) throws KLMException {

        if (alis == null)
            throw new KLMException(strings);

        this.context = alis;
        this.address = internaladdress;

        try {
            transport = TransportWrapper.create(address);
            transport.configure(config);
            transport.setOwner(alis);
			this.thread = new Thread(context.getTransportThreadGroup(), transport);
        } catch (Exception e) {
            // Any failure from create, configure, setOwner or thread creation becomes a
            // KLMException that carries only the original exception's toString text.
            throw new KLMException(e.toString());
        }
    }
    
    TransportLauncher(KeyServerDispatcher alis, String internaladdress, Config param) throws TransportConfigException,
            KLMException {

        // Stored before the null check and before configure, so configure below sees param even
        // when the dispatcher is later rejected.
        setConfig(param);

        if (alis == null)
            throw new KLMException(strings);

        this.context = alis;
        this.address = internaladdress;

        try {
            transport = TransportWrapper.create(address);
            transport.configure(config);
            transport.setOwner(alis);
			this.thread = new Thread(context.getTransportThreadGroup(), transport);
        } catch (TransportConfigException cause) {
            throw cause;
        } catch (KLMException cause) {
            throw cause;
        }
    }

    Thread getThread() {
        return this.thread;
    }

    TransportWrapper getTransport() {
        return this.transport;
    }

    String getAddress() {
        return this.address;
    }

    void setConfig(Config param) {
        this.config = param;
    }
}
