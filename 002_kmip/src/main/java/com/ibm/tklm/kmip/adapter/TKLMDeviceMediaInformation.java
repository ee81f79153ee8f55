package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPv11CredentialDevice;

/**
 * What a client's Device credential (KMIP 1.1, credential type 3) says of the device: the Device
 * Identifier it sends names the device group the client belongs to.
 */
public class TKLMDeviceMediaInformation {
	private final KMIPCredential credential;

	public TKLMDeviceMediaInformation(KMIPCredential credential) {
		this.credential = credential;
	}

	/** The device group of a Device credential with a Device Identifier, else null. */
	public DeviceMetadata getDeviceMetadata() {
		if (credential == null || !(credential.getValue() instanceof KMIPv11CredentialDevice)) {
			return null;
		}
		String deviceIdentifier = ((KMIPv11CredentialDevice) credential.getValue()).getDeviceIdentifier();
		return deviceIdentifier == null ? null : new DeviceMetadata(deviceIdentifier);
	}
}
