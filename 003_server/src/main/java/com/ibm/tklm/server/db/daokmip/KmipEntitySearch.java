/*
 * Finds KMIP objects in the database. It turns exact-match and range attribute criteria into SQL
 * through KmipObjectLocateSQLBuilder, runs that SQL on a connection from ConnectionFactory, and
 * returns KMIPObjects that hold only a UUID and an owner. The paged locate also rewrites the
 * builder's SQL text: it cuts off the FETCH clause, adds DESTROYDATE IS NULL, splices in
 * device-type INTERSECT clauses, turns some matches into LIKE and appends ORDER BY, then wraps the
 * result in a ROWNUMBER window and runs an unwrapped copy to count matches. Single-object lookups
 * choose the key, certificate, secret-data or template entity singleton from the UUID prefix. Bind
 * values must be set in the builder's parameter-list order, because placeholders are numbered from
 * 1 in that same order.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation.ApplicationSpecificInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom.CustomValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup.ObjectGroupValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest.DigestValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime.LeaseTimeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Hash;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Mode;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Padding;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Role;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits.UsageLimitsValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.ReasonCodeType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.daokmip.KmipObjectLocateSQLBuilder.MatchType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Keeps no per-call state in fields; every query, statement and result set is a local, so the one
 * instance from getInstance serves all callers.
 */
public class KmipEntitySearch {
	private final static String CLASS_NAME = KmipEntitySearch.class.getName();
	private final static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Stays null until the first getInstance call creates the instance.
	 */
	private static KmipEntitySearch theInstance = null;
	
	// messages specific to this class
	private static final String CTGKM0922E = "CTGKM0922E";
	/**
	 * Message key for TklmDataStoreException when a bind value has an unsupported type; the key
	 * above is used for malformed range criteria.
	 */
	private static final String CTGKM0923E = "CTGKM0923E";
	// messages specific to this class end
	
	// one or more column names, each optionally followed by a sort direction
	private static final Pattern SORT_PATTERN = Pattern.compile(
			"[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?)*");
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private KmipEntitySearch() {}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static KmipEntitySearch getInstance() {
		if (theInstance == null) {
			theInstance = new KmipEntitySearch();
		}
		
		return theInstance;
	}
	
	/**
	 * Unpaged locate. Builds the query, binds its parameters and wraps each UUID column value in a
	 * new KMIPObject, then fills in its owner. The builder here gets no filter map, so the
	 * device-type shortcut in buildLocateQuery never applies. If the builder collects no bind
	 * parameters, the method returns null before it prepares any statement. A query that matches
	 * nothing returns an empty list.
	 */
	public Collection<KMIPObject> locate(
			Attribute[] valueSearchCriteria,
			Collection<Attribute[]> rangeSeachCriteria,
			int maxNumberToReturn) throws TklmDataStoreException{
		debug.entry("klmstoreapi", CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)");

		// prepare to hold the returned objects.
		Collection<KMIPObject> result = null;
		String sql = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// Passing null filters sends buildLocateQuery straight to the all-types default when
			// there are no criteria.
			KmipObjectLocateSQLBuilder builder = buildLocateQuery(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, null);
			sql = builder.getSQL();
			debug.trace("klmstoreapi", CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)", sql);
			
			List<Object> parameterList = builder.getParameterList();
			// This check runs after the SQL has been built, because only the builder knows whether
			// any criterion produced a placeholder.
			if (parameterList.size() == 0) {
				// no search criteria specified, return null.
				return null;
			}

			System.out.println("SQL : " + sql);
			
			// set the sql parameters
			ps = ConnectionFactory.getInstance().getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Binds each entry by position, starting at 1. The order must match the order in which
			// the builder emitted its placeholders.
			setParameters(ps, parameterList);
			
			// execute the query and process the results
			rs = ps.executeQuery();
			// initialize the collection to hold the data as long as the query is successful.
			result = new ArrayList<KMIPObject>();
			// Each matching row runs its own getOwner query, so n matches cost n + 1 statements in
			// all.
			while (rs.next()) {
				// get the unique identifier column value from result set.
				String uuid = rs.getString("UUID");
				
				// now add to this object the owner information
				KMIPObject objectToReturn = new KMIPObject();
				objectToReturn.setUUID(uuid);
				// getOwner returns null when the owner query finds no row, so a returned object
				// can carry a null owner.
				objectToReturn.setOwner(getOwner(uuid));
				
				result.add(objectToReturn);
			}
		} catch (SQLException ex) {
			// If the handler returns instead of throwing, control goes on through finally, and
			// result is returned as it stood when the exception occurred.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)", ex);
		}  finally {
			if (rs != null) {
				try {
					// Closing the statement also closes its result set. JDBC treats closing
					// something already closed as a no-op, so the rs.close and ps.close calls that
					// follow do no harm.
					rs.getStatement().close();
					rs.close();
				} catch (SQLException ex) {
				}
			}
			
			// Still needed on paths where rs was never assigned, for example when executeQuery
			// threw.
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)");
		
		return result;
	}
	/**
	 * Paged locate used with a result-count holder. The query keeps rows whose ROW_NUM is above
	 * offset, among the first count rows. So count is the last row position, not the page size:
	 * offset 20 and count 30 return rows 21 to 30. The total number of matching rows, ignoring
	 * paging, goes into holder, which must therefore be non-null. sort must be column names with
	 * optional ASC/DESC. The filter map only switches on device-type narrowing and LIKE matching
	 * for UUID and NAME_VALUE.
	 */
	public Collection<KMIPObject> locate(
			Attribute[] valueSearchCriteria,
			Collection<Attribute[]> rangeSeachCriteria,
			int maxNumberToReturn,int offset,int count,String sort,Map<String,String> filters,boolean includeCount,CountHolder holder) throws TklmDataStoreException{
		debug.entry("klmstoreapi", CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)");

		// prepare to hold the returned objects.
		Collection<KMIPObject> result = null;
		String sql = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement ps_new=null;
		ResultSet rs_new = null;
		int offset_int=offset;
		int count_int = count;
	
		// Shared by every rewrite pass below. An empty string means no device-type clause has been
		// spliced into the SQL yet.
		String modifiedSql = "";
		int rowCount = 0;
		// Set to 1 once an INTERSECT or UNION pass has added the DESTROYDATE condition. This keeps
		// the single-select branch further down from appending it again.
		int CNTflag=0;
		try {
			// Trims the device type and parses it as a Long, so " 7 " becomes "7". Text that is
			// not a number throws NumberFormatException, which the SQLException catch does not
			// intercept. The map is copied first, so the caller's map keeps its original string.
			if (filters != null && filters.get("DEVICE_TYPE_ID") != null) {
				// the device type id is compared as a number in the generated sql
				filters = new HashMap<String, String>(filters);
				filters.put("DEVICE_TYPE_ID", String.valueOf(Long.parseLong(filters.get("DEVICE_TYPE_ID").trim())));
			}
			// An empty map lets the isEmpty and containsKey checks below run without null guards.
			if (filters == null) {
				filters = new HashMap<String, String>();
			}
			// The filters are passed on so that, when there are no criteria, the builder can pick
			// the key-and-certificate-only default for device-type searches.
			KmipObjectLocateSQLBuilder builder = buildLocateQuery(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, filters);
			String finalSql = builder.getSQL();
			// Removes the builder's own FETCH clause and everything after it; the paging wrapper
			// adds its own FETCH FIRST later. This needs the builder SQL to contain FETCH: with no
			// FETCH, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
			String sql_Paging = finalSql.substring(0, finalSql.indexOf("FETCH"));
			
			if(sql_Paging.contains("INTERSECT"))
			{
				// Puts AND DESTROYDATE IS NULL before every INTERSECT, so each branch ahead of one
				// drops destroyed objects. The branch after the last INTERSECT is left unchanged
				// by this replacement.
				sql_Paging = sql_Paging.replace("INTERSECT", " AND DESTROYDATE IS NULL INTERSECT ");
				CNTflag=1;
				
				
				// The device-type splices below run only when the filter map holds DEVICE_TYPE_ID,
				// which was normalized to a Long string above.
				if(!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID"))
				{
					// Scans forward from the first KMT_CERT for the first INTERSECT keyword after
					// it. It checks each 'I' by comparing the nine characters that start there.
					if(sql_Paging.contains("KMT_CERT"))
					{
						int index = sql_Paging.indexOf("KMT_CERT");
						for (int i=index; i< sql_Paging.length();i++)
						{
							if (sql_Paging.charAt(i) == 'I') 
							{
								String intersect = sql_Paging.substring(i, i+9);
								System.out.println("STR : " + intersect);
								if(intersect.equals("INTERSECT"))
								{
									// The device type is joined into the SQL text instead of
									// bound. After the Long normalization above, it can only be an
									// optional minus sign and digits.
									String str2inject = " INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = "+filters.get("DEVICE_TYPE_ID")+" ";
									// Cutting at i - 1 drops the single space before the keyword;
									// str2inject brings its own leading and trailing spaces.
									// Example: "...IS NULL INTERSECT SELECT..." becomes "...IS
									// NULL INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE
									// DEVICE_TYPE_ID = 7  INTERSECT SELECT...".
									String sql_Paging_firsthalf = sql_Paging.substring(0, i-1);
									String sql_Paging_secondhalf = sql_Paging.substring(i, sql_Paging.length());
									modifiedSql = sql_Paging_firsthalf+str2inject+sql_Paging_secondhalf;
									System.out.println("SQL 1 : " + modifiedSql);
									// Only the first INTERSECT after the certificate table gets
									// the certificate device-type clause.
									break;
								}
							}
						}
					}
					// Takes the rewrite, so the key-table pass below scans the text that already
					// holds the certificate clause.
					if(!modifiedSql.isEmpty())
					{
						sql_Paging=modifiedSql;
					}
					// Same splice for the key table, against KMT_KEYSTR_RN, placed before the
					// first INTERSECT that follows the first KMT_KEY.
					if(sql_Paging.contains("KMT_KEY"))
					{
						int index = sql_Paging.indexOf("KMT_KEY");
						for (int i=index; i< sql_Paging.length();i++)
						{
							if (sql_Paging.charAt(i) == 'I') 
							{
								String intersect = sql_Paging.substring(i, i+9);
								System.out.println("STR : " + intersect);
								if(intersect.equals("INTERSECT"))
								{
									String str2inject = " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = "+filters.get("DEVICE_TYPE_ID")+" ";
									String sql_Paging_firsthalf = sql_Paging.substring(0, i-1);
									String sql_Paging_secondhalf = sql_Paging.substring(i, sql_Paging.length());
									modifiedSql = sql_Paging_firsthalf+str2inject+sql_Paging_secondhalf;
									System.out.println("SQL 2: " + modifiedSql);
									break;
								}
							}
						}
					}
					if(!modifiedSql.isEmpty())
					{
						sql_Paging=modifiedSql;
					}			
				}
			}
			// The UNION pass adds the destroy-date condition the same way. The device-type clauses
			// spliced here use INTERSECT in front of a UNION. Since INTERSECT binds tighter than
			// UNION in SQL, "A INTERSECT D UNION B" means (A INTERSECT D) UNION B, so only the
			// branch before that UNION is narrowed.
			if(sql_Paging.contains("UNION"))
			{
				sql_Paging = sql_Paging.replace(" UNION ", " AND DESTROYDATE IS NULL UNION ");
				CNTflag=1;
				
				
				if(!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID"))
				{
					// Finds the first UNION after the first KMT_CERT and puts the certificate
					// device-type INTERSECT just before it.
					if(sql_Paging.contains("KMT_CERT"))
					{
						int index = sql_Paging.indexOf("KMT_CERT");
						for (int i=index; i< sql_Paging.length();i++)
						{
							if (sql_Paging.charAt(i) == 'U') 
							{
								String union = sql_Paging.substring(i, i+5);
								System.out.println("STR : " + union);
								if(union.equals("UNION"))
								{
									String str2inject = " INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = "+filters.get("DEVICE_TYPE_ID")+" ";
									String sql_Paging_firsthalf = sql_Paging.substring(0, i-1);
									String sql_Paging_secondhalf = sql_Paging.substring(i, sql_Paging.length());
									modifiedSql = sql_Paging_firsthalf+str2inject+sql_Paging_secondhalf;
									System.out.println("SQL 3: " + modifiedSql);
									break;
								}
							}
						}
					}
					if(!modifiedSql.isEmpty())
					{
						sql_Paging=modifiedSql;
					}		
					// Key-table splice for UNION queries. insertedflag records whether a UNION was
					// found after the key table.
					if(sql_Paging.contains("KMT_KEY"))
					{
						int index = sql_Paging.indexOf("KMT_KEY");
						boolean insertedflag=false;
						for (int i=index; i< sql_Paging.length();i++)
						{
							if (sql_Paging.charAt(i) == 'U') 
							{
								String union = sql_Paging.substring(i, i+5);
								System.out.println("STR : " + union);
								if(union.equals("UNION"))
								{
									
									String str2inject = " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = "+filters.get("DEVICE_TYPE_ID")+" ";
									String sql_Paging_firsthalf = sql_Paging.substring(0, i-1);
									String sql_Paging_secondhalf = sql_Paging.substring(i, sql_Paging.length());																		
									modifiedSql = sql_Paging_firsthalf+str2inject+sql_Paging_secondhalf;
									System.out.println("SQL 4: " + modifiedSql);
									insertedflag=true;
									break;									
								}
							}							
						}
						// No UNION follows the first KMT_KEY, for example when the key table is in
						// the last branch. The clause is then spliced right after the first "?)"
						// anywhere in the text, the close of a parenthesized placeholder.
						if(insertedflag==false && sql_Paging.contains("UNION"))
						{
							String str2inject = " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = "+filters.get("DEVICE_TYPE_ID")+" ";
							String sql_Paging_firsthalf = sql_Paging.substring(0, sql_Paging.indexOf("?)")+2);
							String sql_Paging_secondhalf = sql_Paging.substring(sql_Paging.indexOf("?)")+2, sql_Paging.length());																		
							modifiedSql = sql_Paging_firsthalf+str2inject+sql_Paging_secondhalf;
							System.out.println("SQL 4: " + modifiedSql);
						}
					}
					if(!modifiedSql.isEmpty())
					{
						sql_Paging=modifiedSql;
					}	
				}
			}
			// Single-select query with no INTERSECT or UNION: the destroy-date condition goes at
			// the end. The KMT_KMIP_GLOBAL_NAMES query gets neither that condition nor the
			// device-type INTERSECTs. Each device-type INTERSECT is added only if its table name
			// appears in the text.
			if(CNTflag==0 && !sql_Paging.contains("KMT_KMIP_GLOBAL_NAMES"))
			{
				sql_Paging = sql_Paging +  " AND DESTROYDATE IS NULL";
				if(sql_Paging.contains("KMT_KEY") && !filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID"))
				{
					sql_Paging = sql_Paging + " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = "+filters.get("DEVICE_TYPE_ID");	
				}
				if(sql_Paging.contains("KMT_CERT") && !filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID"))
				{
					sql_Paging = sql_Paging + " INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = "+filters.get("DEVICE_TYPE_ID");	
				}
			}
			if(!filters.isEmpty())	
			{
				// Only the presence of the UUID key matters; the pattern itself is the criterion
				// value that is bound later. setParametersForFilter turns '*' into '%', so the
				// criterion "KEY*" matches every UUID starting with KEY.
				if(filters.containsKey("UUID") && sql_Paging.contains("UUID ="))
				{
					sql_Paging = sql_Paging.replace("UUID = ", " UUID LIKE ");						
				}
				// Same switch to LIKE for the name column when the filter map has NAME_VALUE.
				if(filters.containsKey("NAME_VALUE") && sql_Paging.contains("NAME_VALUE ="))
				{
					sql_Paging = sql_Paging.replace("NAME_VALUE = ", " NAME_VALUE LIKE ");						
				}
			}
			if(sort != null)
			{
				String sortSpec = sort.trim();
				// SORT_PATTERN accepts one or more column names, each with an optional ASC or
				// DESC, such as "NAME_VALUE desc, UUID". Anything else, including parentheses,
				// quotes or semicolons, throws IllegalArgumentException, which the SQLException
				// catch does not intercept.
				if (!SORT_PATTERN.matcher(sortSpec).matches()) {
					throw new IllegalArgumentException("Invalid sort specification: " + sort);
				}
				sql_Paging = sql_Paging + " ORDER BY "+sortSpec;	
			}
			// Numbers the first count rows of the rewritten query with ROWNUMBER() OVER() and
			// keeps those above offset. With offset 0 and count 10, rows 1 to 10 come back. With
			// offset greater than or equal to count, nothing does.
			String pagingSql = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("+sql_Paging+"  FETCH FIRST "+String.valueOf(count_int)+" ROWS ONLY) " +
					"AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "+String.valueOf(offset_int);
			debug.trace("klmstoreapi", CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)", "sql: "+sql_Paging + " Paging sql: "+pagingSql);
			
			List<Object> parameterList = builder.getParameterList();
			// Both statements are built only after this check, so a query without placeholders
			// returns null and executes nothing.
			if (parameterList.size() == 0) {
				// no search criteria specified, return null.
				return null;
			}

			
			
			// obtain a connection and set the sql parameters
			Connection conn = ConnectionFactory.getInstance().getConnection();
			// The paging wrapper adds no placeholders, so the paged statement and the count
			// statement take the same bind list in the same order.
			ps = conn.prepareStatement(pagingSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps_new = conn.prepareStatement(sql_Paging,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Filter binding is used here so that '*' in string criteria becomes the SQL '%'
			// wildcard that the LIKE rewrites need.
			setParametersForFilter(ps, parameterList);
			setParametersForFilter(ps_new, parameterList);
			
			// execute the query and process the results
			rs = ps.executeQuery();
			// The count query runs without any FETCH limit and walks every match, so its cost
			// grows with the total result size, not with the page size.
			rs_new = ps_new.executeQuery();
			// initialize the collection to hold the data as long as the query is successful.
			result = new ArrayList<KMIPObject>();
			// Builds one UUID-and-owner object per row of the requested page, with one owner query
			// per row.
			while (rs.next()) {
				
				String uuid = rs.getString("UUID");
				
				
				KMIPObject objectToReturn = new KMIPObject();
				objectToReturn.setUUID(uuid);
				objectToReturn.setOwner(getOwner(uuid));
				
				result.add(objectToReturn);
			}
			// Counts by stepping through the whole unpaged result; the holder gets the full match
			// count, which ignores offset and count.
			while (rs_new.next()) {
				rowCount++;
			}
			holder.setCount(rowCount);
		} catch (SQLException ex) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)", ex);
		}  finally {
			// Each statement and result set is closed on its own, and each close swallows its
			// SQLException so that one failed close does not skip the rest.
			if (rs != null) {
				try {
					rs.getStatement().close();
					rs.close();
				} catch (SQLException ex) {
				}
			}
			if (rs_new != null) {
				try {
					rs_new.getStatement().close();
					rs_new.close();
				} catch (SQLException ex) {
					
				}
			}
			
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
			if (ps_new != null) {
				try {
					ps_new.close();
				} catch (SQLException ex) {
					
				}
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)");
		
		return result;
	}

	/**
	 * Returns the stored attributes of one object. The UUID prefix must agree with the requested
	 * type: KEY for the three key types, CERTIFICATE, K_SEC_DATA or K_TEMPLATE. A mismatch,
	 * another type, or an unknown UUID returns null. A null attributeList returns every attribute;
	 * an empty set returns an empty list.
	 */
	public Collection<Attribute> getAttributes(
			ObjectTypes type, 
			String uuid, 
			Set<Types> attributeList) throws TklmDataStoreException {

		KMIPObject entity = null;
		if ((type == ObjectTypes.SYMMETRIC_KEY ||
				type == ObjectTypes.PRIVATE_KEY ||
				type == ObjectTypes.PUBLIC_KEY) && 
				uuid.startsWith("KEY")) {
			entity = KmipKeyEntity.getInstance().lookupByUuid(uuid);
		} else if (type == ObjectTypes.CERTIFICATE && uuid.startsWith("CERTIFICATE")) {
			entity = KmipCertificateEntity.getInstance().lookupByUuid(uuid);
		} else if (type == ObjectTypes.SECRET_DATA && uuid.startsWith("K_SEC_DATA")) {
			entity = KmipSecretDataEntity.getInstance().lookupByUuid(uuid);
		} else if (type == ObjectTypes.TEMPLATE && uuid.startsWith("K_TEMPLATE")) {
			entity = KmipTemplateEntity.getInstance().lookupByUuid(uuid);
		}
		
		if (entity == null) {
			return null;
		}
		
	
		// An object with no attribute map gives null, not an empty collection, so callers must
		// tell "no map" apart from "no matching attributes".
		Map<?, ? extends Attribute> attributeMap = entity.getAttributeMap();
		if (attributeMap == null) {
			return null;
		}
		
		// The initial capacity is only a sizing hint taken from the filter; it does not limit the
		// result.
		Collection<Attribute> retval = new ArrayList<Attribute>(attributeList != null ? attributeList.size() : 0);
		
		for (Attribute attribute : attributeMap.values()) {
			// Keeps an attribute when its type is in the requested set; a null set accepts every
			// attribute.
			if ((attributeList == null) || (attributeList.contains(attribute.getType()))) {
				retval.add(attribute);
			}
		}
		
		return retval;

	}

	/**
	 * Get an object from it's associated UUID
	 * 
	 * @param uuid the UUID of the object to be returned
	 * @return the associated object or null if not found.
	 * @throws TklmDataStoreException
	 */
	public KMIPObject getObject(String uuid) throws
	TklmDataStoreException{
		KMIPObject kmipobject = null;

		// Chooses the entity table only from the UUID prefix and, unlike getAttributes, checks no
		// object type. A UUID matching none of the four prefixes returns null; a null uuid throws
		// NullPointerException at startsWith.
		if(uuid.startsWith("KEY")){
			kmipobject = KmipKeyEntity.getInstance().lookupByUuid(uuid);
		}else if(uuid.startsWith("CERTIFICATE")){
			kmipobject = KmipCertificateEntity.getInstance().lookupByUuid(uuid);
		}else if(uuid.startsWith("K_SEC_DATA")){
			kmipobject = KmipSecretDataEntity.getInstance().lookupByUuid(uuid);
		}else if(uuid.startsWith("K_TEMPLATE")){
			kmipobject = KmipTemplateEntity.getInstance().lookupByUuid(uuid);
		}
		
		return kmipobject;
	}


	/**
	 * A helper method, used to get the owner of a specified object.
	 * @param uuid Object for which the owner is to be determined.
	 * @return The owner of the object, or null if unable to determine.
	 */
	private String getOwner(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "getOwner(String uuid)", new Object[] {uuid});
		String ownerInformation = null;

		String sql = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// build the sql string.
			sql = KmipObjectLocateSQLBuilder.getOwnerSQL(KmipEntityUtils.getObjectType(uuid));
			debug.trace("klmstoreapi", CLASS_NAME, "getOwner(String uuid)", sql);
			
			// obtain a connection and prepare the sql statement
			ps = ConnectionFactory.getInstance().getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setString(1, uuid);
			
			rs = ps.executeQuery();
			// Only the first row is read. No row leaves the owner null, which is what both locate
			// methods store.
			if (rs.next()) {
				ownerInformation = rs.getString("OWNER");
			}
		} catch (SQLException ex) {
			// On an SQL error that the handler does not rethrow, the method returns null as if no
			// owner were found.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "getOwner(String uuid)", ex);
		} finally {
			if (rs != null) {
				try {
					rs.getStatement().close();
					rs.close();
				} catch (SQLException ex) {
				}
			}
			
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, "getOwner(String uuid)");
		return ownerInformation;
		
	}
	
	/*
	 * At this point, the query needs to be built up.
	 * 1.  Handle the criteria based upon exact match,  then process criteria set for range match,
	 *     building up the criteria.
	 * 2.  Verify that if the attribute set is allowed for processing.  If not, then an
	 *     exception is thrown.
	 */
	private static KmipObjectLocateSQLBuilder buildLocateQuery(
			Attribute[] valueSearchCriteria,
			Collection<Attribute[]> rangeSeachCriteria,
			int maxNumberToReturn, Map<String, String> filmap) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "buildLocateQuery(Attribute[], Collection<Attribute[]>, int)(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)",
				new Object[]{Attribute.toString(valueSearchCriteria), Attribute.rangeToString(rangeSeachCriteria), maxNumberToReturn});

		
		KmipObjectLocateSQLBuilder builder = new KmipObjectLocateSQLBuilder();
		
		
		// A device-type filter with no criteria searches certificates and the three key types
		// only. These match the KMT_CERTSTR_RN and KMT_KEYSTR_RN tables that locate intersects
		// with. On this path the limit is appended even when maxNumberToReturn is zero or
		// negative.
		if(filmap != null && !filmap.isEmpty() && filmap.containsKey("DEVICE_TYPE_ID") && (valueSearchCriteria == null || valueSearchCriteria.length == 0) && (rangeSeachCriteria == null || rangeSeachCriteria.size() == 0))
		{
				builder.addObjectTypeToSearch(ObjectTypes.CERTIFICATE);
				builder.addObjectTypeToSearch(ObjectTypes.SYMMETRIC_KEY);
				builder.addObjectTypeToSearch(ObjectTypes.PRIVATE_KEY);
				builder.addObjectTypeToSearch(ObjectTypes.PUBLIC_KEY);
				builder.appendMaxNumberLimit(maxNumberToReturn);
				return builder;
		}
		// No criteria and no device filter: all seven object types are searched, with the limit
		// appended unconditionally as above.
		if((valueSearchCriteria == null || valueSearchCriteria.length == 0) && (rangeSeachCriteria == null || rangeSeachCriteria.size() == 0))
		{
				builder.addObjectTypeToSearch(ObjectTypes.CERTIFICATE);
				builder.addObjectTypeToSearch(ObjectTypes.SYMMETRIC_KEY);
				builder.addObjectTypeToSearch(ObjectTypes.PRIVATE_KEY);
				builder.addObjectTypeToSearch(ObjectTypes.PUBLIC_KEY);
				builder.addObjectTypeToSearch(ObjectTypes.SECRET_DATA);
				builder.addObjectTypeToSearch(ObjectTypes.TEMPLATE);
				builder.addObjectTypeToSearch(ObjectTypes.OPAQUE_OBJECT);
				builder.appendMaxNumberLimit(maxNumberToReturn);
				return builder;
		}
		else
		{

			// section 1 handle all attributes.
			Map<Types, Collection<Attribute>> criteriaSet = sortValueAttributes(valueSearchCriteria);
			// Criteria are grouped by attribute type. A search with only ranges gives an empty
			// map, skips every exact-match block and goes straight to the range section.
			if (criteriaSet.size() > 0) {
				// section 2 process object type.
				Collection<Attribute> collection = null;

				// process the object class criteria.
				collection = criteriaSet.get(Types.OBJECT_TYPE);
				// Each OBJECT_TYPE criterion adds one type to search, so several types widen the
				// search.
				if (collection != null) {
					for (Attribute attribute : collection) {
						ObjectType objectType = (ObjectType) attribute; 
						builder.addObjectTypeToSearch(objectType.getValue().getType());
					}
				}


				// process the uuid criteria
				collection = criteriaSet.get(Types.UNIQUE_IDENTIFIER);
				// UUID criteria are matched exactly. If the builder then holds any SQL, the method
				// returns at once: later value criteria, every range criterion and the trailing
				// max-number limit are all skipped.
				if (collection != null) {
					String[] uuids = new String[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						UniqueIdentifier uuid = (UniqueIdentifier) attribute;
						uuids[pos++] = uuid.getValue().getValue();
					}

					builder.appendUniqueIndentifierSQL(uuids, MatchType.EXACT);
					if (!builder.isEmpty()) {
						// once the unique identifier criteria is added, no further criteria are processed.
						return builder; // this is an exit!
					}
				}

				// process the name criteria
				collection = criteriaSet.get(Types.NAME);
				// Only one NAME attribute is read, the first one from the HashSet. Its values give
				// parallel name and type lists, and a type with ordinal 0 is left out of the type
				// list.
				if (collection != null) {
					Attribute attribute = (Attribute) collection.iterator().next();
					Iterator<IndexedAttributeValue> iterator = attribute.getIterator();
					List<String> names = new ArrayList<String>();
					List<Integer> nameTypes = new ArrayList<Integer>();

					boolean okToProcess = false;

					//names
					String name = null;

					//names complex  and int
					NameType nameType = null;
					Integer nameTypeAsInt = null;

					// okToProcess is rewritten on every value. A non-blank name sets it, and a
					// null type or a type with ordinal 0 clears it. So [("a", type 1), ("", type
					// 2)] ends true, but [("a", type 1), ("b", null)] ends false.
					while (iterator.hasNext()) {
						Name.NameValue attributeValue = (Name.NameValue) iterator.next().getAVI();

						name = attributeValue.getName();
						names.add(name);

						// set to get type indexing.
						if (name != null && name.trim().length() > 0) {
							okToProcess = true;
						}

						nameType = attributeValue.getType();
						nameTypeAsInt = null;
						if (nameType != null) {
							nameTypeAsInt = nameType.ordinal();

							if (nameTypeAsInt.intValue() >= 1) {
								nameTypes.add(nameTypeAsInt);
							} else {
								okToProcess = false;
							}
						} else {
							okToProcess = false;
						}
					}

					String[] namesAsStringArray = new String[names.size()];
					Integer[] nameTypesAsIntegerArray = new Integer[nameTypes.size()];

					names.toArray(namesAsStringArray);
					nameTypes.toArray(nameTypesAsIntegerArray);

					builder.appendObjectNameSQL(namesAsStringArray, nameTypesAsIntegerArray, MatchType.EXACT);
					// A usable name search ends the build here. Otherwise the name SQL stays in
					// the query and the other criteria are still appended after it.
					if (okToProcess) {
						return builder; // this is an exit!
					}
				}

				// process the activation date criteria.
				collection = criteriaSet.get(Types.ACTIVATION_DATE);
				// Every activation date in the set becomes an exact-match timestamp, keeping the
				// millisecond value from Date.getTime.
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendActivationDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.APPLICATION_SPECIFIC_INFORMATION);
				// Reads the first application-specific-information attribute only. Its values fill
				// namespace and identifier lists that stay aligned by index.
				if (collection != null) {
					Attribute attribute = (Attribute) collection.iterator().next();
					Iterator<IndexedAttributeValue> iterator = attribute.getIterator();
					List<String> namespaces = new ArrayList<String>();
					List<String> data = new ArrayList<String>();

					//names complex  and int
					ApplicationSpecificInformationValue appsInforValue = null;
					String namespace = null;

					while (iterator.hasNext()) {
						appsInforValue = (ApplicationSpecificInformationValue) iterator.next().getAVI();

						namespace = appsInforValue.getNamespace();
						data.add(appsInforValue.getIdentifier());
						namespaces.add(namespace);
					}

					String[] namespacesAsStringArray = new String[namespaces.size()];
					String[] datasAsStringArray = new String[data.size()];

					namespaces.toArray(namespacesAsStringArray);
					data.toArray(datasAsStringArray);

					builder.appendAppSpecificInfoSQL(namespacesAsStringArray, datasAsStringArray, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.ARCHIVE_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendArchiveDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.CERTIFICATE_ISSUER);
				// Only the first issuer attribute is used. Issuer and serial number are matched as
				// a pair, and alternative names are appended only when that list is not empty.
				if (collection != null) {
					Attribute attribute = collection.iterator().next();
					Issuer certIssuer = (Issuer) attribute;
					String issuer = certIssuer.getValue().getIssuer();
					String serialNumber = certIssuer.getValue().getSerialNumber();
					String[] issuers = new String[] {issuer};
					String[] serialnumbers = new String[] {serialNumber};

					builder.appendCertificateIssuerSQL(issuers, serialnumbers, MatchType.EXACT);
					List<String> value = ((Issuer) attribute).getValue().getIssuerANs();
					String[] issuerANValues = new String[value.size()];
					if(value != null && value.size() > 0){
						value.toArray(issuerANValues);
						builder.appendCertIssuerAltNameSQL(issuerANValues, MatchType.EXACT);
					}
				}

				collection = criteriaSet.get(Types.CERTIFICATE_SUBJECT);
				// Only the first subject attribute is used. The subject DN is always matched, and
				// alternative names are matched only when present.
				if (collection != null) {
					Attribute attribute = collection.iterator().next();
					String value = ((Subject) attribute).getValue().getSubjectDN();
					String[] values = new String[] {value};

					builder.appendCertificateSubjectSQL(values, MatchType.EXACT);
					List<String> subvalue = ((Subject) attribute).getValue().getSubjectANs();
					String[] subjectANValues = new String[subvalue.size()];
					if(subvalue != null && subvalue.size() > 0){
						subvalue.toArray(subjectANValues);
						builder.appendCertSubjectAltNameSQL(subjectANValues, MatchType.EXACT);
					}
				}

				collection = criteriaSet.get(Types.CERTIFICATE_TYPE);
				// Every certificate-type criterion is matched exactly on its integer value.
				if (collection != null) {
					Integer[] certificateTypeValues = new Integer[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						Type type = (Type) attribute;
						certificateTypeValues[pos++] = type.getValue().getValue();
					}

					builder.appendCertificateTypeSQL(certificateTypeValues, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.COMPROMISE_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendCompromiseDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.COMPROMISE_OCCURRENCE_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendCompromiseOccurrenceDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.CONTACT_INFORMATION);
				if (collection != null) {
					String[] infos = new String[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						ContactInformation contactInformation = (ContactInformation) attribute;
						infos[pos++] = contactInformation.getValue().getInfo();
					}

					builder.appendContactInfoSQL(infos, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.CRYPTOGRAPHIC_ALGORITHM);
				// Algorithms are matched on their string value form, unlike the integer-valued
				// criteria around them.
				if (collection != null) {
					String[] algorithmValues = new String[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						Algorithm type = (Algorithm) attribute;
						algorithmValues[pos++] = type.getValue().getValue();
					}

					builder.appendCryptoAlgorithmSQL(algorithmValues, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.CRYPTOGRAPHIC_LENGTH);
				if (collection != null) {
					Integer[] cryptoLengths = new Integer[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						Length type = (Length) attribute;
						cryptoLengths[pos++] = type.getValue().getValue();
					}

					builder.appendCryptoLengthSQL(cryptoLengths, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.DIGITAL_SIGNATURE_ALGORITHM);
				if (collection != null) {
					String[] digitalSigAlg = new String[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						DigitalSignatureAlgorithm type = (DigitalSignatureAlgorithm) attribute;
						digitalSigAlg[pos++] = type.getValue().getValue();
					}

					builder.appendDigitalSignatureAlgorithmSQL(digitalSigAlg, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.CERTIFICATE_LENGTH);
				if (collection != null) {
					Integer[] certLengths = new Integer[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						CertificateLength type = (CertificateLength) attribute;
						certLengths[pos++] = type.getValue().getValue();
					}

					builder.appendCertificateLengthSQL(certLengths, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.X509_CERTIFICATE_IDENTIFIER);
				// The X.509 certificate identifier is read through the Issuer value type; only its
				// first attribute's issuer and serial number are matched.
				if (collection != null) {
					Attribute attribute = collection.iterator().next();
					Issuer certIssuer = (Issuer) attribute;
					String issuer = certIssuer.getValue().getIssuer();
					String serialNumber = certIssuer.getValue().getSerialNumber();
					String[] issuers = new String[] {issuer};
					String[] serialnumbers = new String[] {serialNumber};

					builder.appendX509CertificateIdentifierSQL(issuers, serialnumbers, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.CRYPTOGRAPHIC_PARAMETERS);
				// Reads the first parameters attribute only. Each part with a value of -1 is added
				// as a null entry, which keeps its place. A part that is missing altogether adds
				// nothing, so the four lists can differ in length. For example, {hash 4, mode -1}
				// and {hash 5} give hashes [4, 5] and modes [null].
				if (collection != null) {
					Attribute attribute = (Attribute) collection.iterator().next();
					Iterator<IndexedAttributeValue> iterator = attribute.getIterator();
					List<Integer> hashes = new ArrayList<Integer>();
					List<Integer> modes = new ArrayList<Integer>();
					List<Integer> paddings = new ArrayList<Integer>();
					List<Integer> roles = new ArrayList<Integer>();

					// complex  and int
					ParametersValue parameterValue = null;
					Hash hash = null;
					Mode mode = null;
					Padding padding = null;
					Role role = null;

					int intValue = -1;

					while (iterator.hasNext()) {
						parameterValue = (ParametersValue) iterator.next().getAVI();

						// ints and Integers, values set inside null block.
						Integer hashInteger = null;
						Integer modeInteger = null;
						Integer paddingInteger = null;
						Integer roleInteger = null;

						// The rest of these are straightforward.
						hash = parameterValue.getHash();
						if (hash != null) {
							intValue = hash.getValue();
							if (intValue == -1) {
								hashes.add(hashInteger);
							} else {
								hashInteger = Integer.valueOf(intValue);
								hashes.add(hashInteger);
							}
						}

						mode = parameterValue.getMode();
						if (mode != null) {
							intValue = mode.getValue();
							if (intValue == -1) {
								modes.add(modeInteger);
							} else {
								modeInteger = Integer.valueOf(intValue);
								modes.add(modeInteger);
							}
						}

						padding = parameterValue.getPadding();
						if (padding != null) {
							intValue = padding.getValue();
							if (intValue == -1) {
								paddings.add(paddingInteger);
							} else {
								paddingInteger = Integer.valueOf(intValue);
								paddings.add(paddingInteger);
							}
						}

						role = parameterValue.getRole();
						if (role != null) {
							intValue = role.getValue();
							if (intValue == -1) {
								roles.add(roleInteger);
							} else {
								roleInteger = Integer.valueOf(intValue);
								roles.add(roleInteger);
							}
						}
					}

					Integer[] hashesAsIntegers = new Integer[hashes.size()];
					Integer[] modesAsIntegers = new Integer[modes.size()];
					Integer[] paddingsAsIntegers = new Integer[paddings.size()];
					Integer[] rolesAsIntegers = new Integer[roles.size()];
					hashes.toArray(hashesAsIntegers);
					modes.toArray(modesAsIntegers);
					paddings.toArray(paddingsAsIntegers);
					roles.toArray(rolesAsIntegers);

					builder.appendCryptoParamSQL(hashesAsIntegers, modesAsIntegers, paddingsAsIntegers, rolesAsIntegers, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.CRYPTOGRAPHIC_USAGE_MASK);
				if (collection != null) {
					Integer[] usageMask = new Integer[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						UsageMask type = (UsageMask) attribute;
						usageMask[pos++] = type.getValue().getIntValue();
					}

					// The usage mask is the one value criterion passed with WILDCARD instead of
					// EXACT; how it is matched is up to the builder.
					builder.appendUsageMaskSQL(usageMask, MatchType.WILDCARD);
				}

				collection = criteriaSet.get(Types.CUSTOMCLIENT);
				// Unlike most single-attribute blocks, every client custom attribute in the set is
				// processed. Each one adds its own clause, keyed by its attribute name, with
				// values as strings and value types kept in parallel.
				if (collection != null) {
					for (Attribute attr : collection) {
						Iterator<IndexedAttributeValue> iterator = attr.getIterator();		
						String attrName = attr.getAttributeName();
						List<Object> customValue = new ArrayList<Object>();
						List<Integer> customType = new ArrayList<Integer>();

						//values complex  and int
						CustomValue val = null;
						Object value = null;
						Integer valType = null;

						while (iterator.hasNext()) {
							val = (CustomValue) iterator.next().getAVI();
							value = val.getValueAsString();
							valType = val.getValueType();
							customValue.add(value);
							customType.add(valType);
						}

						Object[] attrValuesAsArray = new Object[customValue.size()];
						Integer[] attrValuesTypesAsIntegerArray = new Integer[customType.size()];
						customValue.toArray(attrValuesAsArray);
						customType.toArray(attrValuesTypesAsIntegerArray);

						builder.appendCustomAttributeSQL(attrName,attrValuesAsArray, attrValuesTypesAsIntegerArray, MatchType.EXACT);
					}
				}

				
				// Server custom attributes go through the same per-attribute loop and the same
				// builder call as client ones.
				collection = criteriaSet.get(Types.CUSTOMSERVER);
				if (collection != null) {
					for (Attribute attr : collection) {
						Iterator<IndexedAttributeValue> iterator = attr.getIterator();		
						String attrName = attr.getAttributeName();
						List<Object> customValue = new ArrayList<Object>();
						List<Integer> customType = new ArrayList<Integer>();

						//values complex  and int
						CustomValue val = null;
						Object value = null;
						Integer valType = null;

						while (iterator.hasNext()) {
							val = (CustomValue) iterator.next().getAVI();
							value = val.getValueAsString();
							valType = val.getValueType();
							customValue.add(value);
							customType.add(valType);
						}

						Object[] attrValuesAsArray = new Object[customValue.size()];
						Integer[] attrValuesTypesAsIntegerArray = new Integer[customType.size()];
						customValue.toArray(attrValuesAsArray);
						customType.toArray(attrValuesTypesAsIntegerArray);

						builder.appendCustomAttributeSQL(attrName,attrValuesAsArray, attrValuesTypesAsIntegerArray, MatchType.EXACT);
					}
				}
				
				collection = criteriaSet.get(Types.DEACTIVATION_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendDeactivationDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.DESTROY_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendDestroyDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.DIGEST);
				// Reads the first digest attribute only. Null digest bytes are left out, and so
				// are types equal to the UNUSED ordinal, so the two arrays can differ in length.
				// The byte arrays are later bound as hex strings.
				if (collection != null) {
					Attribute attribute = (Attribute) collection.iterator().next();
					Iterator<IndexedAttributeValue> iterator = attribute.getIterator();
					List<byte[]> values = new ArrayList<byte[]>();
					List<Integer> types = new ArrayList<Integer>();

					//values complex  and int
					DigestValue digestValue = null;
					byte[] value = null;
					Integer digestType = null;

					while (iterator.hasNext()) {
						digestValue = (DigestValue) iterator.next().getAVI();

						value = digestValue.getDigest();
						if (value != null) {
							values.add(value);
						}

						digestType = digestValue.getValue();
						if (digestType.intValue() != HashAlgorithmType.UNUSED.ordinal()) {
							types.add(digestType);
						}
					}

					byte[][] valuesAsArray = new byte[values.size()][];
					Integer[] typesAsIntegers = new Integer[types.size()];
					values.toArray(valuesAsArray);
					types.toArray(typesAsIntegers);

					builder.appendDigestSQL(typesAsIntegers, valuesAsArray, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.INITIAL_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendInitialDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.ORIGINAL_CREATION_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendOriginalCreationDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.LAST_CHANGED_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendLastChangedDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.LEASE_TIME);
				// Lease times are matched exactly on their integer values.
				if (collection != null) {
					Integer[] leases = new Integer[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						LeaseTime type = (LeaseTime) attribute;
						leases[pos++] = type.getValue().getValue();
					}

					builder.appendLeaseTimeSQL(leases, MatchType.EXACT);
				}


				collection = criteriaSet.get(Types.LINK);
				// Reads the first link attribute only. A link type equal to the UNUSED
				// pseudo-ordinal becomes null, not skipped, so the type array stays index-aligned
				// with the linked identifiers.
				if (collection != null) {
					Attribute attribute = (Attribute) collection.iterator().next();
					Iterator<IndexedAttributeValue> iterator = attribute.getIterator();
					List<String> linkedIdentifiers = new ArrayList<String>();
					List<Integer> types = new ArrayList<Integer>();

					//value complex  and int
					LinkValue linkValue = null;
					String linkedIdentifier = null;
					Integer type = null;

					while (iterator.hasNext()) {
						linkValue = (LinkValue) iterator.next().getAVI();

						linkedIdentifier = linkValue.getUuidString();
						type = linkValue.getLinkValue();
						linkedIdentifiers.add(linkedIdentifier);
						
						if (type.intValue() == LinkType.UNUSED.getPseudoOrdinal()) {
							types.add(null);
						} else {
							types.add(type);
						}
					}
						
					String[] linkedIdentifiersAsStrings = new String[linkedIdentifiers.size()];
					linkedIdentifiers.toArray(linkedIdentifiersAsStrings);
					Integer[] linkedTypesAsIntegers = new Integer[types.size()];
					types.toArray(linkedTypesAsIntegers);

					builder.appendObjectLinkSQL(linkedIdentifiersAsStrings, linkedTypesAsIntegers, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.OBJECT_GROUP);
				// Reads the first object-group attribute only and matches each group value
				// exactly.
				if (collection != null) {
					Attribute attribute = (Attribute) collection.iterator().next();
					Iterator<IndexedAttributeValue> iterator = attribute.getIterator();
					List<String> groups = new ArrayList<String>();

					//value complex
					ObjectGroupValue groupValue = null;
					String groupId = null;

					while (iterator.hasNext()) {
						groupValue = (ObjectGroupValue) iterator.next().getAVI();
						groupId = groupValue.getValue();

						groups.add(groupId);
					}

					String[] groupsAsStrings = new String[groups.size()];
					groups.toArray(groupsAsStrings);

					builder.appendObjectGroupNameSQL(groupsAsStrings, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.OPERATION_POLICY_NAME);
				if (collection != null) {
					String[] policyNames = new String[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						OperationPolicyName type = (OperationPolicyName) attribute;
						policyNames[pos++] = type.getValue().getValue();
					}

					builder.appendOperationalPolicySQL(policyNames, MatchType.EXACT);
				}


				collection = criteriaSet.get(Types.PROCESS_START_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendProcessStartDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.PROTECT_STOP_DATE);
				if (collection != null) {
					Timestamp[] dateRange = new Timestamp[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						AttributeDate attributeDate = (AttributeDate) attribute;
						Date parameterDate = attributeDate.getValue().getDate();
						dateRange[pos++] = new Timestamp(parameterDate.getTime());
					}

					builder.appendProtectStopDateSQL(dateRange, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.REVOCATION_REASON);
				// Only the first revocation reason is used. An UNUSED reason code becomes a single
				// null entry, and the revocation message is always appended, even when it is null.
				if (collection != null) {
					Attribute attribute = collection.iterator().next();
					RevocationReason reason = (RevocationReason) attribute;
					String message = reason.getValue().getRevocationMessage();
					int rawReasonCode = reason.getValue().getReasonCode();

					if (rawReasonCode == ReasonCodeType.UNUSED.ordinal()) {
						builder.appendRevokeReasonSQL(new Integer[] {null}, MatchType.EXACT);
					} else {
						builder.appendRevokeReasonSQL(new Integer[] {rawReasonCode}, MatchType.EXACT);
					}

					builder.appendRevokeMessageSQL(new String[] {message}, MatchType.EXACT);
				}

				collection = criteriaSet.get(Types.STATE);
				// States are matched on their integer form from getIntValue.
				if (collection != null) {
					Integer[] states = new Integer[collection.size()];
					int pos = 0;
					for (Attribute attribute : collection) {
						State type = (State) attribute;
						states[pos++] = type.getValue().getIntValue();
					}

					builder.appendStateSQL(states, MatchType.EXACT);
				}

				// process the usage limits criteria
				collection = criteriaSet.get(Types.USAGE_LIMITS);
				// Only the first usage-limits attribute is used. Current and total go through
				// toString into BigInteger, a missing part stays null, and the type is its enum
				// ordinal. Total, current and type are each appended as a separate exact
				// criterion.
				if (collection != null) {
					UsageLimits limits = (UsageLimits) collection.iterator().next();
					UsageLimitsValue limitsValue = limits.getValue();
					BigInteger current = null;
					if (limitsValue.getCurrent() != null) {
						current = new BigInteger(limitsValue.getCurrent().toString());
					}
					BigInteger total = null;
					if (limitsValue.getTotal() != null) {
						total = new BigInteger(limitsValue.getTotal().toString());
					}
					Integer type = null;
					if (limitsValue.getType() != null) {
						type = limitsValue.getType().ordinal();
					}

					builder.appendUsageLimitTotalSQL(
							new BigInteger[] {total}, MatchType.EXACT);
					builder.appendUsageLimitValueSQL(
							new BigInteger[] {current}, MatchType.EXACT);
					builder.appendUsageLimitTypeSQL(
							new Integer[] {type}, MatchType.EXACT);
				}
			}

			//section 3
			if (rangeSeachCriteria != null) {
				// Each range entry is a lower and upper pair; either side may be null for an open
				// end. Entries shorter than two elements throw CTGKM0922E.
				Types lowerType = null;
				Types upperType = null;
				Types attributeType = null;

				// process the range search criteria
				for (Attribute[] criteria : rangeSeachCriteria) {

					/* 
					 * The following code block determines what the attribute type (Attribute.Types)
					 * is for processing.
					 */
					if (criteria.length < 2) {
						// invalid criteria.
						throw createInvalidRangeSpecificationException(criteria);
					}

					Attribute lower = null;
					Attribute upper = null;
					if (criteria[0] != null && (criteria[0] instanceof Attribute)) {
						lower = (Attribute) criteria[0];
					}
					if (criteria[1] != null && (criteria[1] instanceof Attribute)) {
						upper = (Attribute) criteria[1];
					}

					// Reset for every pair so that types from the previous pair do not carry over.
					lowerType = null;
					upperType = null;
					attributeType = null;

					if (lower != null) {
						lowerType = lower.getType();
						attributeType = lowerType;
					}

					// The upper bound's type wins when both are present; the equality check below
					// rejects pairs whose two types differ.
					if (upper != null) {
						upperType = upper.getType();
						attributeType = upperType;
					}

					// check to see if an equals search is also being performed on this type.
					if (criteriaSet.keySet().contains(attributeType)) {
						// An exact-match criterion on the same type wins, and this range is
						// dropped without error. The check runs before validation, so such a pair
						// is never validated.
						continue;
					}

					if ((lowerType == null) && (upperType == null)) {
						// invalid criteria - missing both values
						throw createInvalidRangeSpecificationException(criteria);
					}
					// Both bounds present with different types, for example an activation date and
					// a destroy date, throws CTGKM0922E.
					if ((lowerType != null) && (upperType != null)) {
						if (!lowerType.equals(upperType)) {
							// lower and upper value types do not match.
							throw createInvalidRangeSpecificationException(criteria);
						}
					}

					/* 
					 * The following code block processes the range elements based upon their respective
					 * criteria types. 
					 */
					if (attributeType == Types.ACTIVATION_DATE) {
						// Date ranges pass a two-element array from createDateRangeArray, with
						// null for an open end.
						builder.appendActivationDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.ARCHIVE_DATE) {
						builder.appendArchiveDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.COMPROMISE_DATE) {
						builder.appendCompromiseDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.COMPROMISE_OCCURRENCE_DATE) {
						builder.appendCompromiseOccurrenceDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.DEACTIVATION_DATE) {
						builder.appendDeactivationDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.DESTROY_DATE) {
						builder.appendDestroyDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.INITIAL_DATE) {
						builder.appendInitialDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.ORIGINAL_CREATION_DATE) {
						builder.appendOriginalCreationDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.LAST_CHANGED_DATE) {
						builder.appendLastChangedDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.PROCESS_START_DATE) {
						builder.appendProcessStartDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);
					} else if (attributeType == Types.PROTECT_STOP_DATE) {
						builder.appendProtectStopDateSQL(createDateRangeArray(lower, upper), MatchType.RANGE);	
					} else if (attributeType == Types.USAGE_LIMITS) {
						// Both the total and current bounds come from each present side. A present
						// bound whose current or total is null fails at toString with
						// NullPointerException.
						UsageLimits limits = null;
						UsageLimitsValue limitsValue = null;
						BigInteger lowerCurrent = null;
						BigInteger upperCurrent = null;
						BigInteger lowerTotal = null;
						BigInteger upperTotal = null;

						if (lower != null) {
							limits = (UsageLimits) lower;
							limitsValue = limits.getValue();
							lowerCurrent = new BigInteger(limitsValue.getCurrent().toString());
							lowerTotal = new BigInteger(limitsValue.getTotal().toString());
						}
						if (upper != null) {
							limits = (UsageLimits) upper;
							limitsValue = limits.getValue();
							upperCurrent = new BigInteger(limitsValue.getCurrent().toString());
							upperTotal = new BigInteger(limitsValue.getTotal().toString());
						}

						builder.appendUsageLimitTotalSQL(new BigInteger[] {lowerTotal, upperTotal}, MatchType.RANGE);
						builder.appendUsageLimitValueSQL(new BigInteger[] {lowerCurrent, upperCurrent}, MatchType.RANGE);
					} else if (attributeType == Types.CRYPTOGRAPHIC_LENGTH) {
						// Integer bounds; a missing side becomes null, which marks an open end.
						Integer lowerLength = lower != null ? ((Length) lower).getValue().getValue() : null;
						Integer upperLength = upper != null ? ((Length) upper).getValue().getValue() : null;

						builder.appendCryptoLengthSQL(new Integer[] {lowerLength, upperLength}, MatchType.RANGE);
					} else if (attributeType == Types.LEASE_TIME) {
						// The lease value is read only when that side is present, so an open end
						// stays null.
						LeaseTimeValue lowerLeaseTimeValue = lower != null ? ((LeaseTime) lower).getValue() : null;
						LeaseTimeValue upperLeaseTimeValue = upper != null ? ((LeaseTime) upper).getValue() : null;
						Integer lowerLeaseTime = null;
						if (lowerLeaseTimeValue != null) {
							lowerLeaseTime = lowerLeaseTimeValue.getValue();
						}

						Integer upperLeaseTime = null;
						if (upperLeaseTimeValue != null) {
							upperLeaseTime = upperLeaseTimeValue.getValue();
						}

						builder.appendLeaseTimeSQL(new Integer[] {lowerLeaseTime, upperLeaseTime}, MatchType.RANGE);
					} else {
						// an attribute type is specified that is not supported.
						throw createInvalidRangeSpecificationException(criteria);
					}
				}
			}

			// A limit of zero or less appends no limit on this path. Even a positive limit is
			// never reached when the UUID or name early exits return first.
			if (maxNumberToReturn > 0) {
				builder.appendMaxNumberLimit(maxNumberToReturn);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, "buildLocateQuery(Attribute[], Collection<Attribute[]>, int)(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)");
		return builder;
	}

	/*
	 * This is a helper method, this sorts the value search criteria based upon the type associated
	 * with the attributes.
	 */
	private static Map<Types, Collection<Attribute>> sortValueAttributes(Attribute[] attributes) {
		// Groups criteria by attribute type into HashSets. Equal attributes collapse into one, and
		// the order of iteration is not defined, so a "first attribute" read above is not
		// necessarily the first in the input. A null array gives an empty map; a null element
		// throws NullPointerException.
		Map<Types, Collection<Attribute>> sortedTypes = new HashMap<Types, Collection<Attribute>>();

		if (attributes == null) {
			return sortedTypes;
		}

		Types type = null;
		Collection<Attribute> collection = null;
		for (Attribute attribute : attributes) {
			type = attribute.getType();
			collection = sortedTypes.get(type);

			if (collection == null) {
				// A set is created on the first attribute of each type and then reused for later
				// ones.
				collection = new HashSet<Attribute>();
				sortedTypes.put(type, collection);
			}

			collection.add(attribute);
		}

		return sortedTypes;
	}

	/*
	 * This is a helper method, this is called to create a properly typed array
	 * holding the lower and upper timestamps of a date range.
	 */
	private static Timestamp[] createDateRangeArray(Attribute lower, Attribute upper) {
		// Always returns a two-element array of lower then upper. Lower 2020-01-01 with no upper
		// gives {that timestamp, null}.
		AttributeDate value = null;
		Timestamp lowerTimestamp = null;
		Timestamp upperTimestamp = null;

		if (lower != null) {
			value = (AttributeDate) lower;
			Date parameterDate = value.getValue().getDate();
			lowerTimestamp = new Timestamp(parameterDate.getTime());
		}

		if (upper != null) {
			value = (AttributeDate) upper;
			Date parameterDate = value.getValue().getDate();
			upperTimestamp = new Timestamp(parameterDate.getTime());
		}

		return new Timestamp[] {lowerTimestamp, upperTimestamp};
	}

	/*
	 * Sets the parameters for prepared statements.
	 * If additional types are needed for sql statements, then they need to be added to this
	 * method directly. 
	 */
	private static void setParameters(PreparedStatement sqlPreparedStatement, List<Object> parameterList) 
	throws SQLException, TklmDataStoreException {
		// Binds by position from 1 in list order. Entries must be non-null, since toString runs
		// before the type dispatch. Only Timestamp, String, Integer, BigInteger and byte[] are
		// accepted; any other type throws CTGKM0923E.
		debug.entry("klmstoreapi", CLASS_NAME, "setParameters(PreparedStatement, parameterList)");
		int offset = 1;
		StringBuffer parameterOutput = new StringBuffer();
		String outputValue = null;
		Object o = null;

		for (Iterator<Object> iterator = parameterList.iterator(); iterator.hasNext(); ) {
			o = iterator.next();

			outputValue  = o.toString();
			
			if (o instanceof Timestamp) {
				sqlPreparedStatement.setTimestamp(offset, (Timestamp) o);
			} else if (o instanceof String) {
				sqlPreparedStatement.setString(offset, (String) o);
			} else if (o instanceof Integer) {
				sqlPreparedStatement.setInt(offset, (Integer) o);
			} else if (o instanceof BigInteger) {
				// BigInteger has no direct JDBC setter, so it is bound as a BigDecimal with scale
				// 0.
				sqlPreparedStatement.setBigDecimal(offset, new BigDecimal((BigInteger) o));
			} else if (o instanceof byte[]) {
				// Digest bytes are stored and compared as hex text, so they are bound as a string
				// and logged in that same form.
				outputValue = Digest.toHexString((byte[]) o);
				
				sqlPreparedStatement.setString(offset, outputValue);
			} else {			
				// incorrect value passed to the setParameters method.
				throw createInvalidParameterTypeException(o);
			}

			// Collects one trace line per parameter, which is written out once after all
			// parameters are bound.
			parameterOutput.append("\nParameter " + offset + ": " + (outputValue == null ? "null" : outputValue.toString()));
			
			offset++;
		}

		debug.trace("klmstoreapi", CLASS_NAME, "setParameters(PreparedStatement, parameterList)", parameterOutput.toString());
		debug.exit("klmstoreapi", CLASS_NAME, "setParameters(PreparedStatement, parameterList)");
	}

	private static void setParametersForFilter(PreparedStatement sqlPreparedStatement, List<Object> parameterList) 
	throws SQLException, TklmDataStoreException {
		// Same binding as setParameters, except that every '*' in a string becomes '%'. So "KEY*"
		// is bound as "KEY%", which the LIKE rewrites in the paged locate rely on. This applies to
		// every string parameter, not only the UUID or name.
		debug.entry("klmstoreapi", CLASS_NAME, "setParametersForFilter(PreparedStatement, parameterList)");
		int offset = 1;
		StringBuffer parameterOutput = new StringBuffer();
		String outputValue = null;
		Object o = null;

		for (Iterator<Object> iterator = parameterList.iterator(); iterator.hasNext(); ) {
			o = iterator.next();

			outputValue  = o.toString();
			
			if (o instanceof Timestamp) {
				sqlPreparedStatement.setTimestamp(offset, (Timestamp) o);
			} else if (o instanceof String) {
				if(((String) o).contains("*"))
				{
					sqlPreparedStatement.setString(offset, ((String)o).replace("*", "%"));
				}
				else
				{
					sqlPreparedStatement.setString(offset, (String) o);
				}
			} else if (o instanceof Integer) {
				sqlPreparedStatement.setInt(offset, (Integer) o);
			} else if (o instanceof BigInteger) {
				sqlPreparedStatement.setBigDecimal(offset, new BigDecimal((BigInteger) o));
			} else if (o instanceof byte[]) {
				outputValue = Digest.toHexString((byte[]) o);
				
				sqlPreparedStatement.setString(offset, outputValue);
			} else {			
				// incorrect value passed to the setParametersForFilter method.
				throw createInvalidParameterTypeException(o);
			}

			parameterOutput.append("\nParameter " + offset + ": " + (outputValue == null ? "null" : outputValue.toString()));
			
			offset++;
		}

		debug.trace("klmstoreapi", CLASS_NAME, "setParametersForFilter(PreparedStatement, parameterList)", parameterOutput.toString());
		debug.exit("klmstoreapi", CLASS_NAME, "setParametersForFilter(PreparedStatement, parameterList)");        
	}
	
	/* 
	 * This is a helper method that is called in the event that an invalid range search
	 * criteria is specified. This method creates an exception.
	 */
	private static TklmDataStoreException createInvalidRangeSpecificationException(Attribute[] attributes) {
		// A null array is reported as the text "null" so the message still has an argument.
		return new TklmDataStoreException(CTGKM0922E, new Object[] {attributes != null ? attributes : "null"});
	}
	
	/* 
	 * This is a helper method that is called in the event that a parameter of an unsupported
	 * type is to be set. This method creates an exception.
	 */
	private static TklmDataStoreException createInvalidParameterTypeException(Object o) {
		// Reports the canonical class name of the rejected value, or "null" when there is no
		// value.
		return new TklmDataStoreException(CTGKM0923E, new Object[] {o != null ? o.getClass().getCanonicalName() : "null"});
	}
}
