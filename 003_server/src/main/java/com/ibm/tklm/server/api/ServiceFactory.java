package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.DeviceServiceImpl;
import com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl;

/**
 * Hands out the server's services.
 */
public class ServiceFactory {
	private static final KMIPService kmipService = new KMIPServiceImpl();
	private static final DeviceService deviceService = new DeviceServiceImpl();

	private ServiceFactory() {}

	public static KMIPService getKMIPService() throws KLMException {
		return kmipService;
	}

	public static DeviceService getDeviceService() throws KLMException {
		return deviceService;
	}
}
