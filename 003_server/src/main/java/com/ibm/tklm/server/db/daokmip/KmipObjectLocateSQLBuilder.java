/*
 * Callers add object types and criteria through the add and append methods, then call getSQL and
 * only after it getParameterList, because getSQL rebuilds that list on each call. Every append
 * method turns its arrays into criteria through appendValues, appendPairs or appendAttribute. A
 * criterion is an array whose first element is a condition text and whose other elements are the
 * values for its placeholders. getSQL copies all criteria into every branch, so a criterion added
 * once applies to each table searched. The name method also keeps globalName and tableName, which
 * getSQL compares by reference to pick its shortest form.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the SQL of a KMIP Locate. Each object table searched gives one branch, certificates
 * first and keys after them, joined by UNION; a union or an intersection is read as a table
 * giving each UUID with its name (NAME_VALUE), so that it can be sorted by name. A branch is the
 * INTERSECT of one "SELECT UUID FROM table WHERE condition" per criterion: the object type, the
 * unique identifier ("UUID = ?"), the name (through KMT_KMIP_GLOBAL_NAMES, "NAME_VALUE = ?") and
 * the other attributes (through KMT_KMIP_ATTR). A search on one name alone reads
 * KMT_KMIP_GLOBAL_NAMES only. The statement always ends with a FETCH clause. Every value is a
 * parameter.
 */
public class KmipObjectLocateSQLBuilder {

	/**
	 * appendValues treats any value other than RANGE, WILDCARD included, as a list of exact
	 * values; only appendUsageMaskSQL gives WILDCARD a meaning of its own.
	 */
	public enum MatchType {
		EXACT, RANGE, WILDCARD
	}

	private static final String NAMES = "KMT_KMIP_GLOBAL_NAMES";

	/**
	 * Insertion order is kept and duplicates are dropped, so the OBJECT_TYPE placeholders of a
	 * branch take their values in the order the types were added.
	 */
	private final Set<ObjectTypes> objectTypes = new LinkedHashSet<ObjectTypes>();
	// each criterion is a condition text followed by its parameters
	private final List<Object[]> criteria = new ArrayList<Object[]>();
	/**
	 * The last non-null name as a condition on the names table itself, with its values; read only
	 * on the single-name path of getSQL.
	 */
	private Object[] globalName = null;
	/**
	 * The same criterion as globalName, wrapped as a UUID IN subquery; this exact array is also in
	 * criteria, which lets getSQL find it by reference.
	 */
	private Object[] tableName = null;
	/**
	 * Zero or less means no limit: getSQL then fetches up to Integer.MAX_VALUE rows.
	 */
	private int maxNumber = 0;
	/**
	 * The same list object is returned each time, so its contents change whenever getSQL runs
	 * again.
	 */
	private final List<Object> parameterList = new ArrayList<Object>();

	public KmipObjectLocateSQLBuilder() {}

	/**
	 * Adding a type a second time changes nothing.
	 */
	public void addObjectTypeToSearch(ObjectTypes type) {
		objectTypes.add(type);
	}

	public void appendMaxNumberLimit(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	/** True while no object type and no criterion has been added. */
	public boolean isEmpty() {
		return objectTypes.isEmpty() && criteria.isEmpty();
	}

	/** The owner of one object of the given type; its one parameter is the UUID. */
	public static String getOwnerSQL(ObjectTypes type) {
		return "SELECT OWNER FROM " + KmipEntityUtils.getTable(type) + " WHERE UUID = ?";
	}

	public String getSQL() {
		// Without the clear, a second call would append every parameter again after the first
		// call's parameters.
		parameterList.clear();
		StringBuilder sql = new StringBuilder();
		// True only when no type was added and the sole criterion is the one the name method added
		// last, e.g. a search on one name.
		if (objectTypes.isEmpty() && criteria.size() == 1 && criteria.get(0) == tableName) {
			sql.append("SELECT UUID FROM ").append(NAMES).append(" WHERE ").append(globalName[0]);
			parameterList.addAll(Arrays.asList(globalName).subList(1, globalName.length));
		} else if (!isEmpty()) {
			int branches = 0;
			// The branches follow the order of KmipEntityUtils.TABLES.
			for (String table : KmipEntityUtils.TABLES) {
				List<ObjectTypes> types = new ArrayList<ObjectTypes>();
				for (ObjectTypes type : objectTypes) {
					if (table.equals(KmipEntityUtils.getTable(type))) {
						types.add(type);
					}
				}
				// When types were asked for, a table holding none of them is left out; with no
				// types, every table gets a branch.
				if (!objectTypes.isEmpty() && types.isEmpty()) {
					continue;
				}
				// A copy, so the type condition reaches only this branch and never the shared
				// criteria.
				List<Object[]> conditions = new ArrayList<Object[]>(criteria);
				if (!types.isEmpty()) {
					List<Object> typeCondition = new ArrayList<Object>();
					typeCondition.add(exact("OBJECT_TYPE", types.size()));
					for (ObjectTypes type : types) {
						typeCondition.add(type.name());
					}
					// Put first so its parameters come before those of the other criteria, in the
					// same order as their placeholders in the text.
					conditions.add(0, typeCondition.toArray());
				}
				sql.append(branches++ == 0 ? "" : " UNION ");
				for (int i = 0; i < conditions.size(); i++) {
					Object[] condition = conditions.get(i);
					// Example: type PRIVATE_KEY with its table T and one state criterion of value
					// 1 gives "SELECT UUID FROM T WHERE OBJECT_TYPE = ? INTERSECT SELECT UUID FROM
					// T WHERE UUID IN (...ATTR_NAME = ? AND INT1 = ?)" with parameters
					// PRIVATE_KEY, the state attribute name and 1.
					sql.append(i == 0 ? "" : " INTERSECT ").append("SELECT UUID FROM ").append(table).append(" WHERE ").append(condition[0]);
					parameterList.addAll(Arrays.asList(condition).subList(1, condition.length));
				}
			}
			// A branch with one condition is a plain SELECT UUID and stays unwrapped; a union or
			// intersection is wrapped as OBJ, and MIN picks one name where an object has several,
			// or NULL where it has none.
			if (branches > 1 || sql.indexOf(" INTERSECT ") >= 0) {
				sql.insert(0, "SELECT OBJ.UUID, (SELECT MIN(NAME_VALUE) FROM " + NAMES + " G WHERE G.UUID=OBJ.UUID) AS NAME_VALUE FROM (")
						.append(") OBJ");
			}
		}
		// Appended after the wrapping, so the limit applies to the whole statement.
		sql.append(" FETCH FIRST ").append(maxNumber > 0 ? maxNumber : Integer.MAX_VALUE).append(" ROWS ONLY");
		return sql.toString();
	}

	/** The parameters of the statement last returned by getSQL, in order. */
	public List<Object> getParameterList() {
		return parameterList;
	}

	/**
	 * Null UUIDs are dropped, and an array with none left adds no criterion; {"a", null, "b"}
	 * gives "UUID IN (?, ?)" with a and b.
	 */
	public void appendUniqueIndentifierSQL(String[] uuids, MatchType match) throws TklmDataStoreException {
		List<Object> values = nonNull(uuids);
		if (!values.isEmpty()) {
			values.add(0, exact("UUID", values.size()));
			criteria.add(values.toArray());
		}
	}

	/**
	 * One criterion per name, with its name type where one is given at the same position. The
	 * last name is also kept as a condition on KMT_KMIP_GLOBAL_NAMES itself, for a search on it
	 * alone.
	 */
	public void appendObjectNameSQL(String[] names, Integer[] types, MatchType match) throws TklmDataStoreException {
		// Each non-null name becomes a criterion of its own, and getSQL intersects the criteria,
		// so an object must have every name given.
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null) {
				continue;
			}
			// types may be shorter than names; a missing or null type leaves NAME_TYPE out of the
			// condition.
			boolean typed = i < types.length && types[i] != null;
			String condition = "NAME_VALUE = ?" + (typed ? " AND NAME_TYPE = ?" : "");
			globalName = typed ? new Object[] {condition, names[i], types[i]} : new Object[] {condition, names[i]};
			// The clone is shallow, so setting tableName[0] leaves the condition in globalName as
			// it was, while both arrays share the same values.
			tableName = globalName.clone();
			tableName[0] = "UUID IN (SELECT UUID FROM " + NAMES + " WHERE " + condition + ")";
			criteria.add(tableName);
		}
	}

	/**
	 * The date methods all compare the DATE1 column of their attribute's rows, through
	 * appendValues.
	 */
	public void appendActivationDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.ACTIVATION_DATE, "DATE1", values, match);
	}

	public void appendArchiveDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.ARCHIVE_DATE, "DATE1", values, match);
	}

	public void appendCompromiseDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.COMPROMISE_DATE, "DATE1", values, match);
	}

	public void appendCompromiseOccurrenceDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.COMPROMISE_OCCURRENCE_DATE, "DATE1", values, match);
	}

	public void appendDeactivationDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.DEACTIVATION_DATE, "DATE1", values, match);
	}

	public void appendDestroyDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.DESTROY_DATE, "DATE1", values, match);
	}

	public void appendInitialDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.INITIAL_DATE, "DATE1", values, match);
	}

	public void appendOriginalCreationDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.ORIGINAL_CREATION_DATE, "DATE1", values, match);
	}

	public void appendLastChangedDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.LAST_CHANGED_DATE, "DATE1", values, match);
	}

	public void appendProcessStartDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.PROCESS_START_DATE, "DATE1", values, match);
	}

	public void appendProtectStopDateSQL(Timestamp[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.PROTECT_STOP_DATE, "DATE1", values, match);
	}

	/**
	 * The pair methods compare the first array with STR1 and the second with STR2 or INT1, one
	 * criterion per position.
	 */
	public void appendAppSpecificInfoSQL(String[] namespaces, String[] ids, MatchType match) throws TklmDataStoreException {
		appendPairs(Types.APPLICATION_SPECIFIC_INFORMATION.getAttributeName(), "STR1", namespaces, "STR2", ids);
	}

	public void appendCertificateIssuerSQL(String[] issuers, String[] serials, MatchType match) throws TklmDataStoreException {
		appendPairs(Types.CERTIFICATE_ISSUER.getAttributeName(), "STR1", issuers, "STR2", serials);
	}

	public void appendX509CertificateIdentifierSQL(String[] issuers, String[] serials, MatchType match) throws TklmDataStoreException {
		appendPairs(Types.X509_CERTIFICATE_IDENTIFIER.getAttributeName(), "STR1", issuers, "STR2", serials);
	}

	/** Alternative names are the rows after the first (SEQ > 0) of the issuer attribute. */
	public void appendCertIssuerAltNameSQL(String[] names, MatchType match) throws TklmDataStoreException {
		for (Object name : nonNull(names)) {
			// Each name is a separate criterion, so an object must have every alternative name
			// given.
			appendAttribute(Types.CERTIFICATE_ISSUER.getAttributeName(), "SEQ > 0 AND STR1 = ?", name);
		}
	}

	public void appendCertificateSubjectSQL(String[] values, MatchType match) throws TklmDataStoreException {
		// appendValues adds no SEQ condition, so a value may match any row of the subject
		// attribute.
		appendValues(Types.CERTIFICATE_SUBJECT, "STR1", values, match);
	}

	public void appendCertSubjectAltNameSQL(String[] names, MatchType match) throws TklmDataStoreException {
		for (Object name : nonNull(names)) {
			appendAttribute(Types.CERTIFICATE_SUBJECT.getAttributeName(), "SEQ > 0 AND STR1 = ?", name);
		}
	}

	public void appendCertificateTypeSQL(Integer[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.CERTIFICATE_TYPE, "INT1", values, match);
	}

	public void appendContactInfoSQL(String[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.CONTACT_INFORMATION, "STR1", values, match);
	}

	public void appendCryptoAlgorithmSQL(String[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.CRYPTOGRAPHIC_ALGORITHM, "STR1", values, match);
	}

	public void appendDigitalSignatureAlgorithmSQL(String[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.DIGITAL_SIGNATURE_ALGORITHM, "STR1", values, match);
	}

	public void appendObjectGroupNameSQL(String[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.OBJECT_GROUP, "STR1", values, match);
	}

	public void appendOperationalPolicySQL(String[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.OPERATION_POLICY_NAME, "STR1", values, match);
	}

	/**
	 * Message text (STR1) and reason code (INT1) are two rows' columns of the same attribute, and
	 * each method adds criteria of its own.
	 */
	public void appendRevokeMessageSQL(String[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.REVOCATION_REASON, "STR1", values, match);
	}

	public void appendRevokeReasonSQL(Integer[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.REVOCATION_REASON, "INT1", values, match);
	}

	public void appendCryptoLengthSQL(Integer[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.CRYPTOGRAPHIC_LENGTH, "INT1", values, match);
	}

	public void appendCertificateLengthSQL(Integer[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.CERTIFICATE_LENGTH, "INT1", values, match);
	}

	public void appendLeaseTimeSQL(Integer[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.LEASE_TIME, "INT1", values, match);
	}

	public void appendStateSQL(Integer[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.STATE, "INT1", values, match);
	}

	/**
	 * Usage limits keep their type in INT1, their total in NUM1 and their count in NUM2.
	 */
	public void appendUsageLimitTypeSQL(Integer[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.USAGE_LIMITS, "INT1", values, match);
	}

	public void appendUsageLimitTotalSQL(BigInteger[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.USAGE_LIMITS, "NUM1", values, match);
	}

	public void appendUsageLimitValueSQL(BigInteger[] values, MatchType match) throws TklmDataStoreException {
		appendValues(Types.USAGE_LIMITS, "NUM2", values, match);
	}

	/** WILDCARD matches every mask that has all the given bits set; EXACT the mask itself. */
	public void appendUsageMaskSQL(Integer[] masks, MatchType match) throws TklmDataStoreException {
		// Any match other than WILDCARD goes through appendValues, so RANGE compares the masks as
		// numbers.
		if (match != MatchType.WILDCARD) {
			appendValues(Types.CRYPTOGRAPHIC_USAGE_MASK, "INT1", masks, match);
			return;
		}
		for (Integer mask : masks) {
			if (mask != null) {
				// Mask 12 (bits 1100) matches a stored 13, since 13 AND 12 is 12, but not a stored
				// 4; each non-null mask is a separate criterion.
				appendAttribute(Types.CRYPTOGRAPHIC_USAGE_MASK.getAttributeName(), "BITAND(INT1, ?) = ?", mask, mask);
			}
		}
	}

	/** One criterion per position: hash, mode, padding and role; a null field matches any. */
	public void appendCryptoParamSQL(Integer[] hashes, Integer[] modes, Integer[] paddings, Integer[] roles, MatchType match) throws TklmDataStoreException {
		Integer[][] fields = {hashes, modes, paddings, roles};
		// The longest array sets the count, and a shorter array counts as null at the positions it
		// lacks.
		int count = Math.max(Math.max(hashes.length, modes.length), Math.max(paddings.length, roles.length));
		for (int i = 0; i < count; i++) {
			// Hash goes to INT1, mode INT2, padding INT3 and role INT4, by the index f + 1; a
			// position where all four are null leaves only "SEQ = 0", which any object having the
			// attribute matches.
			StringBuilder condition = new StringBuilder("SEQ = 0");
			List<Object> values = new ArrayList<Object>();
			for (int f = 0; f < fields.length; f++) {
				if (i < fields[f].length && fields[f][i] != null) {
					condition.append(" AND INT").append(f + 1).append(" = ?");
					values.add(fields[f][i]);
				}
			}
			values.add(0, condition.toString());
			appendAttribute(Types.CRYPTOGRAPHIC_PARAMETERS.getAttributeName(), values.toArray());
		}
	}

	public void appendCustomAttributeSQL(String name, Object[] values, Integer[] types, MatchType match) throws TklmDataStoreException {
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values are compared as text in STR1 and null values stay null, so they match any.
			strings[i] = values[i] == null ? null : values[i].toString();
		}
		appendPairs(name, "STR1", strings, "INT1", types);
	}

	/** Digests are compared as the hexadecimal text KmipEntitySearch binds for byte[] values. */
	public void appendDigestSQL(Integer[] types, byte[][] values, MatchType match) throws TklmDataStoreException {
		appendPairs(Types.DIGEST.getAttributeName(), "STR1", values, "INT1", types);
	}

	public void appendObjectLinkSQL(String[] uuids, Integer[] types, MatchType match) throws TklmDataStoreException {
		appendPairs(Types.LINK.getAttributeName(), "STR1", uuids, "INT1", types);
	}

	/*
	 * EXACT: the attribute has one of the non-null values. RANGE: values[0] is the lower and
	 * values[1] the upper bound, either may be null.
	 */
	private void appendValues(Types type, String column, Object[] values, MatchType match) {
		// Both bounds are inclusive; {10, null} gives "INT1 >= ?" with 10, both null adds nothing,
		// and elements after the second are ignored.
		if (match == MatchType.RANGE) {
			Object lower = values.length > 0 ? values[0] : null;
			Object upper = values.length > 1 ? values[1] : null;
			if (lower != null && upper != null) {
				appendAttribute(type.getAttributeName(), column + " >= ? AND " + column + " <= ?", lower, upper);
			} else if (lower != null || upper != null) {
				appendAttribute(type.getAttributeName(), column + (lower != null ? " >= ?" : " <= ?"), lower != null ? lower : upper);
			}
			return;
		}
		// {1, null, 3} on INT1 gives "INT1 IN (?, ?)" with 1 and 3; an array with only nulls adds
		// no criterion.
		List<Object> nonNull = nonNull(values);
		if (!nonNull.isEmpty()) {
			nonNull.add(0, exact(column, nonNull.size()));
			appendAttribute(type.getAttributeName(), nonNull.toArray());
		}
	}

	/* One criterion per position of the first array; a null in either array matches any. */
	private void appendPairs(String attributeName, String column1, Object[] values1, String column2, Object[] values2) {
		// Positions of the second array beyond the first's length are ignored; both null gives
		// "SEQ = 0" alone, which matches any object having the attribute.
		for (int i = 0; i < values1.length; i++) {
			Object value2 = i < values2.length ? values2[i] : null;
			StringBuilder condition = new StringBuilder("SEQ = 0");
			List<Object> values = new ArrayList<Object>();
			if (values1[i] != null) {
				condition.append(" AND ").append(column1).append(" = ?");
				values.add(values1[i]);
			}
			if (value2 != null) {
				condition.append(" AND ").append(column2).append(" = ?");
				values.add(value2);
			}
			values.add(0, condition.toString());
			appendAttribute(attributeName, values.toArray());
		}
	}

	/* conditionAndValues: a condition on KMT_KMIP_ATTR columns, then its parameters */
	private void appendAttribute(String attributeName, Object... conditionAndValues) {
		// The attribute name becomes the first parameter because its placeholder comes before the
		// caller's condition in the text.
		Object[] criterion = new Object[conditionAndValues.length + 1];
		criterion[0] = "UUID IN (SELECT UUID FROM KMT_KMIP_ATTR WHERE ATTR_NAME = ? AND " + conditionAndValues[0] + ")";
		criterion[1] = attributeName;
		// Shifts the caller's values one place right, after the attribute name.
		System.arraycopy(conditionAndValues, 1, criterion, 2, conditionAndValues.length - 1);
		criteria.add(criterion);
	}

	/**
	 * Callers pass the size of a non-empty list; 3 gives "C IN (?, ?, ?)".
	 */
	private static String exact(String column, int count) {
		if (count == 1) {
			return column + " = ?";
		}
		StringBuilder in = new StringBuilder(column).append(" IN (?");
		for (int i = 1; i < count; i++) {
			in.append(", ?");
		}
		return in.append(")").toString();
	}

	/**
	 * A new, changeable list, since callers insert the condition text at its front.
	 */
	private static List<Object> nonNull(Object[] values) {
		List<Object> list = new ArrayList<Object>();
		for (Object value : values) {
			if (value != null) {
				list.add(value);
			}
		}
		return list;
	}
}
