/*
 * Stores KMIP objects in relational tables through JDBC. Each subclass names its table, its UUID
 * prefix and an optional relation table, and supplies its kind's columns, values and row reader.
 * create and update go through write, which works in one transaction: for update it first deletes
 * all the object's rows, then inserts the object row, its name row, one KMT_KMIP_ATTR row per
 * attribute plus a row per alternative name, and the relation rows. delete removes rows from the
 * same tables. lookupByUuid reverses the write: it builds the object from its row through
 * newObject, then adds the attributes, then the relations.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMManagedObject;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation.ApplicationSpecificInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation.ContactInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom.CustomValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest.DigestValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Hash;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Mode;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Padding;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Role;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason.RevocationReasonValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits.UsageLimitsUnit;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits.UsageLimitsValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer.IssuerValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject.SubjectValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.base.AttributeValue;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Statements;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * What the four KMIP object tables have in common: an object is one row of its table (UUID,
 * object type, owner, name, destroy date and the columns of its kind), its name in
 * KMT_KMIP_GLOBAL_NAMES, and each of its attributes in KMT_KMIP_ATTR. Keys and certificates also
 * have a row per key store in their relation table, which carries their device type.
 */
public abstract class KmipEntity {
	/**
	 * Passed to the exception handler and the trace calls as the class that reports.
	 */
	private final static String CLASS_NAME = KmipEntity.class.getName();
	protected final static KMSDebug debug = KMSDebug.getDebug();

	// the columns every object table has
	private static final String[] COLUMNS = {"UUID", "OBJECT_TYPE", "OWNER", "NAME_VALUE", "DESTROYDATE"};
	// the columns keys and certificates have after those
	static final String[] MANAGED_COLUMNS = {"ALIAS", "DESCRIPTION", "STATE", "INITIALDATE", "ACTIVATIONDATE",
		"DEACTIVATIONDATE", "ARCHIVEDATE", "COMPROMISEDATE", "HASH_VALUE", "VERSION"};

	/**
	 * The table holding one row per object of this kind; set once by the subclass.
	 */
	private final String table;
	/**
	 * Becomes the start of the UUIDs that create generates.
	 */
	private final String prefix;
	/**
	 * May be null. Then no relation rows are read, written or deleted.
	 */
	private final String relationTable;

	protected KmipEntity(String table, String prefix, String relationTable) {
		this.table = table;
		this.prefix = prefix;
		this.relationTable = relationTable;
	}

	/** The columns of this kind after the common ones. */
	protected abstract String[] getColumns();

	/** The values of getColumns for the object. */
	protected abstract Object[] getValues(KMIPObject object) throws SQLException;

	/** A new object of this kind from the row of its table. */
	protected abstract KMIPObject newObject(ResultSet rs) throws SQLException;

	/**
	 * Stores a new object. One without a UUID is given one: the prefix of its kind and a random
	 * UUID.
	 */
	public void create(KMIPObject object) throws TklmDataStoreException {
		// A UUID is generated only when the object has none. A certificate, for example, gets
		// "CERTIFICATE-" followed by a random UUID, and KmipEntityUtils.getObjectType later
		// recognises that prefix.
		if (object.getUUID() == null) {
			object.setUUID(prefix + "-" + UUID.randomUUID());
		}
		// No rows are deleted before the insert, unlike update.
		write(object, false);
	}

	/** Replaces the stored object of the same UUID. */
	public void update(KMIPObject object) throws TklmDataStoreException {
		// Every row of the UUID is deleted and the object is written again, so attributes or key
		// stores missing from the new object are gone afterwards.
		write(object, true);
	}

	/** Removes the object and all that is stored with it. */
	public void delete(String uuid) throws TklmDataStoreException {
		try {
			Connection conn = ConnectionFactory.getInstance().getConnection();
			// Holding the connection's monitor keeps the auto-commit change, the statements and
			// the commit of this call from interleaving with another write or delete that locks
			// the same connection object.
			synchronized (conn) {
				conn.setAutoCommit(false);
				try {
					deleteRows(conn, uuid);
					conn.commit();
				} finally {
					// Runs after a successful commit too, when there is nothing left to undo.
					// After a failure it undoes the partial deletes, and in both cases it turns
					// auto-commit back on.
					rollback(conn);
				}
			}
		} catch (SQLException ex) {
			// The handler always throws, so the method ends here on any SQL failure.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "delete(String uuid)", ex);
		}
	}

	/** The stored object with all its attributes, or null when there is none. */
	public KMIPObject lookupByUuid(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByUuid(String uuid)", new Object[] {uuid});
		KMIPObject object = null;
		try {
			// Reads take no lock on the connection and start no transaction of their own.
			Connection conn = ConnectionFactory.getInstance().getConnection();
			// The table name comes from the subclass constant; the UUID is bound as a parameter.
			PreparedStatement ps = Statements.prepare(conn, "SELECT * FROM " + table + " WHERE UUID = ?", uuid);
			try {
				ResultSet rs = ps.executeQuery();
				// Only the first matching row is used. No row leaves the object null, and no
				// further tables are read.
				if (rs.next()) {
					object = newObject(rs);
					// The UUID and owner are set here because newObject reads only the columns
					// specific to the kind and the managed columns.
					object.setUUID(uuid);
					object.setOwner(rs.getString("OWNER"));
				}
			} finally {
				// Closed before the attribute and relation queries, which prepare their own
				// statements on the same connection.
				ps.close();
			}
			if (object != null) {
				readAttributes(conn, object);
				if (relationTable != null) {
					// The cast relies on every kind with a relation table being a
					// KLMManagedObject.
					readRelations(conn, (KLMManagedObject) object);
				}
			}
		} catch (SQLException ex) {
			// The handler throws, so neither the exit trace nor the return is reached on failure.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookupByUuid(String uuid)", ex);
		}
		debug.exit("klmstoreapi", CLASS_NAME, "lookupByUuid(String uuid)");
		return object;
	}

	private void write(KMIPObject object, boolean replace) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "write(KMIPObject, boolean)", new Object[] {object.getUUID(), replace});
		try {
			Connection conn = ConnectionFactory.getInstance().getConnection();
			synchronized (conn) {
				conn.setAutoCommit(false);
				try {
					// The delete and the insert share one transaction, so a failed insert is
					// rolled back together with the delete and the old rows stay in place.
					if (replace) {
						deleteRows(conn, object.getUUID());
					}
					insertObject(conn, object);
					conn.commit();
				} finally {
					rollback(conn);
				}
			}
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "write(KMIPObject, boolean)", ex);
		}
		debug.exit("klmstoreapi", CLASS_NAME, "write(KMIPObject, boolean)");
	}

	private void insertObject(Connection conn, KMIPObject object) throws SQLException {
		String uuid = object.getUUID();
		Name name = object.getNames();
		// Only the first value of the Name attribute is copied into the object row and into
		// KMT_KMIP_GLOBAL_NAMES.
		NameValue nameValue = name == null ? null : (NameValue) name.getIterator().next().getAVI();
		Date destroyDate = object.getDestroy() == null ? null : object.getDestroy().getValue().getDate();
		// On a key or certificate, its own destroy date, when set, takes the place of the date of
		// the KMIP Destroy attribute.
		if (object instanceof KLMManagedObject && ((KLMManagedObject) object).getDestroyDate() != null) {
			destroyDate = ((KLMManagedObject) object).getDestroyDate();
		}
		List<String> columns = new ArrayList<String>(Arrays.asList(COLUMNS));
		columns.addAll(Arrays.asList(getColumns()));
		// The values follow COLUMNS and then getColumns in the same order. The object type is
		// stored by enum name, which KmipEntityUtils and KmipKeyEntity read back with valueOf.
		List<Object> values = new ArrayList<Object>(Arrays.asList(uuid,
				object.getObjectType().getObjectType().name(), object.getOwner(),
				nameValue == null ? null : nameValue.getName(), timestamp(destroyDate)));
		values.addAll(Arrays.asList(getValues(object)));
		insert(conn, table, columns.toArray(new String[columns.size()]), values.toArray());

		if (nameValue != null) {
			insert(conn, "KMT_KMIP_GLOBAL_NAMES", new String[] {"UUID", "NAME_VALUE", "NAME_TYPE"},
					new Object[] {uuid, nameValue.getName(), nameValue.getType() == null ? null : nameValue.getType().ordinal()});
		}
		// Only the first value of each attribute is stored; see insertAttribute.
		for (Attribute attribute : object.getAttributeMap().values()) {
			insertAttribute(conn, uuid, attribute);
		}
		if (relationTable != null) {
			KLMManagedObject managed = (KLMManagedObject) object;
			List<String> keyStoreUuids = new ArrayList<String>(managed.getKeyStoreUuids());
			List<String> keyStoreNames = new ArrayList<String>(managed.getKeyStoreNames());
			// There is always at least one relation row, so the device type is stored even without
			// key stores. The two lists are paired by index and the shorter one is padded with
			// null: two UUIDs and one name give two rows, and the second row has a null name.
			int count = Math.max(1, Math.max(keyStoreUuids.size(), keyStoreNames.size()));
			for (int i = 0; i < count; i++) {
				insert(conn, relationTable, new String[] {"UUID", "KEYSTORE_UUID", "KEYSTORE_NAME", "DEVICE_TYPE_ID"},
						new Object[] {uuid, i < keyStoreUuids.size() ? keyStoreUuids.get(i) : null,
					i < keyStoreNames.size() ? keyStoreNames.get(i) : null, managed.getDeviceType()});
			}
		}
	}

	private void deleteRows(Connection conn, String uuid) throws SQLException {
		// Includes the relation table only when the kind has one.
		String[] tables = relationTable == null ? new String[] {table, "KMT_KMIP_GLOBAL_NAMES", "KMT_KMIP_ATTR"}
		: new String[] {table, "KMT_KMIP_GLOBAL_NAMES", "KMT_KMIP_ATTR", relationTable};
		for (String t : tables) {
			PreparedStatement ps = Statements.prepare(conn, "DELETE FROM " + t + " WHERE UUID = ?", uuid);
			try {
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}

	/** The values of MANAGED_COLUMNS for a key or certificate. */
	static Object[] getManagedValues(KLMManagedObject object) {
		// The order must match MANAGED_COLUMNS.
		return new Object[] {object.getAlias(), object.getDescription(), object.getStateName(),
			timestamp(object.getInitialDate()), timestamp(object.getActivationDate()), timestamp(object.getDeactivationDate()),
			timestamp(object.getArchiveDate()), timestamp(object.getCompromiseDate()), object.getHashValue(), object.getVersion()};
	}

	/** Sets what MANAGED_COLUMNS and DESTROYDATE hold on a key or certificate. */
	static void readManaged(ResultSet rs, KLMManagedObject object) throws SQLException {
		// A NULL alias leaves whatever alias the object already has.
		if (rs.getString("ALIAS") != null) {
			object.setAlias(rs.getString("ALIAS"));
		}
		object.setDescription(rs.getString("DESCRIPTION"));
		// The state is written by getStateName and read back by enum name.
		object.setState(rs.getString("STATE") == null ? null : KeyState.valueOf(rs.getString("STATE")));
		object.setInitialDate(rs.getTimestamp("INITIALDATE"));
		object.setActivationDate(rs.getTimestamp("ACTIVATIONDATE"));
		object.setDeactivationDate(rs.getTimestamp("DEACTIVATIONDATE"));
		object.setArchiveDate(rs.getTimestamp("ARCHIVEDATE"));
		object.setCompromiseDate(rs.getTimestamp("COMPROMISEDATE"));
		// DESTROYDATE is one of the common columns but is set here on managed objects.
		object.setDestroyDate(rs.getTimestamp("DESTROYDATE"));
		object.setHashValue(rs.getBytes("HASH_VALUE"));
		// getInt gives 0 for a NULL version.
		object.setVersion(rs.getInt("VERSION"));
	}

	/* The key stores and device type; the device type is the same on every row. */
	private void readRelations(Connection conn, KLMManagedObject object) throws SQLException {
		PreparedStatement ps = Statements.prepare(conn, "SELECT KEYSTORE_UUID, KEYSTORE_NAME, DEVICE_TYPE_ID FROM " + relationTable
				+ " WHERE UUID = ?", object.getUUID());
		try {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Null entries are skipped, so the placeholder row that insertObject writes when
				// there are no key stores adds nothing to the lists but still supplies the device
				// type.
				if (rs.getString(1) != null) {
					// The rows are appended to the object's existing lists.
					object.getKeyStoreUuids().add(rs.getString(1));
				}
				if (rs.getString(2) != null) {
					object.getKeyStoreNames().add(rs.getString(2));
				}
				// The value from the last row wins; insertObject writes the same value on every
				// row.
				object.setDeviceType(rs.getInt(3));
			}
		} finally {
			ps.close();
		}
	}

	/*
	 * One row an attribute. The columns hold: STR1 the text value (the name, namespace, issuer,
	 * subject, link target, message, custom value, digest as hexadecimal text); STR2 the second
	 * text (identifier, serial number); INT1 the number (name type, length, state, mask, link
	 * type, reason code, custom value type, digest algorithm, usage limits unit; the hash of
	 * cryptographic parameters, whose mode, padding and role are INT2-INT4); NUM1, NUM2 the usage
	 * limits total and current count; DATE1 a date. Alternative names are rows SEQ 1, 2 ...
	 */
	private static void insertAttribute(Connection conn, String uuid, Attribute attribute) throws SQLException {
		// Only the first value of the attribute is stored.
		Object value = attribute.getIterator().next().getAVI();
		// Indexes 0 to 8 stand for STR1, STR2, INT1 to INT4, NUM1, NUM2 and DATE1, in the order of
		// the columns after UUID, ATTR_NAME and SEQ.
		Object[] row = new Object[9];
		List<String> alternativeNames = null;
		switch (attribute.getType()) {
		case OBJECT_TYPE:
			row[0] = ((ObjectTypeValue) value).getType().name();
			break;
		case NAME:
			row[0] = ((NameValue) value).getName();
			// toAttribute reads a NULL name type back as 0.
			row[2] = ((NameValue) value).getType() == null ? null : ((NameValue) value).getType().ordinal();
			break;
		case APPLICATION_SPECIFIC_INFORMATION:
			row[0] = ((ApplicationSpecificInformationValue) value).getNamespace();
			row[1] = ((ApplicationSpecificInformationValue) value).getIdentifier();
			break;
		case CERTIFICATE_ISSUER:
		case X509_CERTIFICATE_IDENTIFIER:
			row[0] = ((IssuerValue) value).getIssuer();
			row[1] = ((IssuerValue) value).getSerialNumber();
			// The alternative names go into extra rows after the main row.
			alternativeNames = ((IssuerValue) value).getIssuerANs();
			break;
		case CERTIFICATE_SUBJECT:
			row[0] = ((SubjectValue) value).getSubjectDN();
			alternativeNames = ((SubjectValue) value).getSubjectANs();
			break;
		case CONTACT_INFORMATION:
			row[0] = ((ContactInformationValue) value).getInfo();
			break;
		case CRYPTOGRAPHIC_PARAMETERS:
			ParametersValue parameters = (ParametersValue) value;
			// The hash, mode, padding and role numbers go into INT1 to INT4, and a missing part
			// stays NULL.
			row[2] = parameters.getHash() == null ? null : parameters.getHash().getValue();
			row[3] = parameters.getMode() == null ? null : parameters.getMode().getValue();
			row[4] = parameters.getPadding() == null ? null : parameters.getPadding().getValue();
			row[5] = parameters.getRole() == null ? null : parameters.getRole().getValue();
			break;
		case CRYPTOGRAPHIC_USAGE_MASK:
			row[2] = ((UsageMask.UsageMaskValue) value).getIntValue();
			break;
		case STATE:
			row[2] = ((State.StateValue) value).getIntValue();
			break;
		case CUSTOMCLIENT:
		case CUSTOMSERVER:
			row[0] = ((CustomValue) value).getValueAsString();
			row[2] = ((CustomValue) value).getValueType();
			break;
		case DIGEST:
			// The digest bytes are stored as hexadecimal text. The number in INT1 is read back as
			// an index into HashAlgorithmType.values().
			row[0] = Digest.toHexString(((DigestValue) value).getDigest());
			row[2] = ((DigestValue) value).getValue();
			break;
		case LINK:
			row[0] = ((LinkValue) value).getUuidString();
			row[2] = ((LinkValue) value).getLinkValue();
			break;
		case REVOCATION_REASON:
			row[0] = ((RevocationReasonValue) value).getRevocationMessage();
			row[2] = ((RevocationReasonValue) value).getReasonCode();
			break;
		case USAGE_LIMITS:
			UsageLimitsValue limits = (UsageLimitsValue) value;
			// Stored as BigDecimal in the numeric columns and read back with longValue.
			row[6] = limits.getTotal() == null ? null : BigDecimal.valueOf(limits.getTotal());
			row[7] = limits.getCurrent() == null ? null : BigDecimal.valueOf(limits.getCurrent());
			// The unit is stored as an ordinal and read back through UsageLimitsUnit.values().
			row[2] = limits.getType() == null ? null : limits.getType().ordinal();
			break;
		default:
			// Every other type is placed by its value: dates go to DATE1, Integer values to INT1,
			// and anything else to STR1. A value of Integer 256, for example, is stored as INT1 =
			// 256.
			if (attribute instanceof AttributeDate) {
				row[8] = timestamp(((AttributeDate) attribute).getValue().getDate());
			} else if (((AttributeValue<?>) value).getValue() instanceof Integer) {
				row[2] = ((AttributeValue<?>) value).getValue();
			} else {
				row[0] = ((AttributeValue<?>) value).getValue();
			}
		}
		String[] columns = {"UUID", "ATTR_NAME", "SEQ", "STR1", "STR2", "INT1", "INT2", "INT3", "INT4", "NUM1", "NUM2", "DATE1"};
		// SEQ 0 marks the main row of the attribute.
		List<Object> values = new ArrayList<Object>(Arrays.asList(uuid, attribute.getAttributeName(), 0));
		values.addAll(Arrays.asList(row));
		insert(conn, "KMT_KMIP_ATTR", columns, values.toArray());
		// Each alternative name gets its own row, with STR1 set and SEQ 1, 2 and so on; two
		// subject alternative names give rows SEQ 1 and SEQ 2.
		for (int i = 0; alternativeNames != null && i < alternativeNames.size(); i++) {
			insert(conn, "KMT_KMIP_ATTR", new String[] {"UUID", "ATTR_NAME", "SEQ", "STR1"},
					new Object[] {uuid, attribute.getAttributeName(), i + 1, alternativeNames.get(i)});
		}
	}

	/* Sets the object's attributes from its KMT_KMIP_ATTR rows. */
	private static void readAttributes(Connection conn, KMIPObject object) throws SQLException {
		// Ordering by ATTR_NAME and SEQ puts each main row (SEQ 0) directly before its
		// alternative-name rows, which the loop below depends on.
		PreparedStatement ps = Statements.prepare(conn, "SELECT * FROM KMT_KMIP_ATTR WHERE UUID = ? ORDER BY ATTR_NAME, SEQ", object.getUUID());
		try {
			ResultSet rs = ps.executeQuery();
			List<String> alternativeNames = null;
			while (rs.next()) {
				// A row with SEQ above 0 is added to the list that belongs to the last main row
				// read, after that list has already been passed to toAttribute.
				if (rs.getInt("SEQ") > 0) {
					alternativeNames.add(rs.getString("STR1"));
					continue;
				}
				// Each main row starts a new list for its own alternative names.
				alternativeNames = new ArrayList<String>();
				object.setAttribute(toAttribute(rs, alternativeNames));
			}
		} finally {
			ps.close();
		}
	}

	private static Attribute toAttribute(ResultSet rs, List<String> alternativeNames) throws SQLException {
		String name = rs.getString("ATTR_NAME");
		String str1 = rs.getString("STR1");
		Integer int1 = (Integer) rs.getObject("INT1");
		Timestamp date = rs.getTimestamp("DATE1");
		Types type = null;
		// Checks every Types entry, and the last entry whose attribute name matches is kept.
		for (Types t : Types.values()) {
			if (t.getAttributeName().equals(name)) {
				type = t;
			}
		}
		if (type == null) {
			// A name that matches no Types entry becomes a Custom attribute built from STR1 and
			// INT1, the columns insertAttribute fills for custom values.
			return new Custom(name, new CustomValue(str1, int1));
		}
		switch (type) {
		case OBJECT_TYPE:
			return new ObjectType(new ObjectTypeValue(str1));
		case UNIQUE_IDENTIFIER:
			return new UniqueIdentifier(str1);
		case NAME:
			// A NULL name type is read as 0.
			return new Name(new NameValue(int1 == null ? 0 : int1, str1));
		case APPLICATION_SPECIFIC_INFORMATION:
			return new ApplicationSpecificInformation(new ApplicationSpecificInformationValue(str1, rs.getString("STR2")));
		case CERTIFICATE_ISSUER:
		case X509_CERTIFICATE_IDENTIFIER:
			return new Issuer(type, new IssuerValue(str1, rs.getString("STR2"), alternativeNames));
		case CERTIFICATE_SUBJECT:
			return new Subject(new SubjectValue(str1, alternativeNames));
		case CERTIFICATE_TYPE:
			return new Type(int1);
		case CERTIFICATE_LENGTH:
			return new CertificateLength(int1);
		case CRYPTOGRAPHIC_LENGTH:
			return new Length(int1);
		case LEASE_TIME:
			return new LeaseTime(int1);
		case CONTACT_INFORMATION:
			return new ContactInformation(str1);
		case CRYPTOGRAPHIC_ALGORITHM:
			return new Algorithm(str1);
		case DIGITAL_SIGNATURE_ALGORITHM:
			return new DigitalSignatureAlgorithm(str1);
		case OPERATION_POLICY_NAME:
			return new OperationPolicyName(str1);
		case OBJECT_GROUP:
			return new ObjectGroup(str1);
		case STATE:
			return new State(int1);
		case CRYPTOGRAPHIC_USAGE_MASK:
			return new UsageMask(int1);
		case CRYPTOGRAPHIC_PARAMETERS:
			Integer mode = (Integer) rs.getObject("INT2");
			Integer padding = (Integer) rs.getObject("INT3");
			Integer role = (Integer) rs.getObject("INT4");
			// A NULL column leaves that part of the parameters null.
			return new Parameters(new ParametersValue(int1 == null ? null : new Hash(int1), mode == null ? null : new Mode(mode),
					padding == null ? null : new Padding(padding), role == null ? null : new Role(role)));
		case DIGEST:
			// the key format of a digest is not stored
			return new Digest(HashAlgorithmType.values()[int1].name(), TKLMUtil.hexStringToByteArray(str1), 0);
		case LINK:
			return new Link(new LinkValue(int1, str1));
		case REVOCATION_REASON:
			return new RevocationReason(int1, str1);
		case USAGE_LIMITS:
			BigDecimal total = rs.getBigDecimal("NUM1");
			BigDecimal current = rs.getBigDecimal("NUM2");
			return new UsageLimits(new UsageLimitsValue(total == null ? null : total.longValue(),
					current == null ? null : current.longValue(), int1 == null ? null : UsageLimitsUnit.values()[int1]));
		case LAST_CHANGED_DATE:
			return new LastChanged(date);
		default:
			// Every remaining type is treated as a date and built from DATE1.
			return new AttributeDate(type, date);
		}
	}

	private static void insert(Connection conn, String table, String[] columns, Object[] values) throws SQLException {
		// Builds the statement from the column names. Columns {"UUID", "NAME_VALUE"} give "INSERT
		// INTO t (UUID, NAME_VALUE) VALUES (?, ?)", and the values are passed to
		// Statements.prepare in the same order.
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(columns[i]);
			marks.append(i == 0 ? "?" : ", ?");
		}
		PreparedStatement ps = Statements.prepare(conn, sql.append(") VALUES (").append(marks).append(")").toString(), values);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	static Timestamp timestamp(Date date) {
		// A null date stays null; otherwise the milliseconds are kept.
		return date == null ? null : new Timestamp(date.getTime());
	}

	private static void rollback(Connection conn) throws SQLException {
		// Auto-commit is turned back on only after the rollback, so nothing pending is committed.
		conn.rollback();
		conn.setAutoCommit(true);
	}
}
