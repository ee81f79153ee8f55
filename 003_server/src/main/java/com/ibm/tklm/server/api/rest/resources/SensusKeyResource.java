/*
 * Serves a GET endpoint that returns one page of keys for a single device type as JSON. A request
 * is first authenticated. Its query parameter names are then checked against the allowed set, and
 * usage is resolved to a canonical device type name. Offset and count must both be present and
 * positive. The session's permission to list keys for that type is then checked, and the page is
 * fetched from the data store and rendered one object per key under localized labels. Parameter
 * errors give 400, and a KLMException from the permission check or the fetch gives 500.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/sensus/key")
public class SensusKeyResource extends APIResource {

    private final String CLASS_NAME = this.getClass().getCanonicalName();

    /**
     * Allowed query parameter names, shared by every instance and filled once by the static block
     * below.
     */
    private static final ArrayList<String> ListValidParamNames = new ArrayList<String>();
    /**
     * Held per instance. The constructor fills the three entries with message
     * text from this instance's getMessage. KEY_DATA is never given an entry.
     */
    private final Map<Labels, String> labels = new HashMap<Labels, String>();

    static {
        ListValidParamNames.add("usage");
        ListValidParamNames.add("offset");
        ListValidParamNames.add("count");
    }

    /**
     * Keys of the labels map; displayAttribute is only ever called with UUID, ALGORITHM and
     * KEY_LENGTH.
     */
    private enum Labels {
        UUID, ALGORITHM, KEY_LENGTH, KEY_DATA
    }

    /**
     * Assigned in the constructor and used by getKeys to check the Key_List permission.
     */
    AuthorizationService authService = null;

    public SensusKeyResource(@Context HttpHeaders headers, @Context ServletContext context,
	    @Context HttpServletRequest request) throws KLMException {
	super(headers, context, request);
	labels.put(Labels.UUID, getMessage("CTGKM0711I", null));
	labels.put(Labels.ALGORITHM, getMessage("CTGKM0712I", null));
	labels.put(Labels.KEY_LENGTH, getMessage("CTGKM0718I", null));
	// A KLMException from the factory propagates, so the resource is not constructed.
	authService = ServiceFactory.getAuthorizationService();
    }

    @GET
    @Produces({ "application/json" })
    public Response getKeys() {
	final String methodName = "getKeys";
	Integer offset;
	Integer count;
	String deviceTypeName = null;

	// A failed authentication returns the exception's own response before any parameter is read.
	try {
	    verifyUserAuthentication();
	} catch (AuthVerificationException avex) {
	    Response aev = avex.getResponse();
	    debug.trace("server", CLASS_NAME, methodName, "Authentication Failed");
	    debug.exit("server", CLASS_NAME, methodName);
	    return aev;
	}

	try {
	    // Any KLMException in this block, including an unknown parameter name or usage, becomes a
	    // 400 response.
	    validateRequestParameterNames(servletRequest, ListValidParamNames);
	    deviceTypeName = validateDeviceProtocolName(getParameterStringRequiredNonBlank(servletRequest,
		    "usage"));
	    offset = getParameterIntPositiveNonZero(servletRequest, "offset");
	    count = getParameterIntPositiveNonZero(servletRequest, "count");
	    // The getter returns null for an absent parameter, so each one is checked here; for
	    // example, usage=LTO&offset=1 with no count gives a 400 naming "count".
	    if (offset == null) {
		throw new KLMException("CTGKM0631E", new Object[] { "offset" });
	    }
	    if (count == null) {
		throw new KLMException("CTGKM0631E", new Object[] { "count" });
	    }

	} catch (KLMException e) {
	    return Util.errorResponse(400, Util.errorMessage(e, locale), locale);
	}

	try {
	    // The device type object carries only the resolved name, so the permission check applies
	    // to that type alone.
	    KLMDeviceType deviceType = new KLMDeviceType();
	    deviceType.setName(deviceTypeName);
	    KLMDeviceTypeObject dobj = new KLMDeviceTypeObject(deviceType);
	    authService.checkPermission(userSession, KLMOperation.Key_List, dobj);

	    // Offset and count are passed through unchanged; the data store decides how paging is
	    // applied.
	    List<KLMKey> listKeys = APIUtil.getDataStore().getKeyMaterial(deviceTypeName, offset, count);

	    JSONArray responseObject = new JSONArray();
	    // Each key becomes one ordered object in the array, in the order the data store returned
	    // them.
	    if (listKeys.isEmpty() == false) {
		for (KLMKey key : listKeys) {
		    OrderedJSONObject jsonobject = buildResponseObject(key);
		    responseObject.add(jsonobject);
		}
	    }

	    // With no keys, the body is a single object holding a localized message built with size 0,
	    // rather than an empty array.
	    if (listKeys == null || listKeys.size() == 0 || listKeys.isEmpty()) {
		OrderedJSONObject resjson = new OrderedJSONObject();
		int size = 0;
		if (listKeys != null) {
		    size = listKeys.size();
		}
		resjson.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0710I", new Object[] { size }));
		return Util.successResponse(resjson, locale);
	    }
	    debug.exit("server", CLASS_NAME, "getKeys");
	    return Util.successResponse(responseObject, locale);
	} catch (KLMException ke) {
	    return Util.errorResponse(500, Util.errorMessage(ke, locale),
		    locale);
	}
    }

    /**
     * Fields are added in the order UUID, algorithm, length, and an OrderedJSONObject keeps that
     * order; a length of 256 becomes the string "256".
     */
    private OrderedJSONObject buildResponseObject(KLMKey key) {
	OrderedJSONObject responseKey = new OrderedJSONObject();
	displayAttribute(responseKey, Labels.UUID, key.getUUID());
	displayAttribute(responseKey, Labels.ALGORITHM, key.getAlgorithm());
	displayAttribute(responseKey, Labels.KEY_LENGTH, Integer.toString(key.getLength()));
	return responseKey;
    }

    /**
     * Null values are written as an empty string. A HashMap value has its values cast to Custom
     * and their toString results concatenated. Any other value uses toString, and the JSON key is
     * the localized label text.
     */
    private void displayAttribute(OrderedJSONObject respObj, Labels label, Object value) {
	String lbl = labels.get(label);
	String val;
	if (value == null) {
	    val = "";
	} else {
	    if (value instanceof HashMap) {
		StringBuffer sb = new StringBuffer();
		for (Custom custom : (Collection<Custom>) ((HashMap) value).values()) {
		    sb.append(custom.toString());
		}
		val = sb.toString();
	    } else {
		val = value.toString();
	    }
	}
	respObj.put(lbl, val);
    }

    /**
     * Validates device protocol name in the request.
     */
    protected String validateDeviceProtocolName(String deviceProtocolName) throws KLMException {
	// A null name is returned as null without a lookup.
	if (deviceProtocolName == null) {
	    return null;
	}

	// Built-in names match case-insensitively and are replaced by their canonical spelling, and
	// "SSL SERVER" is accepted as an alias for SSL. TS3592 and DS8K resolve to their family name
	// rather than their device type name. For example, "lto" becomes LTO's device type name.
	if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName())
		|| deviceProtocolName.equalsIgnoreCase("SSL SERVER"))
	    deviceProtocolName = KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName();

	else if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()))
	    deviceProtocolName = KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();

	else if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()))
	    deviceProtocolName = KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName();

	else if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()))
	    deviceProtocolName = KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName();

	else if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName()))
	    deviceProtocolName = KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();

	else if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName()))
	    deviceProtocolName = KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();

	else if ((deviceProtocolName.equalsIgnoreCase("DS8K") || deviceProtocolName
		.equalsIgnoreCase("DS8000"))
		&& KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000"))
	    deviceProtocolName = KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();

	else if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName()))
	    deviceProtocolName = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();

	else if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName()))
	    deviceProtocolName = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();

	else if (deviceProtocolName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName()))
	    deviceProtocolName = KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
	else {
	    // Any other name is looked up as a custom device type for this session; an unknown name
	    // throws CTGKM0830E. A type whose base family is TS3592, DS8K, GENERIC, LTO or DS5K is
	    // accepted and its name returned as given. Any other family throws CTGKM1162E.
	    KLMDeviceType dt = ServiceFactory.getDeviceService().lookupDeviceType(userSession, deviceProtocolName);
	    if (dt == null) {
		throw new KLMException("CTGKM0830E", new Object[] { deviceProtocolName });
	    } else if (dt.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal())
		deviceProtocolName = deviceProtocolName;

	    else if (dt.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal())
		deviceProtocolName = deviceProtocolName;

	    else if (dt.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal())
		deviceProtocolName = deviceProtocolName;

	    else if (dt.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.LTO.ordinal())
		deviceProtocolName = deviceProtocolName;

	    else if (dt.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())
		deviceProtocolName = deviceProtocolName;

	    else
		throw new KLMException("CTGKM1162E", new Object[] { deviceProtocolName });
	}

	return deviceProtocolName;
    }
}
