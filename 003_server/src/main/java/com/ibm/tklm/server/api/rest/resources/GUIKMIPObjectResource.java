/*
 * Serves a GUI's REST calls under v2/kmipobject for KMIP-managed keys, certificates, templates and
 * secret data. listObjects reads query parameters, turns wildcard filters and a sort(...)
 * parameter into column settings through getFilterParameters and getSortColumn, and builds search
 * attributes with fillAttributes. It then either fetches one object by uuid or runs a paged
 * kmipService.locateKMIPObjects search, and turns the result into a JSON array through
 * buildJSONObject and the build*Response methods. getSingleObject fetches one object and hands it
 * to a display* method, which writes localized label/value pairs through displayAttribute using
 * the labels map filled in the constructor. List responses carry a code made of the request's
 * Range header, a slash and a count.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPAttributeSyntax;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v2/kmipobject")
public class GUIKMIPObjectResource extends GUIBaseResource {
	/**
	 * Runtime canonical class name, passed to every debug entry, exit and trace call so that log
	 * lines name this resource.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	KMIPService service;
	CertificateOperationService certService;
    KeyOperationService keyService;
    /**
     * listObjects uses this instance to resolve the deviceType request parameter by name; the
     * other methods fetch their own DeviceService from ServiceFactory when they need one.
     */
    DeviceService deviceService;
    KMIPService kmipService;
 
    /**
     * Keys of the labels map; each displayAttribute call names one of these, and the mapped
     * message text becomes the JSON property name.
     */
    private enum Labels {
		UNIQUE_IDENTIFIER, CRYPTOGRAPHIC_LENGTH, OPERATION_POLICY_NAME, ACTIVATION_DATE, DEACTIVATION_DATE, 
		CONTACT_INFORMATION, REVOCATION_REASON, NAME, CRYPTOGRAPHIC_PARAMS, OBJECT_GROUP, LINK, DIGEST, APP_SPECIFIC_INFO,
		CUSTOM_ATTRIBUTES, TYPE, ARCHIVE_DATE, INITIAL_DATE, LAST_CHANGED_DATE, DESTROY_DATE, COMPROMISE_OCCURRENCE_DATE, 
		COMPROMISE_DATE, LEASE_TIME, STATE, OWNER, UUID, ALGORITHM, ALIASES, CERTIFICATIONS, DESCRIPTION, KEYSTORE_NAME, 
		KEYSTORE_UUID, KEY_LENGTH, KEY_STATE, KEY_TYPE, ARCHIVE_TIME, AUTO_STATE_CHANGE, CREATION_DATE, EXPIRATION_DATE,
		RETIREMENT_DATE, KEY_GROUP_IDS, HASH_VALUE, USAGE, CRYPTOGRAPHIC_ALGORITHM, ISSUERNAME, SUBJECT_NAME, 
		CERTIFICATE_TYPE, HASPRIVATEKEY, TRUSTED, SERIAL_NUMBER, CERTIFICATE_SUBJECT_ALTERNATE_NAME, 
		CRYPTOGRAPHIC_USAGE_MASK, CERTIFICATE_LENGTH, DIGITAL_SIGNATURE_ALGORITHM, PROCESS_START_DATE, 
		PROTECT_STOP_DATE, USAGE_MASK, USAGE_LIMITS
	}
    
    /**
     * The only request parameter names that getFilterParameters and isFilterParam accept as
     * wildcard filters; getColumnForParamName must map each of them to a column, or the filter is
     * dropped.
     */
    private static final String[] FILTER_PARAMS = { "uuid", "name"};
    /**
     * This map belongs to each instance, and the constructor puts every entry. Its values become the
     * JSON property names written by displayAttribute.
     */
    private final Map<Labels,String> labels = new HashMap<Labels,String>(24);
	
	/**
	 * The super call must run first because getMessage, used for every label, and the
	 * servletRequest, session, locale and debug members used by the methods below are not declared
	 * in this class. Each label is resolved once per instance, so a resource created per request
	 * resolves all of them on every request.
	 */
	public GUIKMIPObjectResource(@Context HttpHeaders headers, @Context ServletContext context, @Context HttpServletRequest request) throws KLMException{
		super(headers, context, request);
		labels.put(Labels.UNIQUE_IDENTIFIER, getMessage("CTGKM1600I", null));
		labels.put(Labels.CRYPTOGRAPHIC_LENGTH, getMessage("CTGKM1601I", null));
		labels.put(Labels.OPERATION_POLICY_NAME, getMessage("CTGKM1602I", null));
		labels.put(Labels.ACTIVATION_DATE, getMessage("CTGKM1603I", null));
		labels.put(Labels.DEACTIVATION_DATE, getMessage("CTGKM1604I", null));
		labels.put(Labels.CONTACT_INFORMATION, getMessage("CTGKM1605I", null));
		labels.put(Labels.REVOCATION_REASON, getMessage("CTGKM1606I", null));
		labels.put(Labels.NAME, getMessage("CTGKM1607I", null));
		labels.put(Labels.CRYPTOGRAPHIC_PARAMS, getMessage("CTGKM1608I", null));
		labels.put(Labels.OBJECT_GROUP, getMessage("CTGKM1609I", null));
		labels.put(Labels.LINK, getMessage("CTGKM1610I", null));
		labels.put(Labels.DIGEST, getMessage("CTGKM1611I", null));
		labels.put(Labels.APP_SPECIFIC_INFO, getMessage("CTGKM1612I", null));
		labels.put(Labels.CUSTOM_ATTRIBUTES, getMessage("CTGKM1613I", null));
		labels.put(Labels.TYPE, getMessage("CTGKM1614I", null));
		labels.put(Labels.ARCHIVE_DATE, getMessage("CTGKM1615I", null));
		labels.put(Labels.INITIAL_DATE, getMessage("CTGKM1616I", null));
		labels.put(Labels.LAST_CHANGED_DATE, getMessage("CTGKM1617I", null));
		labels.put(Labels.DESTROY_DATE, getMessage("CTGKM1618I", null));
		labels.put(Labels.COMPROMISE_OCCURRENCE_DATE, getMessage("CTGKM1619I", null));
		labels.put(Labels.COMPROMISE_DATE, getMessage("CTGKM1620I", null));
		labels.put(Labels.LEASE_TIME, getMessage("CTGKM1621I", null));
		labels.put(Labels.STATE, getMessage("CTGKM1622I", null));
		labels.put(Labels.OWNER, getMessage("CTGKM1623I", null));
		labels.put(Labels.CRYPTOGRAPHIC_ALGORITHM, getMessage("CTGKM1624I", null));
		labels.put(Labels.UUID, getMessage("CTGKM0711I", null));
		labels.put(Labels.ALGORITHM, getMessage("CTGKM0712I", null));
		labels.put(Labels.ALIASES, getMessage("CTGKM0733I", null));
		labels.put(Labels.CERTIFICATIONS, getMessage("CTGKM0714I", null));
		labels.put(Labels.DESCRIPTION, getMessage("CTGKM0715I", null));
		labels.put(Labels.KEYSTORE_NAME,  getMessage("CTGKM0734I", null));
		labels.put(Labels.KEYSTORE_UUID,  getMessage("CTGKM0735I", null));
		labels.put(Labels.KEY_LENGTH, getMessage("CTGKM0718I", null));
		// OWNER was already put above; HashMap.put replaces the earlier value, so this later
		// message key is the one every display method uses for OWNER. ACTIVATION_DATE,
		// COMPROMISE_DATE and DESTROY_DATE are likewise replaced by their later puts.
		labels.put(Labels.OWNER, getMessage("CTGKM0719I", null));
		labels.put(Labels.KEY_STATE, getMessage("CTGKM0720I", null));
		labels.put(Labels.KEY_TYPE, getMessage("CTGKM0721I", null));
		labels.put(Labels.ACTIVATION_DATE, getMessage("CTGKM0722I", null));
		labels.put(Labels.ARCHIVE_TIME, getMessage("CTGKM0723I", null));
		labels.put(Labels.AUTO_STATE_CHANGE, getMessage("CTGKM0724I", null));
		labels.put(Labels.COMPROMISE_DATE, getMessage("CTGKM0725I", null));
		labels.put(Labels.CREATION_DATE, getMessage("CTGKM0726I", null));
		labels.put(Labels.DESTROY_DATE, getMessage("CTGKM0727I", null));
		labels.put(Labels.EXPIRATION_DATE, getMessage("CTGKM0728I", null));
		labels.put(Labels.RETIREMENT_DATE, getMessage("CTGKM0729I", null));
		labels.put(Labels.KEY_GROUP_IDS, getMessage("CTGKM0730I", null));
		labels.put(Labels.HASH_VALUE, getMessage("CTGKM0731I", null));
		labels.put(Labels.USAGE, getMessage("CTGKM0927I", null));
		labels.put(Labels.ISSUERNAME, getMessage("CTGKM0666I", null));
		labels.put(Labels.SUBJECT_NAME, getMessage("CTGKM0671I", null));
		labels.put(Labels.TRUSTED, getMessage("CTGKM0683I", null));
		labels.put(Labels.HASPRIVATEKEY, getMessage("CTGKM0684I", null));
		labels.put(Labels.SERIAL_NUMBER, getMessage("CTGKM0680I", null));
		labels.put(Labels.CERTIFICATE_TYPE, getMessage("CTGKM1629I", null));
		labels.put(Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, getMessage("CTGKM1630I", null));
		labels.put(Labels.CRYPTOGRAPHIC_USAGE_MASK, getMessage("CTGKM1625I", null));
		labels.put(Labels.DIGITAL_SIGNATURE_ALGORITHM,  getMessage("CTGKM1152I", null));
		labels.put(Labels.CERTIFICATE_LENGTH,  getMessage("CTGKM1153I", null));
		labels.put(Labels.PROCESS_START_DATE, getMessage("CTGKM1626I", null));
		labels.put(Labels.PROTECT_STOP_DATE, getMessage("CTGKM1627I", null));
		// Uses the same message key as CRYPTOGRAPHIC_USAGE_MASK, so both labels give the same JSON
		// property name; displayKey writes USAGE_MASK while the template and certificate views
		// write CRYPTOGRAPHIC_USAGE_MASK.
		labels.put(Labels.USAGE_MASK, getMessage("CTGKM1625I", null));
		labels.put(Labels.USAGE_LIMITS, getMessage("CTGKM1628I", null));

		
		// Services are fetched once when the resource is built; a KLMException from the factory
		// propagates out of the constructor, as its throws clause allows.
		service = ServiceFactory.getKMIPService();
		certService = ServiceFactory.getCertOperationService();
	    keyService = ServiceFactory.getKeyOperationService();
	    deviceService = ServiceFactory.getDeviceService();
	    kmipService = ServiceFactory.getKMIPService();
	}
	
	/**
	 * List the kmip objects
	 * 
	 * Use the URL parameter 'sort' to set the sort order
	 * of the results. Sort in a descending order by prepending
	 * the parameter with a '-'
	 * This is specified as a sub parameter to the 'sort' URL parameter
	 * Eg. sort(-name)
	 * 
	 * @return
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listObjects() {
		String METHOD_NAME = "listObjects";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		// The same Integer 1 is passed as the second argument of every locateKMIPObjects call in
		// this method.
		Integer ONE = new Integer(1);
		
		Attribute[] attributes = null;
		KMIPObject object = null;
		Collection<KMIPObject>col=null;
		String response_code ="1";
		// The number reported after the slash in the response code; it is set to 1 on the
		// single-object path and read from the CountHolder after each search.
		int count=0;
		
		String objectType=null;
		String name=null;
		String deviceTypeValue=null;
		String uuid=null;
		
		JSONArray objArray = new JSONArray();
		// Stays -1 unless the deviceType parameter resolves to an instance id, and only an id
		// other than -1 is added to the filters as DEVICE_TYPE_ID.
		int deviceTypeId = -1;
	
		// locateKMIPObjects fills this holder; its count goes into the response code, while the
		// JSON array holds only the objects that the call returned for the requested page.
		CountHolder ch = new CountHolder();
		
		// Each parameter is treated as absent when null; the branches below test these four values
		// to pick between the single-object path and the search paths.
		objectType = getParameterString(servletRequest, "objectType");		
		name = getParameterString(servletRequest, "name");
		deviceTypeValue = getParameterString(servletRequest, "deviceType");
		uuid = getParameterString(servletRequest, "uuid");
		
		debug.trace("server", CLASS_NAME, METHOD_NAME, "Params objectType-"+objectType+ " name- "+name+ " deviceType- "+deviceTypeValue + " uuid- "+ uuid);
		
		 // Holds only name or uuid values that contain * or ?, keyed by column with SQL wildcards:
		 // uuid=KEY-* gives UUID -> KEY-%, while a plain uuid=KEY-1 adds nothing here and is
		 // matched through fillAttributes instead.
		 Map<String, String> filters = getFilterParameters(servletRequest, FILTER_PARAMS);
		 // Null when no usable sort(...) parameter exists; otherwise a clause such as NAME_VALUE
		 // DESC passed to every search below.
		 String orderByParam = getSortColumn(servletRequest);
		 
		 try{
			 // offset and count define the page window for every locateKMIPObjects call; the
			 // single-object path fetches by uuid and does not use them.
			 OrderedJSONObject jsonParams = getGUIPaginatedParameters();
			 int offset = (Integer) jsonParams.get("offset");
			 int limit = (Integer) jsonParams.get("count");
			 if(deviceTypeValue!=null){
					// Resolves the device type by its name and adds its instance id as a string
					// filter; the presence of DEVICE_TYPE_ID later also decides whether secret
					// data and templates are searched at all.
					deviceTypeId = deviceService.lookupDeviceType(session,deviceTypeValue).getInstanceId();
					if(deviceTypeId!=-1){
						filters.put("DEVICE_TYPE_ID", String.valueOf(deviceTypeId));
					}
			}
			// The single-object lookup runs only when uuid is given without name or wildcards. When
			// both are given, the search path below matches on both attributes.
			if (name == null && uuid != null && !filters.containsKey("UUID")) {
				// Fetches exactly one object by uuid; every branch below answers with count 1 or 0
				// and never calls locateKMIPObjects.
				object = kmipService.get(uuid,session);
			 
				// When a type was requested and the fetched object's type string differs, the
				// answer is an empty array whose code is the Range header followed by /0.
				if (objectType !=null && objectType !=null && !objectType.equals(object.getObjectType().toString()))
					{
					response_code = servletRequest.getHeader("Range");
					response_code += "/" + String.valueOf(0);
					debug.exit("server", CLASS_NAME, METHOD_NAME);
					return Util.successGUIResponse(objArray.toString(), locale, response_code);
				}
				
				// Only keys and certificates are checked against a device type on this path, so a
				// non-blank deviceType with a uuid containing TEMPLATE or SEC_DATA answers empty
				// at once.
				if ((deviceTypeValue != null && deviceTypeValue.trim().length()>0) && (uuid.contains("TEMPLATE") || uuid.contains("SEC_DATA"))) {
					response_code = servletRequest.getHeader("Range");
					response_code += "/" + String.valueOf(0);
					debug.exit("server", CLASS_NAME, METHOD_NAME);
					return Util.successGUIResponse(objArray.toString(), locale, response_code);
				}

				// The kind is chosen by substrings of the uuid, tested in the order KEY,
				// CERTIFICATE, TEMPLATE, SEC_DATA; a uuid that contains both KEY and CERTIFICATE
				// takes the key branch, and one containing none of them answers empty with count
				// 0.
				if (object != null && object.getUUID().equals(uuid)) {
					col = new ArrayList<KMIPObject>();
					col.add(object);
					if(uuid.contains("KEY")){
						
						if(deviceTypeValue!=null && deviceTypeValue.trim().length() > 0) {
							int deviceTypeInstanceId;
							String deviceTypeDisplayName;
							// The object is cast to KLMKey on the strength of the KEY substring. A
							// device type id of -1 leaves the display name null, so equals fails
							// and the request answers empty.
							deviceTypeInstanceId = ((KLMKey)object).getDeviceType();
							deviceTypeDisplayName = null;
							if (deviceTypeInstanceId != -1) {
								DeviceService deviceService = ServiceFactory.getDeviceService();
								deviceTypeDisplayName = deviceService.lookupDeviceType(session, deviceTypeInstanceId).getName();
							}
							if (deviceTypeValue.equals(deviceTypeDisplayName)) {
								// buildJSONObject returns a new array holding this one key, which
								// replaces the empty objArray.
								objArray = buildJSONObject(col);
							} else {
								response_code = servletRequest.getHeader("Range");
								response_code += "/" + String.valueOf(0);
								debug.exit("server", CLASS_NAME, METHOD_NAME);
								return Util.successGUIResponse(objArray.toString(), locale, response_code);
							}
								
						} else {
							objArray = buildJSONObject(col);
						}
						

					} else if(uuid.contains("CERTIFICATE")){
						
						// if we're given a devicetype as an additional filter
						// then we need to check if this cert belongs to the given device type
						// and only then build the certificate response
						// otherwise build a blank response
						if(deviceTypeValue!=null && deviceTypeValue.trim().length() > 0) {
							int deviceTypeInstanceId;
							String deviceTypeDisplayName;
							// Same device-type check as for keys: the certificate is kept only
							// when the display name of its device type equals the requested
							// deviceType exactly.
							deviceTypeInstanceId = ((KLMCertificate)object).getDeviceType();
							deviceTypeDisplayName = null;
							if (deviceTypeInstanceId != -1) {
								DeviceService deviceService = ServiceFactory.getDeviceService();
								deviceTypeDisplayName = deviceService.lookupDeviceType(session, deviceTypeInstanceId).getName();
							}
							if (deviceTypeValue.equals(deviceTypeDisplayName)) {
								// The certificate builder appends to the passed array, so objArray
								// ends up with one entry here.
								objArray = buildCertificateResponse(col, objArray);
							} else {
								response_code = servletRequest.getHeader("Range");
								response_code += "/" + String.valueOf(0);
								debug.exit("server", CLASS_NAME, METHOD_NAME);
								return Util.successGUIResponse(objArray.toString(), locale, response_code);
							}
								
						} else {
							objArray = buildCertificateResponse(col, objArray);
						}
					}else if(uuid.contains("TEMPLATE")){
						// No device-type check is needed here, because a non-blank deviceType with
						// a TEMPLATE or SEC_DATA uuid already returned empty above.
						objArray = buildTemplateResponse(col, objArray);
					} else if (uuid.contains("SEC_DATA")) {
						objArray = buildSecretDataResponse(col, objArray);
					} else {
						response_code = servletRequest.getHeader("Range");
						response_code += "/" + String.valueOf(0);
						debug.exit("server", CLASS_NAME, METHOD_NAME);
						return Util.successGUIResponse(objArray.toString(), locale, response_code);
					}
					
					// The count is fixed at 1 because exactly one object matched the uuid.
					count = 1;
					response_code = servletRequest.getHeader("Range");
					response_code += "/" + String.valueOf(count);
					debug.exit("server", CLASS_NAME, METHOD_NAME);
					return Util.successGUIResponse(objArray.toString(), locale, response_code);
				} else {
					response_code = servletRequest.getHeader("Range");
					response_code += "/" + String.valueOf(0);
					debug.exit("server", CLASS_NAME, METHOD_NAME);
					return Util.successGUIResponse(objArray.toString(), locale, response_code);
				}
			} else {
				// Each typed branch compares objectType with the string form of an ObjectType
				// built for one kind, searches with that type among the attributes and uses the
				// matching builder. A value that matches none of the six falls through to the
				// all-types search below.
				if (objectType != null) {
					ObjectType objectTypePrivateKey = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY));					
					if (objectType.equals(objectTypePrivateKey.toString())) {					 	
						attributes = fillAttributes(objectTypePrivateKey, name, uuid);
						// Passes false as the ninth argument, as every typed branch does; the
						// all-types search below passes true.
						col = kmipService.locateKMIPObjects(null, ONE, attributes, session, offset, limit, orderByParam, filters,false, ch);
						count=ch.getCount();
						// buildJSONObject keeps only objects whose type string contains KEY, so
						// any other kind in the returned collection is left out of the array.
						objArray = buildJSONObject(col);	
						response_code = servletRequest.getHeader("Range");
						response_code += "/" + String.valueOf(count);
						debug.exit("server", CLASS_NAME, METHOD_NAME);						
						return Util.successGUIResponse(objArray.toString(), locale, response_code);
					} 
					 
					ObjectType objectTypePublicKey = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY));
					if(objectType.equals(objectTypePublicKey.toString())) {	 

						attributes = fillAttributes(objectTypePublicKey, name, uuid);
						col = kmipService.locateKMIPObjects(null, ONE, attributes, session, offset, limit, orderByParam, filters,false, ch);
						count=ch.getCount();
						objArray = buildJSONObject(col);
						response_code = servletRequest.getHeader("Range");
						response_code += "/" + String.valueOf(count);
						debug.exit("server", CLASS_NAME, METHOD_NAME);
						return Util.successGUIResponse(objArray.toString(), locale, response_code);
					} 
					
					ObjectType objectTypeSymmetricKey = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY));
					if(objectType.equals(objectTypeSymmetricKey.toString())){
						attributes = fillAttributes(objectTypeSymmetricKey, name, uuid);
						col = kmipService.locateKMIPObjects(null, ONE, attributes, session, offset, limit, orderByParam, filters,false, ch);
						count=ch.getCount();
						objArray = buildJSONObject(col);
						response_code = servletRequest.getHeader("Range");
						response_code += "/" + String.valueOf(count);
						debug.exit("server", CLASS_NAME, METHOD_NAME);

						return Util.successGUIResponse(objArray.toString(), locale, response_code);
					}
										
					ObjectType objectTypeSecretData = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA));
					if (objectType.equals(objectTypeSecretData.toString())) { 

						attributes = fillAttributes(objectTypeSecretData, name, uuid);
						// Secret data is never matched to a device type on this path, so a
						// DEVICE_TYPE_ID filter answers an empty page with count 0 without running
						// the search.
						if (!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")) {					 
							response_code = servletRequest.getHeader("Range");
							response_code += "/" + String.valueOf(0);
							debug.exit("server", CLASS_NAME, METHOD_NAME);
							return Util.successGUIResponse(objArray.toString(), locale, response_code);
						}
						col = kmipService.locateKMIPObjects(null, ONE, attributes, session, offset, limit, orderByParam, filters,false, ch);
						count = ch.getCount();
						// The builder appends SecretData objects to the still empty objArray and
						// skips anything else in the collection.
						objArray = buildSecretDataResponse(col, objArray);	
						response_code = servletRequest.getHeader("Range");
						response_code += "/" + String.valueOf(count);
						debug.exit("server", CLASS_NAME, METHOD_NAME);
						return Util.successGUIResponse(objArray.toString(), locale, response_code);
					}
					 
					ObjectType objectTypeCertificate = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE));
					if(objectType.equals(objectTypeCertificate.toString())){
						attributes = fillAttributes(objectTypeCertificate, name, uuid);
						col = kmipService.locateKMIPObjects(null, ONE, attributes, session, offset, limit, orderByParam, filters,false, ch);
						count=ch.getCount();
						// The certificate builder looks up each certificate's device type display
						// name for the deviceType property.
						objArray = buildCertificateResponse(col, objArray);
						response_code = servletRequest.getHeader("Range");
						response_code += "/" + String.valueOf(count);
						debug.exit("server", CLASS_NAME, METHOD_NAME);
						return Util.successGUIResponse(objArray.toString(), locale, response_code);
					}
					   
					ObjectType objectTypeTemplate = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE));
					if(objectType.equals(objectTypeTemplate.toString())){
						attributes = fillAttributes(objectTypeTemplate, name, uuid);
						// As with secret data, a DEVICE_TYPE_ID filter gives an empty page for
						// templates without a search.
						if (!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")) {					 
							response_code = servletRequest.getHeader("Range");
							response_code += "/" + String.valueOf(0);
							debug.exit("server", CLASS_NAME, METHOD_NAME);
							return Util.successGUIResponse(objArray.toString(), locale, response_code);
						}
						col = kmipService.locateKMIPObjects(null, ONE, attributes, session, offset, limit, orderByParam, filters,false, ch);
						count=ch.getCount();
						objArray = buildTemplateResponse(col, objArray);
						response_code = servletRequest.getHeader("Range");
						response_code += "/" + String.valueOf(count);
						debug.exit("server", CLASS_NAME, METHOD_NAME);
						return Util.successGUIResponse(objArray.toString(), locale, response_code);
					}     
				}
			
				// Without a type the attributes hold only a uuid and a name, and fillAttributes
				// returns null when both are missing or blank, so the search then runs on the
				// filters alone.
				attributes = fillAttributes(null, name, uuid);
				
				// Searches all kinds at once; the builders below split the mixed collection by
				// class.
				col = kmipService.locateKMIPObjects(null, ONE, attributes, session, offset, limit, orderByParam, filters,true, ch);
				count=ch.getCount();
				// buildJSONObject must run first because it creates the array; the later builders
				// append to it, so the order is keys, then secret data, then templates, then
				// certificates.
				objArray = buildJSONObject(col);
				// The condition reduces to the absence of DEVICE_TYPE_ID: with a device-type
				// filter only keys and certificates are shown.
				if (filters.isEmpty() || (!filters.isEmpty() && !filters.containsKey("DEVICE_TYPE_ID"))){
					objArray = buildSecretDataResponse(col, objArray);
					objArray = buildTemplateResponse(col, objArray);
				}
				objArray = buildCertificateResponse(col, objArray);				
				
				
				// An empty array answers count 0, whatever count the CountHolder reported.
				if(objArray.size()==0){
					
					response_code = servletRequest.getHeader("Range");
					response_code += "/" + String.valueOf(0);
					debug.exit("server", CLASS_NAME, METHOD_NAME);
					return Util.successGUIResponse(objArray.toString(), locale, response_code);
				}
			}				
		}catch(KLMException ex){
			// A KLMException from a lookup, fetch or search becomes a 500 error response with the
			// localized message.
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Error :" + ex.getLocalizedMessage());
			ex.printStackTrace();
			System.out.println("Error :"+ ex.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(500, Util.errorMessage(ex, locale), locale);

		}catch (Exception ex){
			// Any other exception is only logged; control continues to the success response below
			// with whatever objArray and count held at that moment.
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Error :" + ex.getLocalizedMessage());			
			ex.printStackTrace();
			System.out.println("Error :"+ ex.getLocalizedMessage());
		}
		// Reached after a non-empty all-types page or after an exception other than a KLMException
		// was caught above.
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		// For a non-empty all-types page the count comes from the CountHolder.
		response_code = servletRequest.getHeader("Range");
		response_code += "/" + String.valueOf(count);		
		return Util.successGUIResponse(objArray.toString(), locale, response_code);		
	}
	
	/**
	 * Appends one entry with uuid, name, deviceType and objectType for each SecretData in the
	 * collection and skips every other object. deviceType is written as null for every entry,
	 * because nothing assigns it here.
	 */
	private JSONArray buildSecretDataResponse(Collection<KMIPObject> col, JSONArray jarray) throws Exception{
		debug.entry("server", CLASS_NAME, "buildSecretDataResponse");
		String deviceTypeDisplayName = null;
		for (KMIPObject obj : col) {
			OrderedJSONObject jobj = new OrderedJSONObject();
			if (obj != null && obj instanceof SecretData) {				
				SecretData tObj = (SecretData) obj;
				jobj.put("uuid", tObj.getUUID());
				Name tName = tObj.getNames();				
				if (tName != null) {
					// Only the first name is shown: the first element of the Name iterator is
					// taken as an IndexedAttributeValue whose value is a Name.NameValue. Without
					// names the name property is null.
					String name = ((Name.NameValue)((IndexedAttributeValue) tName.getIterator().next()).getAVI()).getName();
					jobj.put("name", name);
				} else {
					jobj.put("name", tName);
				}
				jobj.put("deviceType", deviceTypeDisplayName);				
				// type
				jobj.put("objectType", tObj.getObjectType().toString());
			}
			// An object of another kind leaves jobj empty and is skipped, which lets the same
			// mixed collection pass through several builders.
			if (jobj.size() > 0) jarray.add(jobj);
       	 }
		debug.exit("server", CLASS_NAME, "buildSecretDataResponse");
		return jarray;
	}
	
	/**
	 * Appends one entry per KLMCertificate in the collection. Unlike buildJSONObject, it has no
	 * cache, so each certificate with a device type costs one lookupDeviceType call; a failing
	 * lookup throws out to the caller.
	 */
	private JSONArray buildCertificateResponse(Collection<KMIPObject> col, JSONArray jarray) throws Exception{
		debug.entry("server", CLASS_NAME, "buildCertificateResponse");
		String deviceTypeDisplayName = null;
		for (KMIPObject obj : col) {
			OrderedJSONObject jobj = new OrderedJSONObject();
			if (obj != null && obj instanceof KLMCertificate) {				
				KLMCertificate tObj = (KLMCertificate) obj;
				int deviceTypeInstanceId = tObj.getDeviceType();
               	// Reset for each certificate, so a certificate without a device type (-1) gets
               	// null and not the previous certificate's name.
               	deviceTypeDisplayName = null;
               	if (deviceTypeInstanceId != -1) {
                   	DeviceService deviceService = ServiceFactory.getDeviceService();
					deviceTypeDisplayName = deviceService.lookupDeviceType(session, deviceTypeInstanceId).getName();
				}
               	
				jobj.put("uuid", tObj.getUUID());
				Name tName = tObj.getNames();				
				if (tName != null) {
					String name = ((Name.NameValue)((IndexedAttributeValue) tName.getIterator().next()).getAVI()).getName();
					jobj.put("name", name);
				} else {
					jobj.put("name", tName);
				}
				jobj.put("deviceType", deviceTypeDisplayName);				
				// type
				jobj.put("objectType", tObj.getObjectType().toString());
			}
			if (jobj.size() > 0) jarray.add(jobj);
       	 }
		debug.exit("server", CLASS_NAME, "buildCertificateResponse");
		return jarray;
	}
	
	/**
	 * Appends one entry per KMIPTemplate in the collection, with the same shape as the secret data
	 * entries and a null deviceType for every entry.
	 */
	private JSONArray buildTemplateResponse(Collection<KMIPObject> col, JSONArray jarray) throws Exception{
		debug.entry("server", CLASS_NAME, "buildTemplateResponse");
		String deviceTypeDisplayName = null;
		for (KMIPObject obj : col) {
			OrderedJSONObject jobj = new OrderedJSONObject();
			if (obj != null && obj instanceof KMIPTemplate) {				
				KMIPTemplate tObj = (KMIPTemplate) obj;
				jobj.put("uuid", tObj.getUUID());
				Name tName = tObj.getNames();				
				if (tName != null) {
					String name = ((Name.NameValue)((IndexedAttributeValue) tName.getIterator().next()).getAVI()).getName();
					jobj.put("name", name);
				} else {
					jobj.put("name", tName);
				}
				jobj.put("deviceType", deviceTypeDisplayName);				
				// type
				jobj.put("objectType", tObj.getObjectType().toString());
			}
			if (jobj.size() > 0) jarray.add(jobj);
       	 }
		debug.exit("server", CLASS_NAME, "buildTemplateResponse");
		return jarray;
	}
	
	/**
	 * Builds a new array from the objects whose type string contains KEY and casts each of them to
	 * KLMKey. The map caches device type names for this call only: ten keys sharing device type id
	 * 3 cost one lookup and nine map reads.
	 */
	private JSONArray buildJSONObject(Collection<KMIPObject> col) throws Exception{
		debug.entry("server", CLASS_NAME, "buildJSONObject");
		 Map<Object, String> hmapDeviceTypes = new HashMap<Object, String>();
		 String deviceTypeDisplayName = null;
		 JSONArray jarray = new JSONArray();
		 
		 for (KMIPObject obj : col) {
			 OrderedJSONObject jobj = new OrderedJSONObject();
			 if (obj != null && (obj.getObjectType().toString().contains("KEY"))) {
				 KLMKey klmKey = (KLMKey) obj;
				 int deviceTypeInstanceId = klmKey.getDeviceType();
				 // Reset per key so that a key with id -1 reports null and not the device type of
				 // the key before it.
				 deviceTypeDisplayName = null;
				 if (deviceTypeInstanceId != -1) {
					 // id's are unique
					 if (!hmapDeviceTypes.containsKey(deviceTypeInstanceId)) {
						 DeviceService deviceService = ServiceFactory.getDeviceService();
						 deviceTypeDisplayName = deviceService.lookupDeviceType(session, deviceTypeInstanceId).getName();
						 hmapDeviceTypes.put(deviceTypeInstanceId, deviceTypeDisplayName);
					 } else {
						 // don't reclute the database just get it from the hashmap
						 deviceTypeDisplayName = hmapDeviceTypes.get(deviceTypeInstanceId);
					 }
				 }
                    // unique id
				 jobj.put("uuid", klmKey.getUUID());
				 
				 Name tName = klmKey.getNames();				
				 if (tName != null) {
					 String name = ((Name.NameValue)((IndexedAttributeValue) tName.getIterator().next()).getAVI()).getName();
					 jobj.put("name", name);
				 } else {
					 jobj.put("name", tName);
				 }

				 jobj.put("deviceType", deviceTypeDisplayName);
				 jobj.put("objectType", klmKey.getObjectType().toString());
			 }
			 // Objects that are not keys leave jobj empty and are not added.
			 if (jobj.size() > 0) jarray.add(jobj);
          }
		 debug.exit("server", CLASS_NAME, "buildJSONObject");
    	 return jarray;
	}
	
	/**
	 * Builds the search attributes in the order type, UniqueIdentifier, Name (with index 0),
	 * adding each only when given; a name or uuid that is only spaces counts as absent. With a
	 * PRIVATE_KEY type, name k1 and a null uuid the result is [type, Name(0,k1)]. With no type and
	 * both strings blank the result is null.
	 */
	private  Attribute[] fillAttributes(ObjectType objectType, String name, String uuid) {
    	Attribute[] attributes = null;
        if (objectType!= null) {
             if (uuid != null && uuid.trim().length()>0) {
                  if (name != null && name.trim().length()>0) {
                       attributes = new Attribute[] {objectType, new UniqueIdentifier(uuid), new Name(new Name.NameValue(0,name))};
                  } else {
                       attributes = new Attribute[]{objectType, new UniqueIdentifier(uuid)};
                  }
             } else {
                  if (name != null && name.trim().length()>0) {
                       attributes = new Attribute[] {objectType, new Name(new Name.NameValue(0,name))};
                  } else {
                       attributes = new Attribute[]{objectType};
                  }
             }
        } else {
             if (uuid != null && uuid.trim().length()>0) {
                  if (name != null && name.trim().length()>0) {
                       attributes = new Attribute[]{new UniqueIdentifier(uuid), new Name(new Name.NameValue(0,name))};
                  } else {
                       attributes = new Attribute[]{new UniqueIdentifier(uuid)};
                  }
             } else {
                  if (name != null && name.trim().length()>0) {
                       attributes = new Attribute[]{new Name(new Name.NameValue(0,name))};
                  }
             }
        }        
	    // The uuid and name are passed as received, so values with * or ? reach the search in this
	    // form as well, alongside their converted copies in the filters map.
	    return attributes;
	}
	
	
	/**
	 * Get single kmip object with the given uuid parameter
	 * 
	 * This returns a serialized version of the kmip object
	 * specified by the uuid
	 * 
	 * @param uuid
	 * @return
	 */
	@GET
	@Path("{uuid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSingleObject(@PathParam("uuid") String uuid) {
		// The objectType query parameter is required, because equals is called on it. The fetched
		// object is cast to the class that objectType names, so the two must agree. An
		// unrecognised objectType returns an empty object with response code "1"; a KLMException
		// (an unknown uuid too) answers an error.
		String METHOD_NAME = "getSingleObject";
		// Unlike listObjects, this method catches only KLMException, so other exceptions are not
		// turned into a response here.
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		
		OrderedJSONObject jsonobj = new OrderedJSONObject();
		String response_code ="1";
		String objectType=null;
		objectType = getParameterString(servletRequest, "objectType");			
		try
		{
			ObjectType objectTypePrivateKey = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY));
			// A missing object is turned into a KLMException, so it takes the same 500 path as a
			// failed fetch.
			KMIPObject object = kmipService.get(uuid,session);
			if (object == null)
				throw new KLMException("GUIKMIPObjectResource.noObject", new Object[] { uuid });
			// Private, public and symmetric keys all use displayKey; each branch builds a fresh
			// ObjectType only to compare its string form with objectType.
			if(objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY)).toString()) ||
					objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY)).toString()) ||
					objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY)).toString()) )
				jsonobj = displayKey((KLMKey)object, jsonobj);
			else if  (objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA)).toString()))
				jsonobj = displaySecretData((SecretData)object, jsonobj);

			else if (objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE)).toString()))
				jsonobj = displayCertificate((KLMCertificate)object, jsonobj);

			else if(objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE)).toString()))
				jsonobj = displayTemplate((KMIPTemplate)object, jsonobj);
		} catch (KLMException e) {
			e.printStackTrace();
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(500, Util.errorMessage(e, locale), locale);
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		// Single-object responses always use the code "1"; the Range header is not read here.
		return Util.successGUIResponse(jsonobj.toString(), locale, response_code);
	}

	/**
	 * Writes the template's KMIP attributes in a fixed order; the ordered JSON object keeps that
	 * order in the output, and displayAttribute turns null values into empty strings.
	 */
	private OrderedJSONObject displayTemplate(KMIPTemplate templateObject, OrderedJSONObject jsonobj) {
		
		
		displayAttribute(Labels.UNIQUE_IDENTIFIER, templateObject.getUUID(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_ALGORITHM, templateObject.getAlgorithm2(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, templateObject.getLength2(), jsonobj);
		displayAttribute(Labels.OPERATION_POLICY_NAME, templateObject.getOperationPolicyName(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_USAGE_MASK, templateObject.getUsageMask(), jsonobj);
		displayAttribute(Labels.USAGE_LIMITS, templateObject.getUsageLimits(), jsonobj);
		displayAttribute(Labels.ACTIVATION_DATE, templateObject.getActivation(), jsonobj);
		displayAttribute(Labels.PROCESS_START_DATE, templateObject.getProcessStart(), jsonobj);
		displayAttribute(Labels.PROTECT_STOP_DATE, templateObject.getProtectStop(), jsonobj);
		displayAttribute(Labels.DEACTIVATION_DATE, templateObject.getDeactivation(), jsonobj);
		displayAttribute(Labels.CONTACT_INFORMATION, templateObject.getContactInformation(), jsonobj);

		displayAttribute(Labels.NAME, templateObject.getNames(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, templateObject.getParameters(), jsonobj);
		displayAttribute(Labels.OBJECT_GROUP, templateObject.getObjectGroups(), jsonobj);

		displayAttribute(Labels.APP_SPECIFIC_INFO, templateObject.getApplicationSpecificInformation(), jsonobj);

		displayAttribute(Labels.CUSTOM_ATTRIBUTES, templateObject.getCustoms(), jsonobj);

		displayAttribute(Labels.INITIAL_DATE, templateObject.getInitial(), jsonobj);
		displayAttribute(Labels.LAST_CHANGED_DATE, templateObject.getLastChanged(), jsonobj);
		displayAttribute(Labels.DESTROY_DATE, templateObject.getDestroy(), jsonobj);
		displayAttribute(Labels.ARCHIVE_DATE, templateObject.getArchive(), jsonobj);
		displayAttribute(Labels.OWNER, templateObject.getOwner(), jsonobj);				
		return jsonobj;
	}

	/**
	 * Combines the certificate's own fields (aliases, keystores, state, dates) with its KMIP
	 * attributes. A failing device type lookup is swallowed and leaves the USAGE property empty; a
	 * missing serial number is shown as Pending.
	 */
	private OrderedJSONObject displayCertificate(KLMCertificate certObject, OrderedJSONObject jsonobj) {
		String strAlias, strKeyStoreNames, strKeyStoreUUIDs, serialNumberStr;
        String deviceTypeDisplayName = null;
		strAlias=getListAsString(certObject.getAliases());
		strKeyStoreNames=getListAsString(certObject.getKeyStoreNames());
		
		int deviceTypeInstanceId = certObject.getDeviceType();
		 if (deviceTypeInstanceId != -1) {
			 try {
				DeviceService deviceService = ServiceFactory.getDeviceService();
				 deviceTypeDisplayName = deviceService.lookupDeviceType(session, deviceTypeInstanceId).getName();
			} catch (KLMException e) {}
		 }
		
		if(certObject.getSerialNumber() == null) {
			serialNumberStr = "Pending";
		} else {
			serialNumberStr = certObject.getSerialNumber().toString();
		}
        
		displayAttribute(Labels.UUID, certObject.getUUID(), jsonobj);
		displayAttribute(Labels.ALIASES, strAlias, jsonobj);
		displayAttribute(Labels.DESCRIPTION, certObject.getDescription(), jsonobj);			
		displayAttribute(Labels.KEYSTORE_NAME, strKeyStoreNames, jsonobj);
		strKeyStoreUUIDs=getListAsString(certObject.getKeyStoreUuids());
		displayAttribute(Labels.KEYSTORE_UUID, strKeyStoreUUIDs, jsonobj);		
		displayAttribute(Labels.OWNER, certObject.getOwner(), jsonobj);
		displayAttribute(Labels.STATE, certObject.getStateName(), jsonobj);
		displayAttribute(Labels.ISSUERNAME, certObject.getIssuerName(), jsonobj);
		displayAttribute(Labels.SUBJECT_NAME, certObject.getSubjectName(), jsonobj);
		// The dates are formatted through getDateValue; CREATION_DATE is filled from the initial
		// date and EXPIRATION_DATE from the deactivation date.
		displayAttribute(Labels.ACTIVATION_DATE, getDateValue(certObject.getActivationDate()), jsonobj);
		displayAttribute(Labels.ARCHIVE_TIME, getDateValue(certObject.getArchiveDate()), jsonobj);
		displayAttribute(Labels.COMPROMISE_DATE, getDateValue(certObject.getCompromiseDate()), jsonobj);
		displayAttribute(Labels.CREATION_DATE, getDateValue(certObject.getInitialDate()), jsonobj);
		displayAttribute(Labels.EXPIRATION_DATE, getDateValue(certObject.getDeactivationDate()), jsonobj);
		displayAttribute(Labels.DESTROY_DATE, getDateValue(certObject.getDestroyDate()), jsonobj);			
		displayAttribute(Labels.TRUSTED, String.valueOf(certObject.getTrusted()), jsonobj);
		
		StringBuffer sb = new StringBuffer();
		// Each code in the list is turned into text by getHasPrivateKeyString and followed by one
		// space, so two codes give two words and a trailing space; a null list gives an empty
		// property.
		List<Integer> privateKeySource = certObject.getHasPrivateKey(); 
		if(privateKeySource != null) {
			for(int i=0;i<privateKeySource.size();i++) {
				sb.append(certObject.getHasPrivateKeyString(privateKeySource.get(i))).append(" ");
			}	
			displayAttribute(Labels.HASPRIVATEKEY, sb.toString(), jsonobj);
		} else {
			displayAttribute(Labels.HASPRIVATEKEY, null, jsonobj);
		}
		displayAttribute(Labels.SERIAL_NUMBER, serialNumberStr, jsonobj);
	    // The property is written only when the certificate has group ids; displayKey instead
	    // writes the text null for a key without groups.
	    String keyGroupIds = getListAsString(certObject.getCertGroupIDs());
	    if (keyGroupIds.length() !=0)
	    	displayAttribute(Labels.KEY_GROUP_IDS, keyGroupIds, jsonobj);
	    
	    String hashValue = "";
	    if(certObject.getHashValue() != null) {
	    	// HexDumpEncoder renders the hash bytes as hex dump text; without a hash the property
	    	// is left out.
	    	hashValue = new HexDumpEncoder().encode(certObject.getHashValue());
	    }
	    if (hashValue.length() !=0)
	        displayAttribute(Labels.HASH_VALUE, hashValue, jsonobj);
	    
	    // The USAGE property carries the device type display name, or an empty string when there
	    // is none.
	    displayAttribute(Labels.USAGE, deviceTypeDisplayName, jsonobj);
	    
	    //KMIP	    
	    
	    displayAttribute(Labels.CERTIFICATE_TYPE, certObject.getCertificateType(), jsonobj);
	    displayAttribute(Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, certObject.getSubject(), jsonobj);	    	    
	    displayAttribute(Labels.CRYPTOGRAPHIC_ALGORITHM, certObject.getAlgorithm2(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, certObject.getLength2(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_USAGE_MASK, certObject.getUsageMask(), jsonobj);
		displayAttribute(Labels.OPERATION_POLICY_NAME, certObject.getOperationPolicyName(), jsonobj);
		displayAttribute(Labels.CONTACT_INFORMATION, certObject.getContactInformation(), jsonobj);
		displayAttribute(Labels.REVOCATION_REASON, certObject.getRevokeReason(), jsonobj);
		displayAttribute(Labels.NAME, certObject.getNames(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, certObject.getParameters(), jsonobj);
		displayAttribute(Labels.OBJECT_GROUP, certObject.getObjectGroups(), jsonobj);
		displayAttribute(Labels.LINK, certObject.getLink(), jsonobj);
		displayAttribute(Labels.DIGEST, certObject.getDigest(), jsonobj);
		displayAttribute(Labels.APP_SPECIFIC_INFO, certObject.getApplicationSpecificInformation(), jsonobj);
		displayAttribute(Labels.CUSTOM_ATTRIBUTES, certObject.getCustoms(), jsonobj);
		// TYPE is written from the ObjectType's toString.
		displayAttribute(Labels.TYPE, certObject.getObjectType(), jsonobj);		
		displayAttribute(Labels.LAST_CHANGED_DATE, certObject.getLastChanged(), jsonobj);
		displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, certObject.getCompromiseOccurrence(), jsonobj);
		displayAttribute(Labels.LEASE_TIME, certObject.getLeaseTime(), jsonobj);				
		displayAttribute(Labels.DIGITAL_SIGNATURE_ALGORITHM, certObject.getDigitalSignatureAlgorithm2(), jsonobj);
		displayAttribute(Labels.CERTIFICATE_LENGTH, certObject.getCertificateLength2(), jsonobj);
		
		return jsonobj;
		
	}

	/**
	 * Shows only KMIP attributes for secret data, with no device type and no keystore fields.
	 */
	private OrderedJSONObject displaySecretData(SecretData secretDataObject, OrderedJSONObject jsonobj) {

		displayAttribute(Labels.UNIQUE_IDENTIFIER, secretDataObject.getUUID(), jsonobj);		
		displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, secretDataObject.getLength2(), jsonobj);
		displayAttribute(Labels.OPERATION_POLICY_NAME, secretDataObject.getOperationPolicyName(), jsonobj);
		displayAttribute(Labels.ACTIVATION_DATE, secretDataObject.getActivation(), jsonobj);
		displayAttribute(Labels.DEACTIVATION_DATE, secretDataObject.getDeactivation(), jsonobj);
		displayAttribute(Labels.CONTACT_INFORMATION, secretDataObject.getContactInformation(), jsonobj);
		displayAttribute(Labels.REVOCATION_REASON, secretDataObject.getRevokeReason(), jsonobj);
		displayAttribute(Labels.NAME, secretDataObject.getNames(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, secretDataObject.getParameters(), jsonobj);
		displayAttribute(Labels.OBJECT_GROUP, secretDataObject.getObjectGroups(), jsonobj);
		displayAttribute(Labels.LINK, secretDataObject.getLink(), jsonobj);
		displayAttribute(Labels.DIGEST, secretDataObject.getDigest(), jsonobj);
		displayAttribute(Labels.APP_SPECIFIC_INFO, secretDataObject.getApplicationSpecificInformation(), jsonobj);
		displayAttribute(Labels.CUSTOM_ATTRIBUTES, secretDataObject.getCustoms(), jsonobj);
		// String.valueOf turns a null type name into the text null, while the other attributes
		// show null as an empty string.
		displayAttribute(Labels.TYPE, String.valueOf(secretDataObject.getTypeName()), jsonobj);
		displayAttribute(Labels.ARCHIVE_DATE, secretDataObject.getArchive(), jsonobj);		
		displayAttribute(Labels.INITIAL_DATE, secretDataObject.getInitial(), jsonobj);
		displayAttribute(Labels.LAST_CHANGED_DATE, secretDataObject.getLastChanged(), jsonobj);
		displayAttribute(Labels.DESTROY_DATE, secretDataObject.getDestroy(), jsonobj);
		displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, secretDataObject.getCompromiseOccurrence(), jsonobj);
		displayAttribute(Labels.COMPROMISE_DATE, secretDataObject.getCompromise(), jsonobj);
		displayAttribute(Labels.LEASE_TIME, secretDataObject.getLeaseTime(), jsonobj);
		// State is read from getState2.
		displayAttribute(Labels.STATE, secretDataObject.getState2(), jsonobj);
		displayAttribute(Labels.OWNER, secretDataObject.getOwner(), jsonobj);

		return jsonobj;
	}

	/**
	 * Shows the key's own fields first and then its KMIP attributes. The device type map is
	 * created on every call, so for this one key the lookup always runs; a failing lookup is
	 * swallowed and the USAGE property stays empty.
	 */
	private OrderedJSONObject displayKey(KLMKey tObj, OrderedJSONObject jsonobj) {
		String strAlias, strKeyStoreNames, strKeyStoreUUIDs;
		Map<Object, String> hmapDeviceTypes = new HashMap<Object, String>();
        String deviceTypeDisplayName = null;
		strAlias=getListAsString(tObj.getAliases());
		strKeyStoreNames=getListAsString(tObj.getKeyStoreNames());
		
		int deviceTypeInstanceId = tObj.getDeviceType();
		 deviceTypeDisplayName = null;
		 if (deviceTypeInstanceId != -1) {
			 // id's are unique
			 if (!hmapDeviceTypes.containsKey(deviceTypeInstanceId)) {
				 try {
					DeviceService deviceService = ServiceFactory.getDeviceService();
					 deviceTypeDisplayName = deviceService.lookupDeviceType(session, deviceTypeInstanceId).getName();
					 hmapDeviceTypes.put(deviceTypeInstanceId, deviceTypeDisplayName);
				} catch (KLMException e) {}
				 
			 } else {
				 // don't reclute the database just get it from the hashmap
				 deviceTypeDisplayName = hmapDeviceTypes.get(deviceTypeInstanceId);
			 }
		 }
		
		displayAttribute(Labels.UUID, tObj.getUUID(), jsonobj);
		displayAttribute(Labels.DESCRIPTION, tObj.getDescription(), jsonobj);
		displayAttribute(Labels.ALIASES, strAlias, jsonobj);
		displayAttribute(Labels.ALGORITHM, tObj.getAlgorithm(), jsonobj);
		// The length is an int, so it is always written as a number string, never an empty one.
		displayAttribute(Labels.KEY_LENGTH, Integer.toString(tObj.getLength()), jsonobj);
		displayAttribute(Labels.KEY_TYPE, tObj.getType(), jsonobj);
		displayAttribute(Labels.OWNER, tObj.getOwner(), jsonobj);
		displayAttribute(Labels.KEYSTORE_NAME, strKeyStoreNames, jsonobj);
		strKeyStoreUUIDs=getListAsString(tObj.getKeyStoreUuids());
		displayAttribute(Labels.KEYSTORE_UUID, strKeyStoreUUIDs, jsonobj);
		displayAttribute(Labels.KEY_STATE, tObj.getStateName(), jsonobj);
		displayAttribute(Labels.ACTIVATION_DATE, getDateValue(tObj.getActivationDate()), jsonobj);
		displayAttribute(Labels.ARCHIVE_TIME, getDateValue(tObj.getArchiveDate()), jsonobj);
		displayAttribute(Labels.COMPROMISE_DATE, getDateValue(tObj.getCompromiseDate()), jsonobj);
		displayAttribute(Labels.CREATION_DATE, getDateValue(tObj.getInitialDate()), jsonobj);
		displayAttribute(Labels.EXPIRATION_DATE, getDateValue(tObj.getDeactivationDate()), jsonobj);
		displayAttribute(Labels.DESTROY_DATE, getDateValue(tObj.getDestroyDate()), jsonobj);

	    // An empty group list is written as the text null rather than left out.
	    String keyGroupIds = getListAsString(tObj.getKeyGroupIDs());
	    if (keyGroupIds.length() == 0)
            keyGroupIds = "null";
	    displayAttribute(Labels.KEY_GROUP_IDS, keyGroupIds, jsonobj);
	    
	    String hashValue = "";
	    if(tObj.getHashValue() != null) {
	    	hashValue = new HexDumpEncoder().encode(tObj.getHashValue());
	    }
	    // The hash is written only when the key has one, as hex dump text.
	    if (hashValue.length() !=0)
	        displayAttribute(Labels.HASH_VALUE, hashValue, jsonobj);
	    
	    displayAttribute(Labels.USAGE, deviceTypeDisplayName, jsonobj);
	    
	    //KMIP
	    displayAttribute(Labels.USAGE_MASK, tObj.getUsageMask(), jsonobj);
	    displayAttribute(Labels.USAGE_LIMITS, tObj.getUsageLimits(), jsonobj);
		displayAttribute(Labels.OPERATION_POLICY_NAME, tObj.getOperationPolicyName(), jsonobj);
		displayAttribute(Labels.PROCESS_START_DATE, tObj.getProcessStart(), jsonobj);
		displayAttribute(Labels.PROTECT_STOP_DATE, tObj.getProtectStop(), jsonobj);
		displayAttribute(Labels.DEACTIVATION_DATE, tObj.getDeactivation(), jsonobj);
		displayAttribute(Labels.CONTACT_INFORMATION, tObj.getContactInformation(), jsonobj);
		displayAttribute(Labels.REVOCATION_REASON, tObj.getRevokeReason(), jsonobj);
		displayAttribute(Labels.NAME, tObj.getNames(), jsonobj);
		displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, tObj.getParameters(), jsonobj);
		displayAttribute(Labels.OBJECT_GROUP, tObj.getObjectGroups(), jsonobj);
		displayAttribute(Labels.LINK, tObj.getLink(), jsonobj);
		displayAttribute(Labels.DIGEST, tObj.getDigest(), jsonobj);
		displayAttribute(Labels.APP_SPECIFIC_INFO, tObj.getApplicationSpecificInformation(), jsonobj);
		displayAttribute(Labels.CUSTOM_ATTRIBUTES, tObj.getCustoms(), jsonobj);		
		displayAttribute(Labels.LAST_CHANGED_DATE, tObj.getLastChanged(), jsonobj);
		displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, tObj.getCompromiseOccurrence(), jsonobj);
		displayAttribute(Labels.LEASE_TIME, tObj.getLeaseTime(), jsonobj);
		return jsonobj;
		
	}	
    
	/**
	 * Joins the strings, each followed by one space: a list of a and b gives "a b " with a
	 * trailing space. A null or empty collection gives an empty string, which callers test with
	 * length() == 0.
	 */
	private String getListAsString(Collection<String> col) {
		StringBuffer sb = new StringBuffer(80);
		if(col!=null){
			Iterator<String> iterator=col.iterator();
			while(iterator.hasNext()){
				sb.append(iterator.next());
				sb.append(' ');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Writes one property whose name is the label's message text. Null becomes an empty string; a
	 * HashMap under CUSTOM_ATTRIBUTES becomes its Custom values joined by the COMMA and SPACE
	 * syntax values, with no separator after the last, in HashMap iteration order; anything else
	 * uses toString. A property name written twice keeps the last value.
	 */
	@SuppressWarnings("unchecked")
	private void displayAttribute(Labels label, Object object, OrderedJSONObject jsonobj) {
		String displayAttr = (String) labels.get(label);
		String value = "";
		if (object == null) {
			value = "";
		} else if (object instanceof HashMap && label == Labels.CUSTOM_ATTRIBUTES) {
			HashMap<String, Custom> customMap = (HashMap<String, Custom>) object;
			StringBuffer sb = new StringBuffer();
			Iterator<Custom> iterator = customMap.values().iterator();
			while(iterator.hasNext()) {
				Custom custom = (Custom)iterator.next();
				sb.append(custom.toString());
				if (iterator.hasNext()) {
					sb.append(KMIPAttributeSyntax.COMMA.value()+KMIPAttributeSyntax.SPACE.value());
				}
			}
			value = sb.toString();
		} else {
			value = object.toString();
		}
		jsonobj.put(displayAttr, value);		
	}

	/**
	 * Returns a hashmap containing the name-value (w/wildcard search) pairs of the filters in the request.
	 *
	 * @param HttpServletRequest the request
	 * @param  String[] The list of all allowed filter parameters
	 * @return
	 */
	private Map<String, String> getFilterParameters(HttpServletRequest request, String[] paramList) {
		Map <String, String>filterMap = new HashMap<String, String>();
		// get the filter parameters from the request
		Set<String> paramMap = request.getParameterMap().keySet();
		for(String param : paramMap) {
			// check if the parameter is a filter parameter
			if(! isFilterParam(param) ) {
				continue;
			}
			// We need to translate the parameter to a column name before making further checks
			// this is needed for checking for wild chars and also adding it to the map if it meets the criteria.
			String paramName = getColumnForParamName(param);
			if(paramName == null) {
				continue;
			}
			String paramValue = getParameterString(request, param);
			if(! paramValue.contains("*") && ! paramValue.contains("?") ) {
				continue;
			}
			paramValue = convertWildCards(paramValue);
			filterMap.put(paramName, paramValue);
		}

		return filterMap;
	}

	/**
	 * Get the order by clause(eg. UUID ASC) from the request
	 *
	 * @param request
	 * @return String - the order by clause
	 */
	protected String getSortColumn(HttpServletRequest request) {
		try {
            String column = null;
            String sorttype = "ASC";
			String requestParamString = request.getQueryString();
			String[] paramsList = null;
			if(requestParamString != null)
				paramsList = requestParamString.split("&");
			for (int i = 0; i < paramsList.length; i++) {
				String param = paramsList[i];
				// For sort(-name), pos1 is 5 and pos2 is 10, so the column text is -name, which
				// gives DESC and NAME_VALUE, returned as NAME_VALUE DESC. Without a closing
				// parenthesis everything after the opening one is taken.
				if(param.startsWith("sort(")) {
				    // if name is of the form sort(-cert) then we want just -cert
				    int pos1 = param.indexOf('(') + 1;
				    int pos2 = param.indexOf(')');
				    
				    if (pos2 != -1)
				        column = param.substring(pos1, pos2);
				    else
				        column = param.substring(pos1);
					if(column.startsWith("-")){
					    sorttype = "DESC";
						column = getColumnForParamName(column.substring(1));
					} else if(column.startsWith("+")) {
					    sorttype = "ASC";
						column = getColumnForParamName(column.substring(1));
					} else
					    column = getColumnForParamName(column);
					if(column != null)
						return (column + " " + sorttype); // order by column name and then the sort type (asc or desc)
				}
			}
		} catch(Exception e) { return null;}
		return null; // by default nothing is specified hence null
	}

	/**
	 * Check if the given parameter is a search filter parameter
	 *
	 * @param paramName
	 * @return true if paramName is found in the filter parameter list, else false
	 */
	private boolean isFilterParam(String param) {
		// Exact, case-sensitive match against FILTER_PARAMS, so Name or UUID are not treated as
		// filters.
		boolean found = false;
		for (int i=0; i< FILTER_PARAMS.length; i++){
			if(FILTER_PARAMS[i].equals(param)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the database column name for the given parameter.
	 *
	 * @param String the column name alias used in the request
	 * @return String the actual column name matching the request alias
	 */
	private String getColumnForParamName(String param) {
		// Only the exact strings uuid and name map to columns; anything else, including a null or
		// blank value, returns null, which makes callers skip it.
		if(param == null || param.trim().length() == 0)
			return null;

		String column = null;
		if(param.equals("uuid"))
			column = "UUID";
		else if(param.equals("name"))
			column = "NAME_VALUE";
		return column;
	}

	/**
	 * Converts wild cards('*','?') in the filter to the sql equivalent '%' and '_' respectively.
	 *
	 * @param String filterVal the filter parameter string with the wild characters
	 * @return String the filter with wild characters converted
	 */
	private String convertWildCards(String filterVal) {
		// Every occurrence is replaced, so a*b?c* becomes a%b_c%; a null value is returned as
		// null.
		String convertedFilter = filterVal;
		if(convertedFilter != null) {
			if(convertedFilter.contains("*")) // replace all * by %
				convertedFilter = convertedFilter.replace("*", "%");
			if(convertedFilter.contains("?")) // replace all ? by _
				convertedFilter = convertedFilter.replace("?", "_");
		}
		return convertedFilter;
	}
	
	 /**
	  * Returns a fixed list of seven choices for the GUI: six object types whose values come from
	  * the ObjectTypes constants' toString, with English display names, and a final entry with
	  * value None and an empty name. The response code is always "1".
	  */
	 @GET
     @Path("objectType")
     @Produces(MediaType.APPLICATION_JSON)
     public Response getObjectTypeList() {
          String METHOD_NAME = "getObjectTypeList";
          debug.entry("server", CLASS_NAME, METHOD_NAME);
          JSONArray jsonArray = new JSONArray();          
          
          OrderedJSONObject jsonObject = new OrderedJSONObject();
          jsonObject.put("value", ObjectType.ObjectTypes.CERTIFICATE.toString());
          jsonObject.put("name", "Certificate");
          jsonArray.add(jsonObject);
          
          jsonObject = new OrderedJSONObject();
          jsonObject.put("value", ObjectType.ObjectTypes.SYMMETRIC_KEY.toString());
          jsonObject.put("name", "Symmetric Key");
          jsonArray.add(jsonObject);
          
          jsonObject = new OrderedJSONObject();
          jsonObject.put("value", ObjectType.ObjectTypes.PUBLIC_KEY.toString());
          jsonObject.put("name", "Public Key");
          jsonArray.add(jsonObject);
          
          jsonObject = new OrderedJSONObject();
          jsonObject.put("value", ObjectType.ObjectTypes.PRIVATE_KEY.toString());
          jsonObject.put("name", "Private Key");
          jsonArray.add(jsonObject);
          
          jsonObject = new OrderedJSONObject();
          jsonObject.put("value", ObjectType.ObjectTypes.TEMPLATE.toString());
          jsonObject.put("name", "Template");
          jsonArray.add(jsonObject);

           jsonObject = new OrderedJSONObject();
           jsonObject.put("value", ObjectType.ObjectTypes.SECRET_DATA.toString());
           jsonObject.put("name", "Secret Data");
           jsonArray.add(jsonObject);         
          
          jsonObject = new OrderedJSONObject();
          jsonObject.put("value", "None");
          jsonObject.put("name", "");
          jsonArray.add(jsonObject);
                     
          return Util.successGUIResponse(jsonArray.toString(), locale, "1");
     }
}
