package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.KeyServerDispatcher;

import java.util.List;

/**
 * The TransportWrapper wraps a single {@link TransportService} and delegates to it.
 */
@SuppressWarnings("unchecked")
public class TransportWrapper implements Runnable {

	/** The service. */
	private TransportService service;

	/**
	 * Instantiates a new transport wrapper.
	 * 
	 * @param service the service
	 */
	private TransportWrapper(TransportService service) {
		this.service = service;
	}
	
	/**
	 * Creates the transport service and wraps it in this transport wrapper.
	 * 
	 * @param service the service
	 * @return the transport wrapper
	 * @throws KLMException the KLM exception
	 */
	public static TransportWrapper create(String service) throws KLMException {
		
		Class clazz = null;
		try {
			clazz = Class.forName(service);
		} catch(ClassNotFoundException cnfe) {
			throw (KLMException)new KLMException().initCause(cnfe);
		}

		Object has = null;
		try {
			has = clazz.newInstance();
		} catch(InstantiationException ie) {
			throw (KLMException)new KLMException(strings[1]).initCause(ie);
		} catch(IllegalAccessException iae) {
			throw (KLMException)new KLMException(strings[1]).initCause(iae);		
		}
		
		if(!(has instanceof TransportService)) {
			throw new KLMException(strings[0]);
		}
		
		return new TransportWrapper((TransportService)has);
	}
	
	/**
	 * Creates the transport service, checks that its name matches the given
	 * type and wraps it in this transport wrapper.
	 * 
	 * @param service the service
	 * @param type the type
	 * @return the transport wrapper
	 * @throws KLMException the KLM exception
	 */
	public static TransportWrapper createChecked(String service, String type) throws KLMException {
		
		Class clazz = null;
		try {
			clazz = Class.forName(service);
		} catch(ClassNotFoundException cnfe) {
			throw (KLMException)new KLMException().initCause(cnfe);
		}

		Object has = null;
		try {
			has = clazz.newInstance();
		} catch(InstantiationException ie) {
			throw (KLMException)new KLMException(strings[1]).initCause(ie);
		} catch(IllegalAccessException iae) {
			throw (KLMException)new KLMException(strings[1]).initCause(iae);		
		}
		
		if(!(has instanceof TransportService)) {
			throw new KLMException(strings[0]);
		}

		if(type != null && !type.equalsIgnoreCase(
				((TransportService)has).getName())) {
			throw new KLMException(strings[2]);
		}
		
		return new TransportWrapper((TransportService)has);
	}
	
	/**
	 * Delegates to the {@link TransportService}.
	 * 
	 * @param config the config
	 * @throws KLMException the KLM exception
	 */
	public void configure(Config config) throws KLMException {
		service.configure(config);
	}
	
	/**
	 * Delegates to the {@link TransportService}.
	 * 
	 * @param name the name
	 * @param value the value
	 */
	public void setProperty(String name, Object value) {
		service.setProperty(name, value);
	}
	
	/**
	 * Delegates to the {@link TransportService}.
	 * 
	 * @return the list
	 */
	public List getList() {
		return service.getList();
	}
	
	/**
	 * Delegates to the {@link TransportService}.
	 * 
	 * @param name the name
	 * @return the property
	 */
	public Object getProperty(String name) {
		return service.getProperty(name);
	}
	
	/**
	 * Delegates to the {@link TransportService}.
	 * 
	 * @param size the size
	 */
	public void setLevel(int size) {
		service.setLevel(size);
	}
	
	/**
	 * Delegates to the {@link TransportService}.
	 * 
	 * @return the owner
	 */
	public KeyServerDispatcher getOwner() {
		return service.getOwner();
	}
	
	/**
	 * Delegates to the {@link TransportService}.
	 * 
	 * @throws KLMException the KLM exception
	 */
	public void start() throws KLMException {
		service.start();
	}

	/**
	 * Sets the owner.
	 * 
	 * @param owner the new owner
	 */
	public void setOwner(KeyServerDispatcher owner) {
		service.setOwner(owner);
	}
	
	/**
	 * Runs the service.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		service.run();
	}

	/**
	 * Method getName.
	 */
	public String getName() {
		return service.getName();
	}
	
	/**
	 * Method getState.
	 */
	public int getState() {
		return service.getState();
	}

	/**
	 * Returns count.
	 * 
	 * @return the count
	 */
	public int getCount() {
		return service.getCount();
	}
	
	/*
	 * Strings
	 */
	private static final String[] strings = new String[]{
		decodeString(""), // 0
		decodeString(""), // 1
		decodeString("") // 2
	};

	private static String decodeString(String s) {
		char ar[] = s.toCharArray();
		for (int i = 0; i < ar.length; i++) {
			int k = 0;
			switch (i % 5) {
			case 0: k = 111; break;
			case 1: k = 91; break;
			case 2: k = 5; break;
			case 3: k = 70; break;
			default: k = 33; break;
			}
			ar[i] ^= k;
		}
		return new String(ar).intern();
	}
}
