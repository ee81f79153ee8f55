package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUITemplate;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.TemplateService;
import com.ibm.tklm.ui.util.JSONResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigFileServlet extends HttpServlet  implements Servlet {

	private static final long serialVersionUID = 6498704216715620777L;

	private static final String CLASS_NAME = ConfigFileServlet.class.getName();

	private static final KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * Action names are matched case-insensitively against the "actionRequest" parameter in doGet,
	 * so "GETCONFIGFILE" selects the same branch as "getConfigFile".
	 */
	private static final String ACTION_GET_CONFIG_FILE = "getConfigFile";
	private static final String ACTION_GET_CURRENT_CONFIG = "getCurrentConfig";
	private static final String ACTION_USER_INIT_CONFIG = "userInitConfig";
	private static final String ACTION_AUTO_RESTART_CONFIG = "getAutoRestartConfig";

	private static final String AUDIT_TYPES_ALL = "all";
	/**
	 * Written as the event types for levels 0 and 1; the readers split it on commas and report
	 * level 1 only when every one of the five names is present in the stored types.
	 */
	private static final String AUDIT_TYPES_OTHER = "runtime,authorization,authorization_terminate,resource_management,key_management";
	private static final String AUDIT_OUTCOME_SUCCESS_FAILURE = "success,failure";
	private static final String AUDIT_OUTCOME_FAILURE = "failure";

	/**
	 * Levels travel as strings under AUDIT_LEVEL; when writing, any value other than "1" or "2" is
	 * treated as level 0.
	 */
	private static final String AUDIT_LEVEL_LOW = "0";
	private static final String AUDIT_LEVEL_MEDIUM = "1";
	private static final String AUDIT_LEVEL_HIGH = "2";

	/**
	 * form_data carries a JSON object of UI keys and values, and form_type says which group of
	 * settings that object holds.
	 */
	private static final String FORM_DATA_PARAM = "form_data";
	private static final String FORM_TYPE_PARAM = "form_type";
	
	private static final String FORM_TYPE_AUDIT = "audit";
	private static final String FORM_TYPE_KEYSERVING_PORTS = "keyServingPorts";
	private static final String FORM_TYPE_KEYSERVING_PARAMS = "keyServingParams";
	/**
	 * Used only when reading, to ask getCurrentConfigSettings for the audit, port and parameter
	 * groups in one object.
	 */
	private static final String FORM_TYPE_ALL_PARMS = "allParms";

	private static final String MESSAGE_TYPE_ERROR = "error";

	private static final String RESULT_CODE = "resultCode";
	private static final String RESULT_CODE_FAILURE = "failure";
	private static final String RESULT_CODE_SUCCESS = "success";

	private static final String SERVER_RESTART = "serverRestart";

	private static final String MESSAGE_ID = "messageId";
	private static final String MESSAGE_TYPE = "messageType";
	private static final String MESSAGE = "message";
	
	/**
	 * "on" is the checkbox value exchanged with the page, while "true" and "false" are the values
	 * kept in the configuration store.
	 */
	private static final String CERT_VALIDATE_ENABLED = "on";
	private static final String CERT_VALIDATE = "true";		
	private static final String CERT_VALIDATE_OFF = "false";
	/**
	 * This checkbox is inverted: "on" in the page means the stored useSKIDefaultLabels entry is
	 * false.
	 */
	private static final String JAGSKI_DEF_LABELS_ENABLED = "on";
	private static final String JAGSKI_DEF_LABELS = "true";		
	private static final String JAGSKI_DEF_LABELS_OFF = "false";
	private static final String CLIENT_CERT_PUSH_ENABLED = "on";
	private static final String CLIENT_CERT_PUSH = "true";		
	private static final String CLIENT_CERT_PUSH_OFF = "false";
	/**
	 * Reported by getCurrentConfigSettings for values that have no stored entry, where
	 * getConfigFile would use a template default instead.
	 */
	private static final String NOT_CONFIGURED = "notConfigured";
	
	/**
	 * Template names passed to TemplateService, whose templates supply the defaults getConfigFile
	 * falls back to.
	 */
	private static final String UI_CONFIG_KEYSERVING_PARAMS_PANEL = "UI_CONFIG_KEYSERVING_PARAMS_PANEL";
	private static final String UI_CONFIG_AUDIT_DEBUG_PANEL = "UI_CONFIG_AUDIT_DEBUG_PANEL";
	
	/**
	 * Keys of entries in the configuration store, read and written through ConfigService; they are
	 * kept exactly as spelled here.
	 */
	private static final String AUDIT_EVENT_TYPES_ATTR = "Audit.event.types";
	private static final String AUDIT_EVENT_OUTCOME_ATTR = "Audit.event.outcome";
	private static final String TCP_PORT_ATTR = "TransportListener.tcp.port";
	private static final String TCP_TIMEOUT_ATTR = "TransportListener.tcp.timeout";
	private static final String SSL_PORT_ATTR = "TransportListener.ssl.port";
	private static final String SSL_TIMEOUT_ATTR = "TransportListener.ssl.timeout";
	private static final String KMIP_SSL_PORT_ATTR = "KMIPListener.ssl.port";
	private static final String CERT_VALIDATE_ATTR = "cert.valiDATE";
	private static final String JAGSKI_DEF_LABELS_ATTR = "useSKIDefaultLabels";
	private static final String CLIENT_CERT_PUSH_ATTR = "enableClientCertPush";
	private static final String USER_INIT_CONFIG_ATTR = "user.gui.init.config";
	private static final String AUTO_RESTART_CONFIG = "autoRestartAfterRestore";
	
	/**
	 * JSON keys used by the page, distinct from the store keys above; the readers and
	 * updateConfigFile translate between the two sets.
	 */
	private static final String AUDIT_LEVEL_UI_ATTR = "AUDIT_LEVEL";
	
	
	private static final String TCP_PORT_UI_ATTR = "TCP_PORT";
	private static final String TCP_TIMEOUT_UI_ATTR = "TCP_TIMEOUT";
	private static final String SSL_PORT_UI_ATTR = "SSL_PORT";
	private static final String SSL_TIMEOUT_UI_ATTR = "SSL_TIMEOUT";
	private static final String KMIP_SSL_PORT_UI_ATTR = "KMIP_SSL_PORT";
	private static final String ENABLE_CERT_VALIDATE_UI_ATTR = "ENABLE_CERT_VALIDATE";
	private static final String ENABLE_JAGSKI_DEF_LABELS_UI_ATTR = "ENABLE_JAGSKI_DEF_LABELS";
	private static final String ENABLE_CLIENT_CERT_UI_ATTR = "ENABLE_CLIENT_CERT";
	private static final String USER_INIT_CONFIG_STATUS_ATTR = "USER_INIT_CONFIG_STATUS";

   protected void doGet(HttpServletRequest request, HttpServletResponse response)
	       throws ServletException, IOException 
    {
    	 request.setCharacterEncoding("UTF-8");
    	 response.setCharacterEncoding("UTF-8");
    	 // no-store plus an Expires date of 0 keeps browsers and proxies from caching
    	 // configuration values between reads.
    	 response.setHeader("Cache-Control", "no-store");
         response.setDateHeader("Expires", 0);
         ServletOutputStream out = response.getOutputStream();
         String action = request.getParameter("actionRequest");
         String config_result = "";
         
         if (ACTION_GET_CONFIG_FILE.equalsIgnoreCase(action))
         {
 	        String errorMessage;
 	         // Send back the data to the client
 	         try
 	         {
 	        	 config_result = getConfigFile();
 	        	 // Only getConfigFile can throw KLMException here; the other three action helpers
 	        	 // catch their own exceptions, so their catch blocks are reached only through
 	        	 // unchecked errors.
 	        	 out.print("/*" + config_result + "*/");
 	         }
 	         catch(Exception e)
 	         {	           
	           	 String msgId = "CTGKM0100E";
 	        	 String msgType = MESSAGE_TYPE_ERROR;
	        	 PropertyResource properties = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
	  			 String msg = properties.getString(msgId);
	           	 // The localized text for the message id and the exception text are joined with an
	           	 // HTML line break, so the page is expected to render the message as HTML.
	           	 errorMessage = msg  + "<br/>" +  e.getMessage();
 	        	 	        	 
 	        	 writeException(msgId, msgType, errorMessage, request, response);
 	        	 return;
 	         }
         }
         else if(ACTION_GET_CURRENT_CONFIG.equalsIgnoreCase(action))
         {
 	        String errorMessage;
 	         // Send back the data to the client
 	         try
 	         {
 	        	 // Failures inside getCurrentConfigSettings do not reach this catch; they show up
 	        	 // as "notConfigured" or default values in the returned object.
 	        	 config_result = getCurrentConfigSettings(FORM_TYPE_ALL_PARMS).toString();
 	        	 out.print("/*" + config_result + "*/");
 	         }
 	         catch(Exception e)
 	         {	           
	           	 String msgId = "CTGKM0100E";
 	        	 String msgType = MESSAGE_TYPE_ERROR;
	        	 PropertyResource properties = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
	  			 String msg = properties.getString(msgId);
	           	 errorMessage = msg  + "<br/>" +  e.getMessage();
 	        	 	        	 
 	        	 writeException(msgId, msgType, errorMessage, request, response);
 	        	 return;
 	         }
         }
         else if (ACTION_USER_INIT_CONFIG.equalsIgnoreCase(action))
         {
 	        String errorMessage;
 	         // Send back the data to the client
 	         try
 	         {
 	        	 // userInitConfig reports failure as a "Fail" status inside its result rather than
 	        	 // by throwing.
 	        	 config_result = userInitConfig().toString();
 	        	 out.print("/*" + config_result + "*/");
 	         }
 	         catch(Exception e)
 	         {	           
	           	 String msgId = "CTGKM0100E";
 	        	 String msgType = MESSAGE_TYPE_ERROR;
	        	 PropertyResource properties = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
	  			 String msg = properties.getString(msgId);
	           	 errorMessage = msg  + "<br/>" +  e.getMessage();
 	        	 	        	 
 	        	 writeException(msgId, msgType, errorMessage, request, response);
 	        	 return;
 	         }
         }
         else if (ACTION_AUTO_RESTART_CONFIG.equalsIgnoreCase(action))
         {
 	        String errorMessage;
 	         // Send back the data to the client
 	         try
 	         {
 	        	 // getAutoRestartConfig swallows store errors and then reports true, so this
 	        	 // branch normally succeeds.
 	        	 config_result = getAutoRestartConfig();
 	        	 out.print("/*" + config_result + "*/");
 	         }
 	         catch(Exception e)
 	         {	           
	           	 String msgId = "CTGKM0100E";
 	        	 String msgType = MESSAGE_TYPE_ERROR;
	        	 PropertyResource properties = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
	  			 String msg = properties.getString(msgId);
	           	 errorMessage = msg  + "<br/>" +  e.getMessage();
 	        	 	        	 
 	        	 writeException(msgId, msgType, errorMessage, request, response);
 	        	 return;
 	         }
         }         
         out.flush();
         out.close();
         
     }

    /**
     * The form is applied first, then the reply is built; both success and failure replies include
     * the settings re-read for the same form type, so the page can redisplay what is actually
     * stored. Only KLMException is turned into a failure reply; IOException and unchecked
     * exceptions leave doPost to the container.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException 
    {
	    request.setCharacterEncoding("UTF-8");
	    response.setCharacterEncoding("UTF-8");
    	response.setHeader("Cache-Control", "no-store");
        response.setDateHeader("Expires", 0);
        ServletOutputStream out = response.getOutputStream();
        String result;

        String form_type = request.getParameter(FORM_TYPE_PARAM);
      
        // Stays false unless updateConfigFile reports that a listener port value changed.
        boolean serverRestart = false;      
        
        //Update the configuration with the user's changes
        try {
        	serverRestart = updateConfigFile(request);
        }
        catch(KLMException ke)
        {
          debug.trace("console", CLASS_NAME,  "doPost", ke);
          String msgId = "CTGKM0102E";
    	  String msgType = MESSAGE_TYPE_ERROR;
    	  PropertyResource properties = new PropertyResource(request.getLocale(), "com.ibm.tklm.messages.");
  		  String msg = properties.getString(msgId);

  		  //Audit config has a different message
  		  String form_type_param = request.getParameter(FORM_TYPE_PARAM);
  		  // Audit forms get their own message id and text in place of the general save-failure
  		  // message.
  		  if(FORM_TYPE_AUDIT.equals(form_type_param))
  		  {
  			msgId = "CTGKM0101E";
  			msg = properties.getString(msgId);
  		  }
      
    	  // The failure reply still carries currentSettings, so fields the page had changed can be
    	  // reset to the stored values.
    	  result = getResult(form_type, msgId, msgType, msg  + "<br/>" +  ke.getMessage());

     	  out.print("/*" + result + "*/");
    	  out.flush();
    	  out.close();
    	  
          return;
        }
               
        result = getResult(form_type, serverRestart);
        out.print("/*" + result + "*/");
                
    	out.flush();
    	out.close();
    }
      
    //***************************************************************************************

	private String getConfigFile() throws KLMException
	{
		// Builds the flat settings object for the page, preferring stored values and falling back
		// to template defaults. Unlike getCurrentConfigSettings, it lets KLMException from the
		// services propagate to doGet.
		debug.entry("console", CLASS_NAME, "getConfigFile()");

		String AUDIT_LEVEL = "";
		
		//Template of attributes and defaults
    	TemplateService ts = TemplateService.getInstance();
    	KLMUITemplate audittemplate = (KLMUITemplate) ts.getTemplate(UI_CONFIG_AUDIT_DEBUG_PANEL);
    	
    	//Config Service to get current attributes from file
    	ConfigService cs = ConfigService.getInstance();
  	    
    	//We will use these attributes together to determine the audit_level
    	Object types = cs.getConfigEntry(AUDIT_EVENT_TYPES_ATTR);
  	    Object outcomes = cs.getConfigEntry(AUDIT_EVENT_OUTCOME_ATTR);
  	    

        // Both entries must be present and non-empty; if either is missing, the level comes from
        // the audit panel template default rather than being derived from the other entry alone.
        if(types != null && types.toString().length()>0 && outcomes!= null && outcomes.toString().length()>0)
        {         
            // The split does no trimming, so a stored "runtime, authorization" yields "
            // authorization", which does not match and pushes the result toward level 0.
            Collection eventTypes = Arrays.asList( types.toString().split(",") );
            Collection eventOutcomes = Arrays.asList( outcomes.toString().split(",") );
            
            List l1_outcome = Arrays.asList( AUDIT_TYPES_OTHER.split(",") );
            // Level 1 is tested before level 2, so stored types holding all five names plus "all"
            // report level 1. With types "all" and outcomes "failure,success", containsAll ignores
            // order and the result is level 2. With the five names and outcomes "failure" only,
            // neither test passes and the result is level 0.
            List l2_outcome = Arrays.asList( AUDIT_OUTCOME_SUCCESS_FAILURE.split(",") );

            //Level Medium - types = runtime, authorization, authorization_terminate, resource_management, key_management, outcome = success, failure
      	    if(eventTypes.containsAll(l1_outcome) && eventOutcomes.containsAll(l2_outcome))
      	    	AUDIT_LEVEL = AUDIT_LEVEL_MEDIUM;
      	    //Level High - types = all, outcome = success, failure
      	    else if(eventTypes.contains(AUDIT_TYPES_ALL) && eventOutcomes.containsAll(l2_outcome))
    	    	AUDIT_LEVEL = AUDIT_LEVEL_HIGH;        	    	
      	    else
      	    	AUDIT_LEVEL = AUDIT_LEVEL_LOW;
      	    	
        }
        else
        {
	        //Read default value for Audit Level
	        AUDIT_LEVEL = audittemplate.getDefault(AUDIT_LEVEL_UI_ATTR);
        }


    	//Template of attributes and defaults
    	KLMUITemplate template = (KLMUITemplate) ts.getTemplate(UI_CONFIG_KEYSERVING_PARAMS_PANEL);
        // Ports and timeouts are passed through as stored strings without numeric checks; an empty
        // or missing entry takes the keyserving panel template default.
        String TCP_PORT ="";
    	Object port_value = cs.getConfigEntry(TCP_PORT_ATTR);

  	    if(port_value != null && port_value.toString().length()>0)
  	    {
  	    	TCP_PORT = port_value.toString();
  	    }
  	    else
  	    {
            // Not configured - Read default value
  	    	TCP_PORT = template.getDefault(TCP_PORT_UI_ATTR);
  	    }        

        String TCP_TIMEOUT ="";
     	Object tcp_timeout = cs.getConfigEntry(TCP_TIMEOUT_ATTR);

   	    if(tcp_timeout != null && tcp_timeout.toString().length()>0)
   	    {
   	    	TCP_TIMEOUT = tcp_timeout.toString();
   	    }
   	    else
   	    {
           // Not configured - Read default value
   	    	TCP_TIMEOUT = template.getDefault(TCP_TIMEOUT_UI_ATTR);
   	    }
  	    
  	    String SSL_PORT ="";
    	Object ssl_port = cs.getConfigEntry(SSL_PORT_ATTR);

  	    if(ssl_port != null && ssl_port.toString().length()>0)
  	    {
  	    	SSL_PORT = ssl_port.toString();
  	    }
  	    else
  	    {
  	    	SSL_PORT= template.getDefault(SSL_PORT_UI_ATTR);
  	    }   
  	    String SSL_TIMEOUT ="";
     	Object ssl_timeout = cs.getConfigEntry(SSL_TIMEOUT_ATTR);

   	    if(ssl_timeout != null && ssl_timeout.toString().length()>0)
   	    {
   	    	SSL_TIMEOUT = ssl_timeout.toString();
   	    }
   	    else
   	    {
          // Not configured - Read default value
   	    	SSL_TIMEOUT = template.getDefault(SSL_TIMEOUT_UI_ATTR);
   	    }
   	    
    
        String KMIP_PORT ="";
    	Object kmip_port = cs.getConfigEntry(KMIP_SSL_PORT_ATTR);

  	    if(kmip_port != null && kmip_port.toString().length()>0)
  	    {
  	    	KMIP_PORT = kmip_port.toString();
  	    }
  	    else
  	    {
  	    	KMIP_PORT = template.getDefault(KMIP_SSL_PORT_UI_ATTR);
  	    } 
  	    
  	    // The checkbox becomes "on" only when the stored value equals "true" ignoring case. A
  	    // stored non-empty value such as "no" leaves it "" without consulting the template
  	    // default.
  	    String CERT_VALIDATE_SETTING = "";
  	    Object cert_validate = cs.getConfigEntry(CERT_VALIDATE_ATTR);
        
  	    if(cert_validate != null && cert_validate.toString().length()>0)
  	    {
        	if(cert_validate.toString().equalsIgnoreCase(CERT_VALIDATE))
        			CERT_VALIDATE_SETTING = CERT_VALIDATE_ENABLED;
        }
  	    else
  	    {
	         // Not configured - Read default value
	 	    String deflt_cert_validate = template.getDefault(ENABLE_CERT_VALIDATE_UI_ATTR);
	 	    if(CERT_VALIDATE.equalsIgnoreCase(deflt_cert_validate))
	 	    	CERT_VALIDATE_SETTING = CERT_VALIDATE_ENABLED;
  	    }
        
  	  	//Checkbox is checked when the default labels are not used
  	  	String JAGSKI_DEF_LABELS_SETTING = JAGSKI_DEF_LABELS_ENABLED;
	    // The setting starts as "on" and is cleared when the stored value, or the template default
	    // if nothing is stored, is "true"; for example, a stored "TRUE" yields "", an unchecked
	    // box.
	    Object jagski_def_label = cs.getConfigEntry(JAGSKI_DEF_LABELS_ATTR);
      
	    if(jagski_def_label != null && jagski_def_label.toString().length()>0)
	    {
	    	if(jagski_def_label.toString().equalsIgnoreCase(JAGSKI_DEF_LABELS))
		    		JAGSKI_DEF_LABELS_SETTING = "";
	    }
	    else
	    {
	         // Not configured - Read default value
	 	    String deflt_jagski_def_labels = template.getDefault(ENABLE_JAGSKI_DEF_LABELS_UI_ATTR);
	 	    if(JAGSKI_DEF_LABELS.equalsIgnoreCase(deflt_jagski_def_labels))
	 	    	JAGSKI_DEF_LABELS_SETTING = "";
	    }

  	  	// Unlike the other two checkboxes, a missing or empty entry here does not fall back to the
  	  	// template; it stays "" (unchecked).
  	  	String CLIENT_CERT_PUSH_SETTING = "";
	    Object client_cert = cs.getConfigEntry(CLIENT_CERT_PUSH_ATTR);
      
	    if(client_cert != null && client_cert.toString().length()>0)
	    {
	    	if(client_cert.toString().equalsIgnoreCase(CLIENT_CERT_PUSH))
	    			CLIENT_CERT_PUSH_SETTING = CLIENT_CERT_PUSH_ENABLED;
	    }
        
        
  	    
  	    // Values are gathered in a HashMap and then copied into the JSON object, so key order in
  	    // the output follows the map's iteration order, not the order of the put calls.
  	    Map<String, String> map = new HashMap<String, String>();
  	    
  	    map.put(AUDIT_LEVEL_UI_ATTR, AUDIT_LEVEL);
  	    map.put(TCP_PORT_UI_ATTR, TCP_PORT);
  	    map.put(TCP_TIMEOUT_UI_ATTR, TCP_TIMEOUT);
  	    map.put(SSL_PORT_UI_ATTR, SSL_PORT);
  	    map.put(SSL_TIMEOUT_UI_ATTR, SSL_TIMEOUT);
  	    map.put(KMIP_SSL_PORT_UI_ATTR, KMIP_PORT);
  	    map.put(ENABLE_CERT_VALIDATE_UI_ATTR, CERT_VALIDATE_SETTING);
  	    map.put(ENABLE_JAGSKI_DEF_LABELS_UI_ATTR, JAGSKI_DEF_LABELS_SETTING);
  	    map.put(ENABLE_CLIENT_CERT_UI_ATTR, CLIENT_CERT_PUSH_SETTING);
  	    
        //read the parms into a JSON Object
        JSONObject json = new JSONObject(); //return object
        
    	Set<String> keys = map.keySet();
    	for (String key: keys)
    	{
    		json.put(key,  map.get(key));
    	}
    	
	    debug.trace("console", CLASS_NAME,  "getConfigFile", json.toString());
		debug.exit("console", CLASS_NAME, "getConfigFile()");

		return json.toString();
	}
	
    //***************************************************************************************
    
    private boolean updateConfigFile(HttpServletRequest request) throws KLMException, IOException
    {
    	// form_type decides which group of form_data keys is read and which store entries are
    	// written; an unrecognised type writes nothing and returns false. The boolean result is
    	// true only when a listener port value differs from the stored one.
    	debug.entry("console", CLASS_NAME, "updateConfigFile()");
        
        boolean serverRestart = false;
        
        // ****  DESERIALIZE based on type of page *****************
    	final String jsonFormParam = request.getParameter(FORM_DATA_PARAM);
    	// form_data is parsed as a JSON object of UI keys; a parse problem surfaces as an
    	// IOException from parse, which doPost does not turn into a failure reply.
    	JSONObject json = (JSONObject)JSONObject.parse(jsonFormParam);
      
        debug.trace("console", CLASS_NAME,  "updateConfigFile", request.getParameter(FORM_DATA_PARAM));


        String form_type_param = request.getParameter(FORM_TYPE_PARAM);
        
        //Write the json object values to the config file
        ConfigService cs = ConfigService.getInstance();
            
        //Audit Settings ***************************************************
        if(form_type_param.equals(FORM_TYPE_AUDIT))
        {
	        // Level mapping: "1" writes the five event types with "success,failure", "2" writes
	        // "all" with "success,failure", and "0" or any other value keeps the initial values,
	        // the five types with "failure" only.
	        String audit_level = json.get(AUDIT_LEVEL_UI_ATTR).toString();
	        String types = AUDIT_TYPES_OTHER;
	        String outcomes = AUDIT_OUTCOME_FAILURE;
	        
	        if(audit_level.equals(AUDIT_LEVEL_MEDIUM))
	        {
	        	types = AUDIT_TYPES_OTHER;
	        	outcomes = AUDIT_OUTCOME_SUCCESS_FAILURE;
	        }	        
	        else if(audit_level.equals(AUDIT_LEVEL_HIGH))
	        {
	        	types = AUDIT_TYPES_ALL;
	        	outcomes = AUDIT_OUTCOME_SUCCESS_FAILURE;
	        }
	        
	        // Both entries are always written together, so the readers always find a pair that
	        // maps back to one of the three levels.
	        cs.updateConfigEntry(AUDIT_EVENT_TYPES_ATTR, types);
	        cs.updateConfigEntry(AUDIT_EVENT_OUTCOME_ATTR, outcomes);

        }
        //KeyServing Port Settings **********************************************************
        else if(form_type_param.equals(FORM_TYPE_KEYSERVING_PORTS))
        {
        	// Current ports are read before anything is written so each submitted value can be
        	// compared with them; a missing stored port becomes "", so any submitted value counts
        	// as a change.
        	String tcpport = "";
    	    Object port_value = cs.getConfigEntry(TCP_PORT_ATTR);
    	  	    
    	    if(port_value != null && port_value.toString().length()>0)
    	    	tcpport = port_value.toString();

    	    String sslport = "";
    	    port_value = cs.getConfigEntry(SSL_PORT_ATTR);
    	  	    
    	    if(port_value != null && port_value.toString().length()>0)
    	    	sslport = port_value.toString();

    	    String kmipport = "";
    	    port_value = cs.getConfigEntry(KMIP_SSL_PORT_ATTR);
    	  	    
    	    if(port_value != null && port_value.toString().length()>0)
    	    	kmipport = port_value.toString();

          //if port is updated then need to restart server
            if(!tcpport.equals(json.get(TCP_PORT_UI_ATTR).toString()))
            {
        	    cs.updateConfigEntry(TCP_PORT_ATTR, json.get(TCP_PORT_UI_ATTR));
        	    serverRestart = true;
            }
            	    
    	    // Timeouts are written on every save, whether or not they changed, and never mark a
    	    // restart.
    	    cs.updateConfigEntry(TCP_TIMEOUT_ATTR, json.get(TCP_TIMEOUT_UI_ATTR));
    	    
            if(!sslport.equals(json.get(SSL_PORT_UI_ATTR).toString()))
            {
        	    cs.updateConfigEntry(SSL_PORT_ATTR, json.get(SSL_PORT_UI_ATTR));
        	    serverRestart = true;
            }
            	    
    	    cs.updateConfigEntry(SSL_TIMEOUT_ATTR, json.get(SSL_TIMEOUT_UI_ATTR));
    	    
            if(!kmipport.equals(json.get(KMIP_SSL_PORT_UI_ATTR).toString()))
            {
        	    cs.updateConfigEntry(KMIP_SSL_PORT_ATTR, json.get(KMIP_SSL_PORT_UI_ATTR));
        	    serverRestart = true;
            }
            	    

        }
        
      //KeyServing Parameters Settings *****************************************************
        else if(form_type_param.equals(FORM_TYPE_KEYSERVING_PARAMS))
        {
  
          // Each checkbox value is read as text; the tests below use contains, so any value
          // holding "on" as a substring counts as checked.
          String cert_validate = json.get(ENABLE_CERT_VALIDATE_UI_ATTR).toString();
          String jagski_def_labels = json.get(ENABLE_JAGSKI_DEF_LABELS_UI_ATTR).toString();
          String client_cert_push = json.get(ENABLE_CLIENT_CERT_UI_ATTR).toString();
          
          
          Boolean cert_validate_value = false;
          if(cert_validate.contains(CERT_VALIDATE_ENABLED))
        	  cert_validate_value = true;
          
  		  // Inverted mapping: a checked box stores false for the default-labels entry, an
  		  // unchecked box stores true.
  		  Boolean jagski_def_labels_value = true;
          if(jagski_def_labels.contains(JAGSKI_DEF_LABELS_ENABLED))
        	  jagski_def_labels_value = false;

  		  Boolean client_cert_push_value = false;
          if(client_cert_push.contains(CLIENT_CERT_PUSH_ENABLED))
        	  client_cert_push_value = true;

          // The three flags are stored as Boolean objects, while the readers compare their string
          // forms against "true".
          cs.updateConfigEntry(CERT_VALIDATE_ATTR, cert_validate_value);
  		  cs.updateConfigEntry(JAGSKI_DEF_LABELS_ATTR, jagski_def_labels_value);
  		  cs.updateConfigEntry(CLIENT_CERT_PUSH_ATTR, client_cert_push_value);


        }
        
        debug.exit("console", CLASS_NAME, "updateConfigFile()");
        return serverRestart;
    }
    
	//**************************************************************************************************

	private JSONObject getCurrentConfigSettings(String config_type)
	{
		// config_type selects which groups are added: "audit", "keyServingPorts" or
		// "keyServingParams" add one group each, "allParms" adds all three, and any other value
		// gives an empty object. Each group has its own try block that discards exceptions, so a
		// failure leaves that group's remaining values at their starting values while the other
		// groups are still read.
		debug.entry("console", CLASS_NAME, "getCurrentConfigSettings");
		
		//Get current config settings and return to browser
		JSONObject result = new JSONObject();
		
		if(config_type.equals(FORM_TYPE_AUDIT) || config_type.equals(FORM_TYPE_ALL_PARMS))
		{
	        // Starts as "notConfigured", so an exception from getInstance or the first read
	        // reports that value rather than a level.
	        String AUDIT_LEVEL = NOT_CONFIGURED;
	        
	        try {
	 	    	ConfigService cs = ConfigService.getInstance();

		    	//We will use these attributes together to determine the audit_level
		    	Object types = cs.getConfigEntry(AUDIT_EVENT_TYPES_ATTR);
		  	    Object outcomes = cs.getConfigEntry(AUDIT_EVENT_OUTCOME_ATTR);
		  	    
		        // Once both entries are read the level starts at "0", is raised by the same tests
		        // as in getConfigFile, and is set back to "notConfigured" when either entry is
		        // missing or empty; there is no template fallback here.
		        AUDIT_LEVEL = AUDIT_LEVEL_LOW; //low
		        if(types != null && types.toString().length()>0 && outcomes!= null && outcomes.toString().length()>0)
		        {
		            Collection eventTypes = Arrays.asList( types.toString().split(",") );
		            Collection eventOutcomes = Arrays.asList( outcomes.toString().split(",") );
		            
		            List l1_outcome = Arrays.asList( AUDIT_TYPES_OTHER.split(",") );
		            List l2_outcome = Arrays.asList( AUDIT_OUTCOME_SUCCESS_FAILURE.split(",") );

		            //Level Medium - types = runtime, authorization, authorization_terminate, resource_management, key_management, outcome = success, failure
		      	    if(eventTypes.containsAll(l1_outcome) && eventOutcomes.containsAll(l2_outcome))
		      	    	AUDIT_LEVEL = AUDIT_LEVEL_MEDIUM; //medium
		      	    //Level High - types = all, outcome = success, failure
		      	    else if(eventTypes.contains(AUDIT_TYPES_ALL) && eventOutcomes.containsAll(l2_outcome))
		    	    	AUDIT_LEVEL = AUDIT_LEVEL_HIGH; //high       	    	
		        }
		        else
		        {
			        //Config not configured yet
			        AUDIT_LEVEL = NOT_CONFIGURED;		        	
		        }
	    	} catch (Exception e)
	    	{
	    	}
	        
	    	result.put(AUDIT_LEVEL_UI_ATTR,  AUDIT_LEVEL);
		}
		if(config_type.equals(FORM_TYPE_KEYSERVING_PORTS) || config_type.equals(FORM_TYPE_ALL_PARMS))
		{
	    	// Each value stays "notConfigured" unless its own entry is non-empty, so a store error
	    	// part way through leaves the later values unset.
	    	String TCP_PORT = NOT_CONFIGURED;
	    	String TCP_TIMEOUT = NOT_CONFIGURED;
	    	String SSL_PORT = NOT_CONFIGURED;
	    	String SSL_TIMEOUT = NOT_CONFIGURED;
	    	String KMIP_PORT = NOT_CONFIGURED;
	    	
	    	try {
	 	    	ConfigService cs = ConfigService.getInstance();

	            
	        	Object port_value = cs.getConfigEntry(TCP_PORT_ATTR);
	
	      	    if(port_value != null && port_value.toString().length()>0)
	      	    {
	      	    	TCP_PORT = port_value.toString();
	      	    }

	      	    port_value = cs.getConfigEntry(TCP_TIMEOUT_ATTR);
	
	      	    if(port_value != null && port_value.toString().length()>0)
	      	    {
	      	    	TCP_TIMEOUT = port_value.toString();
	      	    }

	      	    port_value = cs.getConfigEntry(SSL_PORT_ATTR);
	      	  	    
	      	    if(port_value != null && port_value.toString().length()>0)
	      	    {
	      	    	SSL_PORT = port_value.toString();
	      	    }
	
	      	    port_value = cs.getConfigEntry(SSL_TIMEOUT_ATTR);	      	  	    
	      	    if(port_value != null && port_value.toString().length()>0)
	      	    {
	      	    	SSL_TIMEOUT = port_value.toString();
	      	    }

	      	    port_value = cs.getConfigEntry(KMIP_SSL_PORT_ATTR);
	      	  	    
	      	    if(port_value != null && port_value.toString().length()>0)
	      	    {
	      	    	KMIP_PORT = port_value.toString();
	      	    }

	    		
	    	} catch (Exception e)
	    	{
	    	}

	    	result.put(TCP_PORT_UI_ATTR,  TCP_PORT);
	    	result.put(TCP_TIMEOUT_UI_ATTR,  TCP_TIMEOUT);
	    	result.put(SSL_PORT_UI_ATTR,  SSL_PORT);
	    	result.put(SSL_TIMEOUT_UI_ATTR,  SSL_TIMEOUT);
	    	result.put(KMIP_SSL_PORT_UI_ATTR,  KMIP_PORT);

		}
		
		if(config_type.equals(FORM_TYPE_KEYSERVING_PARAMS) || config_type.equals(FORM_TYPE_ALL_PARMS))
		{
	    	// Unlike getConfigFile, this group reports "true"/"false" strings rather than "on" or
	    	// "". Any stored value other than "true" keeps the "false" starting value.
	    	String CERT_VALIDATE_SETTING = CERT_VALIDATE_OFF;
	  	  	// Starts as "true", which here stands for the checked box, and turns "false" only when
	  	  	// the stored default-labels entry is "true".
	  	  	String JAGSKI_DEF_LABELS_SETTING = JAGSKI_DEF_LABELS;
	  	  	String CLIENT_CERT_PUSH_SETTING = CLIENT_CERT_PUSH_OFF;

	    	try {
		    	ConfigService cs = ConfigService.getInstance();

		  	    Object cert_validate = cs.getConfigEntry(CERT_VALIDATE_ATTR);
		        
		  	    if(cert_validate != null && cert_validate.toString().length()>0)
		  	    {
		        	if(cert_validate.toString().equalsIgnoreCase(CERT_VALIDATE))
		        			CERT_VALIDATE_SETTING = CERT_VALIDATE;
		        }

		      
			    Object jagski_def_label = cs.getConfigEntry(JAGSKI_DEF_LABELS_ATTR);
		      
			    //Reported inverted: "false" when the default labels are used
			    if(jagski_def_label != null && jagski_def_label.toString().length()>0)
			    {
			    	if(jagski_def_label.toString().equalsIgnoreCase(JAGSKI_DEF_LABELS))
				    		JAGSKI_DEF_LABELS_SETTING = JAGSKI_DEF_LABELS_OFF;
			    }
	
			    Object client_cert = cs.getConfigEntry(CLIENT_CERT_PUSH_ATTR);
		      
			    if(client_cert != null && client_cert.toString().length()>0)
			    {
			    	if(client_cert.toString().equalsIgnoreCase(CLIENT_CERT_PUSH))
			    			CLIENT_CERT_PUSH_SETTING = CLIENT_CERT_PUSH;
			    }
			    
	    	} catch (Exception e)
	    	{
		    }


	    	// All three keys are always present in this group, holding either the read value or
	    	// its starting value.
	    	result.put(ENABLE_CERT_VALIDATE_UI_ATTR,  CERT_VALIDATE_SETTING);
	    	result.put(ENABLE_JAGSKI_DEF_LABELS_UI_ATTR,  JAGSKI_DEF_LABELS_SETTING);
	    	result.put(ENABLE_CLIENT_CERT_UI_ATTR,  CLIENT_CERT_PUSH_SETTING);

	    }

	    debug.trace("console", CLASS_NAME,  "getCurrentConfigSettings", result.toString());

		debug.exit("console", CLASS_NAME, "getCurrentConfigSettings()");

		return result;
	}

	//**************************************************************************************************
	private JSONObject userInitConfig()
	{
		// Marks the user's initial configuration as done by writing "true" to the store and
		// reports only "Success" or "Fail"; the exception itself is discarded.
		debug.entry("console", CLASS_NAME, "userInitConfig");

		//Get current config settings and return to browser
		JSONObject result = new JSONObject();

		String USER_INIT_CONFIG_STATUS = "Fail";
		try {
 	    	ConfigService cs = ConfigService.getInstance();

 	    	//set init config to true
 	    	cs.updateConfigEntry(USER_INIT_CONFIG_ATTR,  "true");
 	    	// Reached only when the update returns normally, so "Success" means the store accepted
 	    	// the write.
 	    	USER_INIT_CONFIG_STATUS = "Success";
    	} catch (Exception e)
    	{
        	USER_INIT_CONFIG_STATUS = "Fail";
		}
    	
    	//only return success or failure
    	result.put(USER_INIT_CONFIG_STATUS_ATTR,  USER_INIT_CONFIG_STATUS);

		return result;
		
	}
	
	//*******************************************************************************
	private String getAutoRestartConfig()
	{
		// Reports whether automatic restart after restore is enabled; the result is true unless
		// the stored entry is the string "false" in any letter case. Errors from the store, or a
		// stored value that is not a String and so fails the cast, are discarded and leave the
		// result true.
		debug.entry("console", CLASS_NAME, "getAutoRestartConfig");
		Object ar_object;
  	    boolean auto_restart_config = true;
		try {
 	    	ConfigService cs = ConfigService.getInstance();

 	    	ar_object = cs.getConfigEntry(AUTO_RESTART_CONFIG);
 	    	
 	    	String ar_config = (String) ar_object;
	        // A missing or empty entry keeps the default true, so only an explicit "false" turns
	        // the option off.
	        if(ar_config != null && ar_config.length()>0 && !ar_config.isEmpty())
	        {
	        	 if(ar_config.equalsIgnoreCase("false"))
	        	 auto_restart_config = false;
	        } 
    	} catch (Exception e)
    	{
		}
    	
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("autoRestartConfig", auto_restart_config);
        // The JSON text is wrapped in a JSONResult built with 0 and two empty strings, and the
        // string form of that wrapper is what the page receives.
        JSONResult jresult = new JSONResult(0, jsonObject.toString(), "", "");

	    debug.trace("console", CLASS_NAME,  "getAutoRestartConfig()", jresult.toString());

		return jresult.toString();
	}
	
    //**************************************************************************************************
    private String getResult(String type, String msgID, String msg_type, String __msg)
    {
    	// Failure reply for doPost: it carries the message fields plus the stored settings for the
    	// form type, re-read through getCurrentConfigSettings after the failed update.
    	JSONObject json = new JSONObject();
      	json.put(RESULT_CODE, RESULT_CODE_FAILURE);
      	json.put(MESSAGE_ID, msgID);
      	json.put(MESSAGE_TYPE, msg_type);
      	json.put(MESSAGE, __msg);
      	json.put("currentSettings", getCurrentConfigSettings(type));

    	return json.toString();
    }

    //**************************************************************************************************
    private String getResult(String type, boolean serverRestart)
    {
    	// Success reply for doPost: the restart flag tells the page whether a changed listener
    	// port needs a server restart, and currentSettings holds the values as stored after the
    	// update.
    	JSONObject json = new JSONObject();
      	json.put(RESULT_CODE, RESULT_CODE_SUCCESS);
      	json.put(SERVER_RESTART, serverRestart);
      	json.put("currentSettings", getCurrentConfigSettings(type));


    	return json.toString();
    }

    //**************************************************************************************************
    private void writeException(String msgId, String msgType, String __msg, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	 response.setHeader("Cache-Control", "no-store");
         response.setDateHeader("Expires", 0);
         ServletOutputStream out = response.getOutputStream();

         //Build the JSON object
     	JSONObject json = new JSONObject();
      	json.put(RESULT_CODE, RESULT_CODE_FAILURE);
      	json.put(MESSAGE_ID, msgId);
      	json.put(MESSAGE_TYPE, msgType);
      	json.put(MESSAGE, __msg);

        //Write the end result
     	out.print("/*" + json.toString() + "*/");
     	out.flush();
     	out.close();

    }   
    
}
