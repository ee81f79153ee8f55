package com.ibm.tklm.common.vobjects;

import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A key of the server: its material and metadata. The type is the name of its KMIP object type.
 */
public class KLMKey extends KLMManagedObject {
	/** The material algorithm of a key kept as a wrapped KMIP Key Block: its material is the block, TTLV-encoded. */
	public static final String WRAPPED_KEY_BLOCK = "KMIP Key Block";

	private Key keyMaterial;
	private String type;
	private String algorithm;
	private int length;
	private KeyFormat keyFormat;
	private char[] password;
	private String x509ExtSKI;
	private String sha1PubKeySKI;
	private Collection<String> keyGroupIDs = new ArrayList<String>();

	public Key getKeyMaterial() {
		return keyMaterial;
	}

	public void setKeyMaterial(Key keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	/** The name of the ObjectTypes constant. */
	public String getType() {
		return type;
	}

	/** Sets the type and the Object Type attribute. */
	public void setType(String type) {
		this.type = type;
		setAttribute(new ObjectType(new ObjectType.ObjectTypeValue(type)));
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/** The key length in bits. */
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public KeyFormat getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(KeyFormat keyFormat) {
		this.keyFormat = keyFormat;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public String getX509ExtSKI() {
		return x509ExtSKI;
	}

	public void setX509ExtSKI(String x509ExtSKI) {
		this.x509ExtSKI = x509ExtSKI;
	}

	public String getSha1PubKeySKI() {
		return sha1PubKeySKI;
	}

	public void setSha1PubKeySKI(String sha1PubKeySKI) {
		this.sha1PubKeySKI = sha1PubKeySKI;
	}

	public Collection<String> getKeyGroupIDs() {
		return keyGroupIDs;
	}

	public void addDigest(Digest digest) {
		setAttribute(digest);
	}
}
