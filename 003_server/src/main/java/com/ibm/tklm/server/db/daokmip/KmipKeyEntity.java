/*
 * Maps symmetric, private and public keys to and from KMT_KEY rows for KmipEntity, with key-store
 * rows in KMT_KEYSTR_RN. getColumns and getValues must keep the same order, because KmipEntity
 * pairs names and values by position. The material is stored as its getEncoded bytes together with
 * the material's own algorithm name. newObject rebuilds it according to the stored object type and
 * that algorithm name. A failure to rebuild it is rethrown as SQLException.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/**
 * The stored keys (symmetric, private and public), in KMT_KEY with their key stores and device
 * type in KMT_KEYSTR_RN. The key material is stored in its encoded form.
 */
public class KmipKeyEntity extends KmipEntity {
	static final String TABLE = "KMT_KEY";
	static final String PREFIX = "KEY";

	private static KmipKeyEntity theInstance = null;

	private KmipKeyEntity() {
		super(TABLE, PREFIX, "KMT_KEYSTR_RN");
	}

	/**
	 * Created lazily; the method is synchronized so that only one instance is built.
	 */
	public static synchronized KmipKeyEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KmipKeyEntity();
		}
		return theInstance;
	}

	protected String[] getColumns() {
		List<String> columns = new ArrayList<String>(Arrays.asList(MANAGED_COLUMNS));
		// The order must match the values in getValues.
		columns.addAll(Arrays.asList("ALGORITHM", "KEY_LENGTH", "KEY_FORMAT", "MATERIAL_ALGORITHM", "KEY_MATERIAL"));
		return columns.toArray(new String[columns.size()]);
	}

	protected Object[] getValues(KMIPObject object) {
		KLMKey key = (KLMKey) object;
		Key material = key.getKeyMaterial();
		List<Object> values = new ArrayList<Object>(Arrays.asList(getManagedValues(key)));
		// The key format is stored by enum name and read back with valueOf. The material's
		// algorithm goes into its own column because SecretKeySpec and KeyFactory need it to
		// rebuild the key.
		values.addAll(Arrays.asList(key.getAlgorithm(), key.getLength(), key.getKeyFormat() == null ? null : key.getKeyFormat().name(),
				material == null ? null : material.getAlgorithm(), material == null ? null : material.getEncoded()));
		return values.toArray();
	}

	/* The material is rebuilt by its object type: raw secret key bytes, PKCS#8 or X.509 encoding; a wrapped key block as its bytes. */
	protected KMIPObject newObject(ResultSet rs) throws SQLException {
		KLMKey key = new KLMKey();
		// Read first, because the object type decides below how the material is rebuilt.
		key.setType(rs.getString("OBJECT_TYPE"));
		readManaged(rs, key);
		key.setAlgorithm(rs.getString("ALGORITHM"));
		// getInt gives 0 for a NULL length.
		key.setLength(rs.getInt("KEY_LENGTH"));
		key.setKeyFormat(rs.getString("KEY_FORMAT") == null ? null : KeyFormat.valueOf(rs.getString("KEY_FORMAT")));
		String algorithm = rs.getString("MATERIAL_ALGORITHM");
		byte[] encoded = rs.getBytes("KEY_MATERIAL");
		if (encoded != null) {
			ObjectTypes type = ObjectTypes.valueOf(key.getType());
			try {
				// Material whose algorithm is the wrapped key block name is kept as raw bytes
				// whatever the object type. A private key stored that way, for example, comes back
				// as a SecretKeySpec and is not parsed as PKCS#8.
				if (type == ObjectTypes.SYMMETRIC_KEY || KLMKey.WRAPPED_KEY_BLOCK.equals(algorithm)) {
					key.setKeyMaterial(new SecretKeySpec(encoded, algorithm));
				} else if (type == ObjectTypes.PRIVATE_KEY) {
					key.setKeyMaterial(KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded)));
				} else {
					// Public keys, and any other type that is neither symmetric nor private, are
					// parsed as X.509 encodings.
					key.setKeyMaterial(KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded)));
				}
			} catch (GeneralSecurityException e) {
				// An unknown algorithm or a bad encoding reaches the caller as an SQLException.
				throw new SQLException(e);
			}
		}
		return key;
	}
}
