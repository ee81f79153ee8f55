package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.AuthorizationServiceImpl;
import com.ibm.tklm.server.api.spi.impl.DeviceServiceImpl;
import com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl;

/**
 * Hands out the server's services.
 */
public class ServiceFactory {
	private static final KMIPService kmipService = new KMIPServiceImpl();
	private static final DeviceService deviceService = new DeviceServiceImpl();
	private static final AuthorizationService authorizationService = new AuthorizationServiceImpl();
	private static final CertificateOperationService certOperationService = null;
	private static final KeyOperationService keyOperationService = null;

	private ServiceFactory() {}

	public static KMIPService getKMIPService() throws KLMException {
		return kmipService;
	}

	public static DeviceService getDeviceService() throws KLMException {
		return deviceService;
	}

	public static AuthorizationService getAuthorizationService() throws KLMException {
		return authorizationService;
	}

	public static CertificateOperationService getCertOperationService() throws KLMException {
		return certOperationService;
	}

	public static KeyOperationService getKeyOperationService() throws KLMException {
		return keyOperationService;
	}
}
