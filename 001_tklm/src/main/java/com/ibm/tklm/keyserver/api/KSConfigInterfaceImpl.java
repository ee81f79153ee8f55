/*
 * Applies and removes key-server configuration properties held in a Config object. Each of the
 * four public mutators makes one pass over the passed Properties to sort its keys into an action
 * code. It then adds or deletes every key, writes the Config, and maps the action to a status
 * code. updateConfig and deleteConfig also trigger an EkmService reload or a full server refresh.
 * updateConfiguration and deleteConfiguration only trace, so the caller must handle any refresh.
 * All four are synchronized on the instance and use the static debug set by the constructor, so an
 * instance must be built before any call.
 */
package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.TKLMSSLInterface;
import com.ibm.tklm.common.ksinterface.KSConfigInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.keyserver.ekm.EKMServer;
import com.ibm.tklm.keyserver.ekm.EkmService;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Implements KSConfigInterface, and the class constants double as the action and status vocabulary
 * returned to callers.
 */
public class KSConfigInterfaceImpl extends KSConfigInterface
{

  /**
   * Positional table of trace texts, method names and keys: index 2 is the first argument of every
   * debug call, 1 and 22 name the update and delete methods, 18 names doRefreshServer, 19 is the
   * class name loaded reflectively there, and 20 is a key that delete requests refuse.
   */
  private static final String encodedStrings[] = {
      decode(""), // 0
      decode(""), // 1
      decode(""), // 2
      decode(""), // 3
      decode(""), // 4
      decode(""), // 5
      decode(""), // 6
      decode(""), // 7
      decode(""), // 8
      decode(""), // 9
      decode(""), // 10
      decode(""), // 11
      decode(""), // 12
      decode(""), // 13
      decode(""), // 14
      decode(""), // 15
      decode(""), // 16
      decode(""), // 17
      decode(""), // 18
      decode(""), // 19
      decode(""), // 20
      decode(""), // 21
      decode("") // 22
  };

  /**
   * Class name passed to every entry, trace and exit call.
   */
  static final String CLASSNAME = decode("");

  static Config config;

  /**
   * Shared across instances and reassigned by each constructor; methods dereference it without a
   * null check, so calling a mutator before any instance exists throws NullPointerException.
   */
  static KMSDebug debug;

  // KMS config Keys
  static final String CONFIG_KS = decode("");

  /**
   * TCP_PORT, SSL_PORT, KMIP_SSL_PORT and SSL_CERT share one rule during updates: a new key asks
   * for a server refresh and an existing one asks for a restart.
   */
  static final String TCP_PORT = decode("");

  static final String SSL_PORT = decode("");

  static final String KMIP_SSL_PORT = decode("");

  /**
   * Matched with contains during deletes, so any key holding this text as a substring requests a
   * restart.
   */
  static final String SSL = decode("");

  static final String SSL_CERT = decode("");

  static final String SYMMETRIC_KEYSET = decode("");

  /**
   * Values for GLOBAL_ALIAS1, GLOBAL_ALIAS2 and SSL_CERT are lowercased before they are stored.
   */
  static final String GLOBAL_ALIAS1 = decode("");

  static final String GLOBAL_ALIAS2 = decode("");

  static final String GLOBAL_DISK_ALIAS1 = decode("");

  static final String GLOBAL_DISK_ALIAS2 = decode("");

  /**
   * Every mutator refuses a request containing this key before changing the Config.
   */
  static final String ENC_KS_PASSWORD = decode("");

  static final String DEBUG_FILE = decode("");

  static final String JAG_GUI_STATUS = decode("");

  static final String LTO_GUI_STATUS = decode("");

  static final String DS8K_GUI_STATUS = decode("");

  static final String HW_PROT_SYMM_KEYS = decode("");

  static final String SPIKE_ALIAS = decode("");

  /**
   * Dependent settings removed together whenever a delete request contains CONFIG_KS, even if the
   * request does not list them.
   */
  static final String propsToDelete[] = { SSL_CERT, SYMMETRIC_KEYSET,
      GLOBAL_ALIAS1, GLOBAL_ALIAS2, GLOBAL_DISK_ALIAS1, HW_PROT_SYMM_KEYS,
      JAG_GUI_STATUS, LTO_GUI_STATUS, DS8K_GUI_STATUS, SPIKE_ALIAS };

  /** Constants to determine server/configuration update actions*/
  public static final int ACTION_REFRESH_SERVER = 1;

  /**
   * Action codes, chosen per request while scanning keys; 0 means no key was seen and matches no
   * switch case.
   */
  public static final int ACTION_REFRESH_CONFIG = 2;

  public static final int ACTION_REFRESH_CONFIG_RESTART_APP = 3;
  /**
   * Both delete methods return this action value directly as their result when the request holds
   * encodedStrings[20], so callers receive 4, a number no STATUS_ constant uses.
   */
  public static final int ACTION_NO_DELETE_DEFAULT_PROP = 4;

  /**
   * Status codes returned to callers; STATUS_RESTART_APP tells the caller a restart is needed for
   * the change to take effect.
   */
  public static final int STATUS_SUCCESS = 0;

  public static final int STATUS_FAIL = 1;

  public static final int STATUS_RESTART_APP = 2;
  public static final int STATUS_NO_DELETE_DEFAULT_PROP = 3;

  // Each character is XORed with a repeating five-value pattern
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask depends only on the character's position: position 7 gives 7 % 5 = 2, so it is
      // XORed with 108; because XOR undoes itself, calling decode twice returns the input.
      switch (i % 5) {
      case 0:
        mask = 85;
        break;
      case 1:
        mask = 110;
        break;
      case 2:
        mask = 108;
        break;
      case 3:
        mask = 98;
        break;
      default:
        mask = 28;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interned, so equal decoded texts share one instance; key comparisons still use equals.
    return new String(chars).intern();
  }

  /**
   * Construction only stores the debug singleton; no configuration is read here.
   */
  public KSConfigInterfaceImpl() throws KLMException
  {

    init();
  }

  private void init() throws KLMException
  {
    
    debug = KMSDebug.getInstance();

  }

  /**
   * Returns STATUS_SUCCESS, STATUS_RESTART_APP, or STATUS_FAIL when ENC_KS_PASSWORD is present;
   * any exception, including a ClassCastException from a non-String key, is traced and rethrown
   * wrapped in KLMException.
   */
  public synchronized int updateConfig(Properties props) throws KLMException
  {
    final String METHOD = encodedStrings[1];
    debug.entry(encodedStrings[2], CLASSNAME, METHOD);
    int returnCode = STATUS_SUCCESS;
    int action = ACTION_REFRESH_CONFIG;

    try {

      // Prints to standard output in addition to the debug trace.
      System.out.println(encodedStrings[16]);

      Config config = TKLMUtil.getConfig();
      Enumeration<Object> en = props.keys();
      debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[0]);

      // find out whether the KMS needs to be refreshed
      action = 0;

      //Set these keys lowercase before adding them to the config
      String key = null;
      // Lowercasing runs as its own pass before classification, so the stored values and the trace
      // output already see lowercase text; it changes the caller's Properties in place.
      while (en.hasMoreElements()) {
        key = (String) en.nextElement();

        if(key.equals(GLOBAL_ALIAS1) || key.equals(GLOBAL_ALIAS2) || key.equals(SSL_CERT)){
          props.setProperty(key, props.getProperty(key).toLowerCase());
        }
      }

      en = props.keys();
      while (en.hasMoreElements()) {
        key = (String) en.nextElement();
        debug.trace(encodedStrings[2], CLASSNAME, METHOD, (String) props.getProperty(key));
        // The current Config decides the action: a CONFIG_KS absent from it selects a server
        // refresh, overwriting any earlier choice, while an existing one selects a restart.
        if (key.equals(CONFIG_KS)) {
          if (config.get(key) == null) {
            debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[9] + key);
            action = ACTION_REFRESH_SERVER;
          }
          else {
            action = ACTION_REFRESH_CONFIG_RESTART_APP;
          }          
        }
        else if (key.equals(TCP_PORT) || key.equals(SSL_CERT)
            || key.equals(SSL_PORT) || key.equals(KMIP_SSL_PORT)) {
          if (config.get(key) == null) {
            debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[9] + key);
            // A new port or certificate key does not lower a restart already chosen by an earlier
            // key.
            if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
              action = ACTION_REFRESH_SERVER;
            }
          }
          else {
            debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[8]);
            action = ACTION_REFRESH_CONFIG_RESTART_APP;
          }          
        }
        else if (isDefaultUpdateKey(key)) {       
          action = ACTION_REFRESH_CONFIG_RESTART_APP;
        }
        else if (key.equals(ENC_KS_PASSWORD)) {
          //the keystore password cannot be set here; nothing is written
          debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[7] + key);
          // Returns before the write pass, so no key of the request is stored, although the
          // lowercasing pass has already altered the caller's Properties.
          return STATUS_FAIL;
        }
        else {
          // Any other key asks only for a config reload unless a restart was already chosen.
          if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
            action = ACTION_REFRESH_CONFIG;
          }
        }

      }

      debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[6] + action);

      en = props.keys();
      while (en.hasMoreElements()) {
        key = (String) en.nextElement();
        // Every key is copied, including those that chose the action; write persists them and
        // reload rereads the file before any refresh.
        config.add(key, props.get(key));
      }
      config.write();
      config.reload();

      // Example: TCP_PORT already configured plus one ordinary key gives
      // ACTION_REFRESH_CONFIG_RESTART_APP, so EkmService reloads and STATUS_RESTART_APP is
      // returned; empty Properties leave action at 0, so only the write and reload happen and
      // STATUS_SUCCESS is returned.
      switch (action) {

      case ACTION_REFRESH_SERVER:
        doRefreshServer();
        break;

      case ACTION_REFRESH_CONFIG:
        doRefreshConfig();
        break;

      case ACTION_REFRESH_CONFIG_RESTART_APP:
        doRefreshConfig();
        returnCode = STATUS_RESTART_APP;
        break;
      }

    }
    catch (Exception e) {
      debug.trace(encodedStrings[2], CLASSNAME, METHOD, e);
      action = ACTION_REFRESH_SERVER;
      throw new KLMException(e);
    }

    debug.exit(encodedStrings[2], CLASSNAME, METHOD);

    return returnCode;
  }

  /**
   * Same lowercasing, classification, refusal of ENC_KS_PASSWORD and write as updateConfig, but
   * the action is only traced; STATUS_RESTART_APP is still returned when a restart was chosen.
   */
  public synchronized int updateConfiguration(Properties props)
      throws KLMException
  {
    final String METHOD = encodedStrings[1];
    debug.entry(encodedStrings[2], CLASSNAME, METHOD);
    
    int returnCode = STATUS_SUCCESS;
    int action = ACTION_REFRESH_CONFIG;

    try {

      Config config = TKLMUtil.getConfig();
      Enumeration<Object> en = props.keys();
      debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[0]);

      // find out whether the server needs to be refreshed
      action = 0;

      //Set these keys lowercase before adding them to the config
      String key = null;
      while (en.hasMoreElements()) {
        key = (String) en.nextElement();

        if(key.equals(GLOBAL_ALIAS1) || key.equals(GLOBAL_ALIAS2) || key.equals(SSL_CERT)){
          props.setProperty(key, props.getProperty(key).toLowerCase());
        }
      }

      en = props.keys();
      while (en.hasMoreElements()) {
        key = (String) en.nextElement();

        debug.trace(encodedStrings[2], CLASSNAME, METHOD, (String) props.getProperty(key));
        if (key.equals(CONFIG_KS)) {
          if (config.get(key) == null) {
            debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[9] + key);
            action = ACTION_REFRESH_SERVER;
          }
          else {
            action = ACTION_REFRESH_CONFIG_RESTART_APP;
          }
        }
        else if (key.equals(TCP_PORT) || key.equals(SSL_CERT)
            || key.equals(SSL_PORT) || key.equals(KMIP_SSL_PORT)) {
          if (config.get(key) == null) {
            debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[9] + key);
            if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
              action = ACTION_REFRESH_SERVER;
            }
          }
          else {
            debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[8]);
            action = ACTION_REFRESH_CONFIG_RESTART_APP;
          }
        }
        else if (isDefaultUpdateKey(key)) {
          action = ACTION_REFRESH_CONFIG_RESTART_APP;
        }
        else if (key.equals(ENC_KS_PASSWORD)) {
          //the keystore password cannot be set here; nothing is written
          debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[7] + key);
          return STATUS_FAIL;
        }
        else {
          if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
            action = ACTION_REFRESH_CONFIG;
          }
        }

      }

      debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[6] + action);

      en = props.keys();
      while (en.hasMoreElements()) {
        key = (String) en.nextElement();
        config.add(key, props.get(key));
      }
      config.write();
      config.reload();

      switch (action) {

      case ACTION_REFRESH_SERVER:
        //Only a trace here, no refresh
        debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[5]);
        break;

      case ACTION_REFRESH_CONFIG:
        //Only a trace here, no refresh
        debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[4]);
        break;

      case ACTION_REFRESH_CONFIG_RESTART_APP:
        //Only a trace here, no refresh
        debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[3]);
        returnCode = STATUS_RESTART_APP;
        break;
      }
    }
    catch (Exception e) {
      debug.trace(encodedStrings[2], CLASSNAME, METHOD, e);
      action = ACTION_REFRESH_SERVER;
      throw new KLMException(e);
    }

    debug.exit(encodedStrings[2], CLASSNAME, METHOD);

    return returnCode;
  }

  /**
   * Works on the Config held by EkmService; the guard checks run during the classification pass
   * and return before anything is deleted, so a refused key leaves the whole request unapplied.
   */
  public synchronized int deleteConfig(Properties props) throws KLMException
  {
    final String METHOD = encodedStrings[22];
    int returnCode = STATUS_SUCCESS;
    debug.entry(encodedStrings[2], CLASSNAME, METHOD, new Object[] { props });
    int action = ACTION_REFRESH_CONFIG;

    try {
      Config config = EkmService.getInstance().getConfig();
      Enumeration<Object> en = props.keys();
      debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[21]);

      // find out whether the server needs to be refreshed
      action = 0;
      String key = null;
      while (en.hasMoreElements()) {

        key = (String) en.nextElement();

        if (key.equals(ENC_KS_PASSWORD)) {
          //the key to be deleted is not an appropriate key. returns...
          return STATUS_NO_DELETE_DEFAULT_PROP;
        }
        else if (isDefaultKey(key)) {
          //default properties can not be deleted.
          return STATUS_NO_DELETE_DEFAULT_PROP;
        }
        else if (key.equals(encodedStrings[20])) {
          // This early return also happens before any deletion.
          return ACTION_NO_DELETE_DEFAULT_PROP;
        }
        else if (key.equals(CONFIG_KS) || key.equals(TCP_PORT)
            || key.contains(SSL)) {
          // ACTION_REFRESH_SERVER is never chosen in this loop, so a delete at most reloads the
          // config.
          action = ACTION_REFRESH_CONFIG_RESTART_APP;
        }
        else {
          if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
            action = ACTION_REFRESH_CONFIG;
          }
        }
      }

      debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[6] + action);

      en = props.keys();
      while (en.hasMoreElements()) {
        // Each requested key is deleted by name, whether or not the Config holds it.
        config.delete((String) en.nextElement());
      }

      if (props.containsKey(CONFIG_KS)) {
        for (int i = 0; i < propsToDelete.length; i++) {
          config.delete(propsToDelete[i]);
        }
      }

      // Persists without a reload; doRefreshConfig then reloads through EkmService, and action 0
      // from empty Properties skips it and returns STATUS_SUCCESS.
      config.write();

      switch (action) {
      case ACTION_REFRESH_CONFIG:
        doRefreshConfig();
        break;

      case ACTION_REFRESH_CONFIG_RESTART_APP:
        doRefreshConfig();
        returnCode = STATUS_RESTART_APP;
        break;
      }

    }
    catch (Exception e) {
      debug.trace(encodedStrings[2], CLASSNAME, METHOD, e);
      action = ACTION_REFRESH_SERVER;
      throw new KLMException(e);
    }
    debug.exit(encodedStrings[2], CLASSNAME, METHOD, returnCode);
    return returnCode;
  }

  /**
   * Same guards, deletions and cascade as deleteConfig but on the Config from TKLMUtil, and with
   * no reload; STATUS_RESTART_APP is returned when a restart was chosen.
   */
  public synchronized int deleteConfiguration(Properties props)
      throws KLMException
  {
    final String METHOD = encodedStrings[22];
    int result = KSConfigInterfaceImpl.STATUS_SUCCESS;
    debug.entry(encodedStrings[2], CLASSNAME, METHOD, new Object[] { props });

    int action = KSConfigInterfaceImpl.ACTION_REFRESH_CONFIG;
    try {
      Config config = TKLMUtil.getConfig();
      Enumeration<Object> en = props.keys();
      debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[21]);

      // find out whether the server needs to be refreshed
      action = 0;
      String key = null;
      while (en.hasMoreElements()) {
        key = (String) en.nextElement();

        if (key.equals(ENC_KS_PASSWORD)) {
          //the key to be deleted is not an appropriate key. returns...
          result = KSConfigInterfaceImpl.STATUS_NO_DELETE_DEFAULT_PROP;
          return result;
        }
        else if (isDefaultKey(key)) {
          //default properties can not be deleted.
          result = KSConfigInterfaceImpl.STATUS_NO_DELETE_DEFAULT_PROP;
          return result;
        }
        else if (key.equals(encodedStrings[20])) {
          result = KSConfigInterfaceImpl.ACTION_NO_DELETE_DEFAULT_PROP;
          return result;
        }
        else if (key.equals(CONFIG_KS) || key.equals(TCP_PORT)
            || key.contains(SSL)) {
          action = KSConfigInterfaceImpl.ACTION_REFRESH_CONFIG_RESTART_APP;
        }
        else {
          if (action != KSConfigInterfaceImpl.ACTION_REFRESH_CONFIG_RESTART_APP) {
            action = KSConfigInterfaceImpl.ACTION_REFRESH_CONFIG;
          }
        }
      }

      debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[6] + action);

      en = props.keys();
      while (en.hasMoreElements()) {
        config.delete((String) en.nextElement());
      }

      if (props.containsKey(CONFIG_KS)) {
        for (int i = 0; i < propsToDelete.length; i++) {
          config.delete(propsToDelete[i]);
        }
      }

      config.write();

      switch (action) {
      case KSConfigInterfaceImpl.ACTION_REFRESH_CONFIG:
        //Only a trace here, no refresh
        debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[4]);
        break;

      case KSConfigInterfaceImpl.ACTION_REFRESH_CONFIG_RESTART_APP:
        //Only a trace here, no refresh
        debug.trace(encodedStrings[2], CLASSNAME, METHOD, encodedStrings[4]);
        result = KSConfigInterfaceImpl.STATUS_RESTART_APP;
        break;
      }
    }
    catch (Exception e) {
      debug.trace(encodedStrings[2], CLASSNAME, METHOD, e);
      action = KSConfigInterfaceImpl.ACTION_REFRESH_SERVER;
      throw new KLMException(e);
    }

    debug.exit(encodedStrings[2], CLASSNAME, METHOD, result);

    return result;
  }

  /**
   * True for table entries 12, 10, 17 and 14; delete requests containing any of them are refused
   * with STATUS_NO_DELETE_DEFAULT_PROP.
   */
  public boolean isDefaultKey(String key)
  {
    boolean result = true;
    if (key.equals(encodedStrings[12]) || key.equals(encodedStrings[10])
        || key.equals(encodedStrings[17])
        || key.equals(encodedStrings[14])) {
      return result;
    }
    else {
      result = false;
    }
    return result;
  }

  /**
   * True for entries 12, 10, 14, 13, 11 and 15; entries 12, 10 and 14 are also in isDefaultKey, so
   * those keys can be updated, which forces a restart, but never deleted.
   */
  public boolean isDefaultUpdateKey(String key)
  {
    boolean result = true;
    if (key.equals(encodedStrings[12]) || key.equals(encodedStrings[10])
        || key.equals(encodedStrings[14])
        || key.equals(encodedStrings[13])
        || key.equals(encodedStrings[11]) || key.equals(encodedStrings[15])) {
      return result;
    }
    else {
      result = false;
    }
    return result;
  }

  /**
   * Refreshes the EKMServer singleton first, then loads the class named by entry 19, creates it
   * with its no-argument constructor and refreshes it as a TKLMSSLInterface; failures in the
   * reflective step, such as a missing class or failed cast, are traced and rethrown as a
   * KLMException carrying only the message.
   */
  private synchronized void doRefreshServer() throws KLMException
  {
    EKMServer.getInstance().refreshAll();
    try {
      TKLMSSLInterface updatedSSLServer = null;
      updatedSSLServer = (TKLMSSLInterface) Class.forName(encodedStrings[19])
          .newInstance();
      updatedSSLServer.refreshAll();
    }
    catch (Exception e) {
      debug.trace(encodedStrings[2], CLASSNAME, encodedStrings[18], e);
      throw new KLMException(e.getMessage());
    }
  }

  /**
   * Used after the Config has been written, so the reload picks up the stored changes.
   */
  private synchronized void doRefreshConfig() throws KLMException
  {
    //refresh the config
    EkmService.getInstance().reload();
  }
}
