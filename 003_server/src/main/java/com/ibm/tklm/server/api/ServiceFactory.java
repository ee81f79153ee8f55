/*
 * Builds one instance of each service implementation when the class is initialized and gives that
 * same instance to every caller, so all code that goes through a getter shares one object per
 * service. The getters declare KLMException but only return a field, so none of them throws it.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.AuthorizationServiceImpl;
import com.ibm.tklm.server.api.spi.impl.CertificateOperationServiceImpl;
import com.ibm.tklm.server.api.spi.impl.DeviceServiceImpl;
import com.ibm.tklm.server.api.spi.impl.GroupServiceImpl;
import com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl;
import com.ibm.tklm.server.api.spi.impl.KeyOperationServiceImpl;
import com.ibm.tklm.server.api.spi.impl.MachineIdentityServiceImpl;
import com.ibm.tklm.server.api.spi.impl.PendingAutoServiceImpl;

/**
 * Hands out the server's services.
 */
public class ServiceFactory {
	/**
	 * These are eager static finals, so every implementation is built when the class is
	 * initialized. If one of their constructors throws, the whole class fails to initialize, not
	 * just that service.
	 */
	private static final KMIPService kmipService = new KMIPServiceImpl();
	private static final DeviceService deviceService = new DeviceServiceImpl();
	private static final AuthorizationService authorizationService = new AuthorizationServiceImpl();
	private static final CertificateOperationService certOperationService = new CertificateOperationServiceImpl();
	private static final KeyOperationService keyOperationService = new KeyOperationServiceImpl();
	/**
	 * GroupServiceImpl's getToBeNextKey is synchronized on its instance, so sharing this single
	 * instance is what serializes that call for every caller that uses the factory.
	 */
	private static final GroupService groupService = new GroupServiceImpl();
	private static final MachineIdentityService machineIdentityService = new MachineIdentityServiceImpl();
	private static final PendingAutoService pendingAutoService = new PendingAutoServiceImpl();

	/**
	 * Private, so the class is only used through its static getters.
	 */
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

	public static GroupService getGroupService() throws KLMException {
		return groupService;
	}

	public static MachineIdentityService getMachineIdentityService() throws KLMException {
		return machineIdentityService;
	}

	public static PendingAutoService getPendingAutoService() throws KLMException {
		return pendingAutoService;
	}
}
