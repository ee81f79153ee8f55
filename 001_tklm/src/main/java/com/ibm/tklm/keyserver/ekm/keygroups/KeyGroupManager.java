/*
 * Serves key material in answer to key requests, either from a key group or from a single alias or
 * subject key identifier (SKI), and checks that the key suits the requesting device. One instance
 * is built through getInstance. Config, audit, service parameters and the key manager live in
 * static fields that the other methods read, so getInstance or init must run first. getKey first
 * tries getNextKey, which walks a group through the key manager and checks each candidate with
 * validateKey. Failing that, it resolves the alias in the data store, checks certificate or key
 * device types, and builds a KeyElement whose identifier string is derived with parseName.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.api.spi.impl.GroupServiceImpl;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;

public class KeyGroupManager {
	/**
	 * Static and shared by every caller; init sets it and refresh can replace it.
	 */
	private static Config dtConfig;
	private static Audit dtAudit;
	/**
	 * Assigned in the static block from table entry 0 and handed to the key manager by
	 * updateLastKeyServed.
	 */
	private static String keyStoreName;
	private static Crypto cryptoHelper = null;

	private static EkmKeyManager keyManager;

	private static final SKIDefinition x509SkiDefinition = SKIDefinitionFactory
			.newX509ExtensionSKIDefinition();
	private static final SKIDefinition sha1SkiDefinition = SKIDefinitionFactory
			.newSHA1PublicKeySKIDefinition();

	/**
	 * Builds the audit failure messages written by validateKey; each instance gets its own
	 * resource.
	 */
	private PropertyResource propertyResource = new PropertyResource(
			(String) (stringTable[82]));

	/**
	 * parseName splits on this character unless a backslash sits directly before it.
	 */
	public static final char COMPLEX_SEPARATOR_STR = ':';

	private static String className = KeyGroupManager.class.getName();
	private static KMSDebug debug;
	private static EkmService sparams;
	/**
	 * Created lazily and only inside the synchronized getInstance, so concurrent first calls build
	 * one instance.
	 */
	private static KeyGroupManager instance = null;

	/**
	 * Once an instance exists its arguments are ignored and init does not run again; refresh is
	 * the way to swap config and audit later.
	 */
	public static synchronized KeyGroupManager getInstance(Config config,
			Audit audit, EkmService sitParams) throws KLMException {
		if (instance != null) {
			return instance;
		} else {
			instance = new KeyGroupManager(config, audit, sitParams);
			return instance;
		}

	}

	private KeyGroupManager(Config config, Audit audit, EkmService sitParams)
			throws KLMException {
		super();
		init(config, audit, sitParams);
	}

	/**
	 * Can be called again, and each call overwrites the static config, audit, debug and service
	 * parameter fields for all callers. A null config or audit is rejected before any field
	 * changes. A null sitParams is accepted, although getNextKey later calls getPassword on it.
	 * Any failure getting the key manager is rethrown as a KLMException wrapping the cause.
	 */
	public void init(Config config, Audit audit, EkmService sitParams)
			throws KLMException {

		if (config == null || audit == null) {
			throw new KLMException((String) (stringTable[79]));
		}

		dtConfig = config;
		dtAudit = audit;
		debug = KMSDebug.getInstance();

		sparams = sitParams;
		try {
			keyManager = EkmKeyManager.getInstance();
			debug.trace((String) (stringTable[7]), className,
					(String) (stringTable[81]),
					(String) (stringTable[80]));
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new KLMException(e1);
		}

		debug.exit((String) (stringTable[7]), className,
				(String) (stringTable[81]) );
	}

	private void loadDefaultKeyStore() throws KLMException {
	}

	public KeyStore getDefaultKeyStore() throws KLMException {
		return null;
	}

	/**
	 * True only when the key manager finds the group for this alias and SKI and reports an active
	 * key in it; pw is not read.
	 */
	public boolean validateGroup(String alias, char[] pw, String ski)
			throws KLMException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {
		debug.entry((String) (stringTable[7]), className, (String) (stringTable[65]));
		
		if (keyManager.keyGroupExists(alias, ski)) {
			return keyManager.hasActiveKeyInGroup(alias, ski);
		} else {
			debug.exit((String) (stringTable[7]), className,(String) (stringTable[65]), 
					(String) (stringTable[64]));
			return false;
		}
	}
	
	
	
	/**
	 * Accepts only secret keys. In one configured mode the answer is just an algorithm-name match.
	 * Otherwise a key whose class matches a class loaded by name is accepted at once. Any other
	 * key must have one particular algorithm and an encoding of exactly 32 bytes. Rejections at
	 * the encoding stage write an audit failure event, and any exception yields false instead of
	 * propagating.
	 */
	public boolean validateKey(Key key) throws Exception {
		debug.entry((String) (stringTable[7]), className, (String) (stringTable[58]));
		byte[] rawKey = null;
		
		try{
			if(key == null){
				debug.trace((String) (stringTable[7]), className, 
						(String) (stringTable[58]), (String) (stringTable[57]));
				return false;
			}
			
			// only secret keys are accepted
			if(!(key instanceof SecretKey)){
				return false;
			}
			
			String keyAlg = key.getAlgorithm();
			debug.trace((String) (stringTable[7]), className, 
					(String) (stringTable[58]), (String) (stringTable[56])+ keyAlg );
			
			// A missing setting falls back to a default table value, so the comparison below never
			// sees null.
			String configuredValue = (String) dtConfig.get((String) (stringTable[55]));
			if(configuredValue == null){
				configuredValue = (String)(stringTable[36]);
			}
			
			// In this mode the algorithm check is final and the class and length checks below are
			// skipped.
			if(configuredValue.equalsIgnoreCase((String) (stringTable[35]))){
				if(keyAlg.equals((String) (stringTable[53]))){
					return true;
				}else{
					return false;
				}
			}
				
			try{				
				// The class is resolved by name at run time. If it can't be loaded, the exception
				// is only traced and the algorithm and length checks still decide.
				Class keyClass =  Class.forName((String) (stringTable[48]));
				
				if(keyClass.isInstance(key)){
					debug.trace((String) (stringTable[7]), className, 
							(String) (stringTable[58]), (String) (stringTable[62]));
					debug.trace((String) (stringTable[7]), className, 
							(String) (stringTable[58]), (String) (stringTable[61])+ key.getFormat());
					return true;
				}				
			}catch(ClassNotFoundException classEx){
				debug.trace((String) (stringTable[7]), className, 
						(String) (stringTable[58]), classEx);				
			}catch(Exception ex){
				debug.trace((String) (stringTable[7]), className, 
						(String) (stringTable[58]), ex);				
			}			
			
			// Only keys of this algorithm have their encoding read; for any other algorithm rawKey
			// stays null and the key is rejected below.
			if(keyAlg.equals((String) (stringTable[60]))){
				rawKey = key.getEncoded();
			}
					
			// A PKCS11Key gets its own formatted audit message with one inserted argument, and any
			// other key gets a plain message; both are rejected.
			if(rawKey == null){
				if(key instanceof PKCS11Key){
					//pkcs11 key type..
					writeAuditFailEvent( propertyResource.getFormattedString(
							(String) (stringTable[59]), new Object[] { (String) (stringTable[52]) }));
					return false;
				}
				else{
					writeAuditFailEvent( propertyResource
						.getString((String) (stringTable[51])));
				    return false;	
				}
			}
			
			// 32 is the only accepted length. A 16-byte key, for example, is audited with the
			// number 16 and rejected.
			if(rawKey.length == 32){
				debug.trace((String) (stringTable[7]), className, 
						(String) (stringTable[58]), (String) (stringTable[50]));
				return true;
			}else{
				debug.trace((String) (stringTable[7]), className, 
			             (String) (stringTable[58]), propertyResource
						.getString((String) (stringTable[49])));
				
				writeAuditFailEvent(propertyResource.getFormattedString(
						(String) (stringTable[54]), new Object[] { rawKey.length }));				
				return false;
			}			
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null when the alias is null, the group is missing, it has no active key or it lists
	 * no key IDs. Otherwise it asks the key manager for the next key to serve and stops at the
	 * first one whose stored material passes validateKey. getKeyElement then builds the result
	 * from that key's alias. A NoKeyToServeException passes through unchanged, while any other
	 * exception becomes a KLMException that keeps only the message. pw is not read.
	 */
	public KeyElement getNextKey(String alias, char[] pw, String ski)
			throws NoKeyToServeException, KLMException {
		debug.entry((String) (stringTable[7]), className, (String) (stringTable[72]) ,
				new Object[] { alias });
		try {			
			if(!defaultKeyStore())
				return null;
			
			Key key = null;
			KLMKeyGroup group = null;
			int keyNumber = 0;
			String keyAlias = null;

			if (alias == null) {
				debug.exit((String) (stringTable[7]), className,
						(String) (stringTable[72]));
				return null;
			} else {
				keyAlias = alias;
			}
			
			group = keyManager.getKeyGroup(alias, ski);
			if(group == null){
				debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
						(String) (stringTable[69]));
				debug.exit((String) (stringTable[7]), className,
						(String) (stringTable[72]));
			    return null;
			}else{
				debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
						(String) (stringTable[70])+keyAlias);
			}
			
			if(!keyManager.hasActiveKey(group)){
				debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
						(String) (stringTable[68])+keyAlias);
			    return null;
			}else{
				debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
						(String) (stringTable[66])+keyAlias);
			}
						
			
			List keyList = group.getKeyIDs();
			if(keyList == null || keyList.size()==0){
				debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
					      (String) (stringTable[74])+keyAlias);
				return null;
			}
			
			// ask the group for keys until a valid one is found, at most once per key in the group
			boolean foundKey = false;
			keyNumber = 0;
			// The counter limits calls, not distinct keys. With 3 key IDs and no key passing
			// validation, getNextKeyToServe is called 3 times and null is returned, even if the
			// same key came back each time.
			do{
			  KLMKey group_key = keyManager.getNextKeyToServe(alias,
					ski);
			  if(group_key != null){
				  debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
							(String) (stringTable[73]) + group_key.getAlias());
				  // Every record under the served alias is tried. The material lookup uses each
				  // record's own object type and takes the first entry of its result.
				  KLMKey[] keys = APIUtil.getDataStore().lookupKeyByAlias(group_key.getAlias(), (String) (stringTable[0]));
				  if(keys != null){
				  		for(int i=0; i<keys.length; i++){
				  			ObjectType objType = new ObjectType(new ObjectType.ObjectTypeValue(keys[i].getType()));
				  			KLMKey keyMap = APIUtil.getDataStore().getKeyMaterialByAlias(group_key.getAlias(), objType.getObjectType())[0];
				  			key = keyMap.getKeyMaterial();
				  			foundKey = validateKey(key);
				  			if(foundKey){
				  				// From here keyAlias names the served key instead of the group,
				  				// and getKeyElement looks that key up.
				  				keyAlias = group_key.getAlias();
				  				break;
				  			}
				  		   
				  		}
				  }
			  }			  
			  keyNumber ++;	   
			}while(!foundKey && keyNumber < keyList.size());
			
			if(!foundKey){
				debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
					      (String) (stringTable[68])+keyAlias);
				return null;
			}else{
				debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
					      (String) (stringTable[71])+keyAlias);
				// The group alias goes in as the ski argument of getKeyElement and the service
				// password as pw.
				return  getKeyElement(keyAlias,sparams.getPassword(), alias);
			}							
		} catch (NoKeyToServeException noserve) {
			debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]),
					(String) (stringTable[67]) + noserve);
			throw noserve;
		} catch (Exception ex) {
			debug.trace((String) (stringTable[7]), className, (String) (stringTable[72]), ex);
			throw new KLMException(ex.getMessage());
		}
		
	}

	private boolean defaultKeyStore() throws KLMException {
		boolean toReturn = true;		
		return toReturn;
	}

	/**
	 * Same as the four-argument form with no device, so the DS5K group check in getKey never runs.
	 */
	public KeyElement getKey(String alias, char[] pw, String ski)
			throws KLMException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, NoKeyToServeException,Exception {
		return getKey(alias, pw, ski, null);
	}

	/**
	 * Returns the group key from getNextKey when there is one. Its NoKeyToServeException is
	 * rethrown, but other failures there are only traced before the single-alias path is tried.
	 * That path resolves alias as a key alias, then as an X.509 extension SKI, then as a SHA-1
	 * public key SKI. It checks device types and loads key material under the result. It returns
	 * null when no key record exists under the resolved name.
	 */
	public KeyElement getKey(String alias, char[] pw, String ski, KLMDevice klmDevice)
			throws KLMException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, NoKeyToServeException,Exception {
		
		try{		
			debug.entry((String) (stringTable[7]), className, (String) (stringTable[11]),
					new Object[] { alias,ski });
			KeyElement nextKey = null;
			String groupKeyAlias = null;
			
			if(!defaultKeyStore())
				return nextKey;
						
			try{
				nextKey = getNextKey(alias, pw, ski);
				if(nextKey != null) return nextKey;
			}catch(NoKeyToServeException ne){
				throw ne;
			}catch(Exception ex){
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[11]), ex);
			}
			
			// _skiB ends as the resolved alias, or as the input alias when nothing resolved, and
			// names every lookup below.
			String _skiB = alias;// Default
			
			// resolve the alias, falling back to a lookup by SKI
			groupKeyAlias = alias;
			KLMKey[]  klmKeys = APIUtil.getDataStore().lookupKeyByAlias(alias, (String) (stringTable[0]));
			if(klmKeys == null){
			   // The probe key carries only the identifier being searched for; its X.509 field is
			   // cleared before the SHA-1 attempt so one identifier is set at a time.
			   KLMKey tmpKey = new KLMKey();
			   tmpKey.setX509ExtSKI(alias);
			   groupKeyAlias = APIUtil.getDataStore().getAliasBySKI(tmpKey);
			   if(groupKeyAlias == null){
				   //maybe sha1 key identifier is used 
				   tmpKey.setX509ExtSKI(null);
				   tmpKey.setSha1PubKeySKI(alias);
				   groupKeyAlias  = APIUtil.getDataStore().getAliasBySKI(tmpKey);
			   }
			}
						
			_skiB =	(groupKeyAlias == null)?alias:groupKeyAlias;
			
			boolean isGoodKey = true;
			
			if(groupKeyAlias == null){
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[11]), (String) (stringTable[23])+alias+(String) (stringTable[25]));
			}
			
			CertificateOperationService certService = ServiceFactory.getCertOperationService();
			KLMCertificate certificate = new KLMCertificate();			
			certificate.setAlias(_skiB);
			// The lookups and device-type updates below run as the server subject through action
			// objects, not as the caller.
			Subject subject = ContextManagerFactory.getInstance().getServerSubject();
			Collection<KLMCertificate> certificates = (Collection<KLMCertificate>)ContextManagerFactory.getInstance().
					runAsSpecified(subject, new CertificateLookupAction(this,certService,certificate));						
			
			DeviceService devService = ServiceFactory.getDeviceService();
			if(certificates == null || certificates.size() == 0){
				// no certificate for this alias: check the device type of the key instead
				KeyOperationService keyService = ServiceFactory.getKeyOperationService();
				KLMKey keyObj = new KLMKey();
				keyObj.setAlias(_skiB);
				Collection<KLMKey> keys = (Collection<KLMKey>) ContextManagerFactory.getInstance().
						runAsSpecified(subject, new KeyLookupAction(this, keyService,keyObj)); 
				if(keys != null && keys.size() != 0){
					for(Iterator it = keys.iterator(); it.hasNext();){
						KLMKey klmKey = (KLMKey)it.next();
						int klmkeyDeviceType = klmKey.getDeviceType();
						debug.trace((String) (stringTable[7]), className,
								(String) (stringTable[11]), (String) (stringTable[15])+klmKey.getAlias()
								+(String) (stringTable[8])+ klmkeyDeviceType);
					    // The requested type is looked up by ski alone, with no device passed in.
					    KLMDeviceType klmDeviceType = devService.lookupDeviceType(null, ski);
					    // Only the UUID and new type go into the update object. The local copy is
					    // changed too, so the mismatch test below compares against the newly
					    // claimed type.
					    if(klmDeviceType != null && klmkeyDeviceType == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()){
					    	// unknown device type: record the requested one in db.
					    	KLMKey _key = new KLMKey();
							_key.setUUID(klmKey.getUUID());
							_key.setDeviceType(klmDeviceType.getInstanceId());
							klmKey.setDeviceType(klmDeviceType.getInstanceId());
							ContextManagerFactory.getInstance().
							runAsSpecified(subject, new KeyDeviceTypeAction(this, keyService,_key));
							klmkeyDeviceType = klmKey.getDeviceType();
					    }
					    
					    // This group check runs only for the DS5K base family and only when a
					    // device was passed in; it throws NoKeyToServeException when access fails.
					    if(klmDeviceType != null && klmDeviceType.getBaseDeviceFamily() == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()
					    		&& klmDevice != null){
					      checkDS5KKeyAccess(klmDevice, klmKey);
					    }
					    
					    // A CONFLICTED key is never rejected for its type. Any other stored type
					    // must equal the requested instance id, so a stored 3 against a requested
					    // 5 throws.
					    if(klmDeviceType != null && klmkeyDeviceType != KLMDeviceType.DefaultDeviceType.
					    		CONFLICTED.ordinal()){
					    	if(klmkeyDeviceType != klmDeviceType.getInstanceId()){
					    		throw new NoKeyToServeException((String) (stringTable[13]));
					    	}
					    }
					    // Only the first key returned by the lookup is examined.
					    break;
					}
				}
				
			}else{
				// Certificates get the same UNKNOWN claim and type test as keys but no DS5K group
				// check, and only the first certificate is examined.
				for(Iterator it = certificates.iterator(); it.hasNext();){
					KLMCertificate cert = (KLMCertificate)it.next();
					int deviceType = cert.getDeviceType();
					debug.trace((String) (stringTable[7]), className,
							(String) (stringTable[11]), (String) (stringTable[28])+cert.getAlias()
							+(String) (stringTable[8])+ deviceType);
					
					
					KLMDeviceType klmDeviceType = devService.lookupDeviceType(null, ski);
					if(klmDeviceType != null && deviceType == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()){
						// unknown device type: record the requested one in db.
						KLMCertificate _cert = new KLMCertificate();
						_cert.setUUID(cert.getUUID());
						_cert.setDeviceType(klmDeviceType.getInstanceId());
						cert.setDeviceType(klmDeviceType.getInstanceId());
						ContextManagerFactory.getInstance().
						runAsSpecified(subject, new CertificateDeviceTypeAction(this,certService,_cert));
						deviceType = cert.getDeviceType();
					}
					if(klmDeviceType != null && deviceType != KLMDeviceType.DefaultDeviceType.
							CONFLICTED.ordinal()){
						if(deviceType != klmDeviceType.getInstanceId()){
					    	throw new NoKeyToServeException((String) (stringTable[13]));
					    }
					}
					break;
				}
			}			
		
			debug.trace((String) (stringTable[7]), className,
					(String) (stringTable[11]), (String) (stringTable[17])
							+ _skiB);

			// look the key material up by alias, then by either kind of SKI
			Key key = null;
			// Private-key material is preferred, symmetric material is used only when no private
			// entry exists, and only the first entry is taken.
			KLMKey[] keyMaps = APIUtil.getDataStore().getKeyMaterialByAlias( _skiB, ObjectType.ObjectTypes.PRIVATE_KEY);
			if(keyMaps == null){
				keyMaps = APIUtil.getDataStore().getKeyMaterialByAlias( _skiB, ObjectType.ObjectTypes.SYMMETRIC_KEY);
			}
			if(keyMaps != null){
			  KLMKey keyMap = keyMaps[0];
			  key = keyMap.getKeyMaterial();
			}
			// These SKI fallbacks query by the original alias, not by the resolved name.
			if (key == null) {
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[11]), (String) (stringTable[20]));
				KLMKey tmpKey = new KLMKey();
    			tmpKey.setX509ExtSKI(alias);
    			KLMKey tmpKeyObj = APIUtil.getDataStore().getKeyMaterialBySKI(tmpKey);
    			if(tmpKeyObj != null){
    			    key = tmpKeyObj.getKeyMaterial();
    			}
			}
			if (key == null) {
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[11]), (String) (stringTable[24]));
				KLMKey tmpKey = new KLMKey();
    			tmpKey.setSha1PubKeySKI(alias);
    			KLMKey tmpKeyObj = APIUtil.getDataStore().getKeyMaterialBySKI(tmpKey);
    			if(tmpKeyObj != null){
    			    key = tmpKeyObj.getKeyMaterial();
    			}
			}

			// Everything below needs a key record under the resolved name; without one, null is
			// returned and any material found above is dropped.
			if (APIUtil.getDataStore().lookupKeyByAlias(_skiB, (String) (stringTable[0]))!= null) {
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[11]), (String) (stringTable[26]));
				
				Provider provider = null;				
				// The certificate may be absent, leaving x509Cert null; provider and the chain
				// always stay null in the element.
				KLMCertificate kCert = APIUtil.getDataStore().getCertificateMaterialByAlias(_skiB);
				X509Certificate x509Cert = null;
				if(kCert != null){
					x509Cert = kCert.getCertificateMaterial();
				}
				Certificate[] certs = null;

				Date keyServedTime;
				
				try {
					// Check that the certificate is good
					KLMCertificate klmCertificate = APIUtil.getDataStore().lookupCertificateByAlias(_skiB, (String) (stringTable[0]));
					KLMKey[] privateKeyMaps = APIUtil.getDataStore().getKeyMaterialByAlias( _skiB, ObjectType.ObjectTypes.PRIVATE_KEY);
					// A stored certificate with no private key, or a key whose algorithm matches
					// either of two table values, marks the element as not good, but an element is
					// still returned.
					if(klmCertificate != null && privateKeyMaps==null){
						//a bad cert, cert exists but no private key stored.
						debug.trace((String) (stringTable[7]), className,
								(String) (stringTable[11]), (String) (stringTable[29]));
						isGoodKey = false;
					}else if (APIUtil.getDataStore().lookupKeyByAlias(_skiB, (String) (stringTable[0])) != null) {
						try{
						    Key _key = null;						   
						    KLMKey[] materialMaps = APIUtil.getDataStore().getKeyMaterialByAlias( _skiB, ObjectType.ObjectTypes.PRIVATE_KEY);
						    if(materialMaps == null){
						    	materialMaps = APIUtil.getDataStore().getKeyMaterialByAlias( _skiB, ObjectType.ObjectTypes.SYMMETRIC_KEY);
						    }
							if(materialMaps != null){
								_key = materialMaps[0].getKeyMaterial();							
								if((((String) (stringTable[9])).equals(_key.getAlgorithm()))||(((String) (stringTable[19])).equals(_key.getAlgorithm()))){
									//bad key
									debug.trace((String) (stringTable[7]), className,
											(String) (stringTable[11]), (String) (stringTable[22]));
									isGoodKey =false;		
								}
							}
						}catch(Exception iex){
							debug.trace((String) (stringTable[7]), className,
									(String) (stringTable[11]), iex.getMessage());
							throw new KeyStoreException(iex.getMessage());
						}							
						
					}
				} catch (Exception ex) {
					
					debug.trace((String) (stringTable[7]), className,
							(String) (stringTable[11]), ex);
					// The inner KeyStoreException is caught here too, so every failure in this
					// block leaves as a KLMException carrying only the message.
					throw new KLMException(ex.getMessage());
				} 
								
				
				// The served time is the initial date of the first record under the resolved name.
				keyServedTime  = APIUtil.getDataStore().lookupKeyByAlias(_skiB, (String) (stringTable[0]))[0].
						getInitialDate();
				String wwnkey = (String) ("");
				// A five-part name whose second and fourth parts match table values, ignoring
				// case, carries its identifier in the fifth part.
				String wwnValue[] = parseName(_skiB);
				
				if (wwnValue.length == 5 && isGoodKey){
					if(wwnValue[1].equalsIgnoreCase((String)(stringTable[27])) &&
							wwnValue[3].equalsIgnoreCase((String)(stringTable[30]))){
						    try{
							   // The fifth part is handled by length. Exactly 24 characters are
							   // upper-cased as they are, and longer parts are cut to their first
							   // 24. 21 characters, or at most 12, are converted by wwnToBytes and
							   // rendered as upper-case hex. Lengths 13 to 20, 22 and 23 throw, so
							   // a 30-character part, for example, yields its first 24 characters
							   // upper-cased.
							   if (wwnValue[4].length() == 24) {
									wwnkey = wwnValue[4].toUpperCase();
							   } else if (wwnValue[4].length() > 24) {
								wwnkey = wwnValue[4].substring(0, 24).toUpperCase();
							   } else if (wwnValue[4].length() == 21 || wwnValue[4].length()<=12) {
								String wwn = TKLMUtil.byteArrayToHexString(RequestHandler
										.wwnToBytes(wwnValue[4]));
									if(wwn != null){
										wwnkey = wwn.toUpperCase();
									}
							   }else{
								// unexpected identifier length
								throw new KeyStoreException((String) (stringTable[10]));
							   }
						    } catch (Exception ex) {
							debug.trace((String) (stringTable[7]), className,
									(String) (stringTable[12]), ex.getMessage());
							throw new KeyStoreException(ex.getMessage());
						    }
					}

				}else if (isGoodKey && wwnValue[0].length() == 21 || wwnValue[0].length()<=12){
					// Reached when the first condition fails; the first part is converted when it
					// is 21 characters and the key is good, or at most 12 characters whatever the
					// flag, and this hex is not upper-cased.
					String realWwn = TKLMUtil.byteArrayToHexString(RequestHandler.
							wwnToBytes(wwnValue[0]));
					wwnkey = realWwn;
				}
				
				// The element carries the caller's alias, the resolved name, the good-key flag and
				// the derived identifier.
				KeyElement nextKeyElements = new KeyElement(provider, x509Cert,
						certs, alias, false, key, false,
						isGoodKey,keyServedTime, _skiB,wwnkey);
				
	
				debug.exit((String) (stringTable[7]), className,
						(String) (stringTable[14]) + _skiB +(String) (stringTable[16])+ wwnkey);
				return nextKeyElements;

			} else {
				
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[11]), (String) (stringTable[18])
								+ _skiB + (String) (stringTable[21]));
				
				debug.exit((String) (stringTable[7]), className,
						(String) (stringTable[11]));
				return null;
			}
		}catch(Exception ex){
			
			debug.trace((String) (stringTable[7]), className,
					(String) (stringTable[11]), ex);
			throw ex;
		}

	}
	
	
	/**
	 * Builds the KeyElement for a key served from a group. alias names the key record, while ski,
	 * the group alias passed by getNextKey, is used only for the SKI fallbacks of the material
	 * lookup. The identifier comes from a fifth colon part of 24 or more characters (its first 24,
	 * upper-cased) or of exactly 21 (converted to hex); otherwise the whole alias is converted.
	 * The element is always marked good. It returns null when no key record exists, and later
	 * failures become a KLMException.
	 */
	private KeyElement getKeyElement(String alias, char[] pw, String ski) throws KLMException{
		debug.entry((String) (stringTable[7]), className, (String) (stringTable[3]),
				new Object[] { alias });
		KeyElement key = null;
		
		if(!defaultKeyStore())
			return key;
		
		String _skiB = alias;

		boolean isGoodKey = true;

		String[] wwnValueB = parseName(_skiB);

		String _key = (String) ("");
		
		if( wwnValueB.length == 5 && wwnValueB[4].length() >= 24){
			_key = wwnValueB[4].substring(0, 24).toUpperCase();
		}else if(wwnValueB.length == 5 && wwnValueB[4].length() == 21){
			_key = TKLMUtil.byteArrayToHexString(RequestHandler.wwnToBytes(wwnValueB[4].toUpperCase()));
		}else {
			_key = TKLMUtil.byteArrayToHexString(RequestHandler.wwnToBytes(_skiB));
		}
		
		debug.trace((String) (stringTable[7]), className,
				(String) (stringTable[3]), (String) (stringTable[1])+_key);
		
		try{
			if(APIUtil.getDataStore().lookupKeyByAlias(_skiB, (String) (stringTable[0]))== null){
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[3]), (String) (stringTable[2])+ _skiB);
				debug.exit((String) (stringTable[7]), className,
						(String) (stringTable[3]));
				return null;
			}else{
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[3]), (String) (stringTable[6]));
			}
			
			Provider provider = null;			
			KLMCertificate kCert = APIUtil.getDataStore().getCertificateMaterialByAlias(_skiB);
			X509Certificate x509Cert = null;
			if(kCert != null){
				x509Cert = kCert.getCertificateMaterial();
			}
			Certificate[] certs = null;

			Key _key1 = null;
			try {
				KLMKey[] keyMaps = APIUtil.getDataStore().getKeyMaterialByAlias( _skiB, ObjectType.ObjectTypes.PRIVATE_KEY);
				if(keyMaps == null){
					keyMaps = APIUtil.getDataStore().getKeyMaterialByAlias( _skiB, ObjectType.ObjectTypes.SYMMETRIC_KEY);
					
				}
				if(keyMaps != null){
				   _key1 = keyMaps[0].getKeyMaterial();	
				}
				debug.trace((String) (stringTable[7]), className,
						(String) (stringTable[3]), (String) (stringTable[5])+ _skiB);
				
				KLMKey tmpKey = new KLMKey();
				if (_key1 == null) {
	    			// The SKI fallbacks share one probe object, so the X.509 field is cleared
	    			// before the SHA-1 attempt.
	    			tmpKey.setX509ExtSKI(ski);    			
	    			KLMKey tmpKeyObj = APIUtil.getDataStore().getKeyMaterialBySKI(tmpKey);
	    			if(tmpKeyObj != null){
	    				_key1 = tmpKeyObj.getKeyMaterial();
	    			}
				}
				if(_key1 == null){
					tmpKey.setSha1PubKeySKI(ski);
					tmpKey.setX509ExtSKI(null);
					KLMKey tmpKeyObj = APIUtil.getDataStore().getKeyMaterialBySKI(tmpKey);
	    			if(tmpKeyObj != null){
	    			   _key1 = tmpKeyObj.getKeyMaterial();
	    			}
				}
			} catch (Exception ex) {
				// Lookup failures here are reported with a fixed table message, not the cause's
				// message.
				throw new KLMException((String) (stringTable[4]));
			}

			// The served time is the initial date of the first record under the alias.
			Date keyServedTime  = APIUtil.getDataStore().lookupKeyByAlias(_skiB, (String) (stringTable[0]))[0].
					getInitialDate();
			
			key = new KeyElement(provider, x509Cert,
					certs, _skiB, false, _key1, false, isGoodKey,keyServedTime, (String) (""),_key);

		}catch(Exception ex){
			throw new KLMException(ex);
		}		

		debug.exit((String) (stringTable[7]), className,
				(String) (stringTable[3]));
		return key;
	}

	/**
	 * A null argument leaves the current value in place, so one of config and audit can be swapped
	 * alone; the key manager and service parameters stay as they are.
	 */
	public void refresh(Config config, Audit audit) throws KLMException {
		debug.entry((String) (stringTable[7]), className, (String) (stringTable[63]));
		if (config != null) {
			dtConfig = config;
		}

		if (audit != null) {
			dtAudit = audit;
		}

		debug = KMSDebug.getInstance();

		debug.exit((String) (stringTable[7]), className, (String) (stringTable[63]));
	}

	/**
	 * Digests length bytes of input starting at offset, so hash(alg, data, 4, 8) covers data[4]
	 * through data[11]. The configured static provider is tried first and the default provider
	 * lookup second; a KLMException is thrown only when both fail.
	 */
	public byte[] hash(String algo, byte[] input, int offset, int length)
			throws KLMException {
		debug.entry((String) (stringTable[7]), className, (String) (stringTable[77]));
		MessageDigest hashDigest = null;
		// fall back to the default provider when the configured one fails
		try {
			hashDigest = MessageDigest.getInstance(algo, Crypto.getStaticProviderName());
		} catch (Exception e1) {
			debug.trace((String) (stringTable[76]), className,
					(String) (stringTable[77]), (String) (stringTable[75]) + e1.getMessage());
			try {
				hashDigest = MessageDigest.getInstance(algo);
			} catch (NoSuchAlgorithmException e) {
				debug.exit((String) (stringTable[76]), className,
						(String) (stringTable[77]), (String) (stringTable[78]) + e.getMessage());
				throw new KLMException(e1);
			}
		}

		hashDigest.update(input, offset, length);
		byte[] hash = hashDigest.digest();
		debug.exit((String) (stringTable[7]), className, (String) (stringTable[77]));
		return hash;

	}

	/**
	 * Holds the class's fixed texts by index; the static block below fills it once, before any
	 * instance or static method can use it.
	 */
	private static final String[] stringTable;
	static {
	      // every entry is unmasked by XOR with a repeating five-value key
	      String[] table = new String[83];
	      for (int nextIdx = 0; nextIdx < table.length; nextIdx++) {
	        String encoded = "";
	        char[] chars = encoded.toCharArray();
	        int len = chars.length;
	        int i = 0;
	        if (len > 0) do {
	          // The nested conditional picks the mask by i % 5, so positions 0 to 4 each use their
	          // own constant and the pattern repeats every five characters.
	          chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 'h' : '\031' : '\006' : '&' : '\030'));
	          i++;
	        } while (i < len);
	        // Interning lets equal entries share one String object.
	        table[nextIdx] = new String(chars).intern();
	      }
	      stringTable = table;
	      // keyStoreName can only be set here, once the table exists.
	      keyStoreName = (String) (stringTable[0]);
	}
	
	
	/**
	 * Splits on unescaped colons and drops empty parts. A backslash directly before a colon is
	 * removed and the colon stays in the current part, so a:b\:c::d gives a, b:c and d. An empty
	 * or separator-only name gives a zero-length array.
	 */
	protected static String[] parseName(String dnName) {
		Vector temp = new Vector();
		String name = dnName;
		int p_begin = 0;
		int p_end = 0;

		while (p_end < name.length()) {
			if (name.charAt(p_end) == COMPLEX_SEPARATOR_STR) {
				// Removing the backslash shortens the string by one, so p_end steps back onto the
				// kept colon, which the increment below then passes over.
				if (p_end > 0 && name.charAt(p_end - 1) == '\\') {
					// Ignore the preceeding escape and include the complex
					// character in the name
					name = name.substring(0, p_end - 1)
							+ name.substring(p_end, name.length());
					// Decrement the position
					p_end--;
				} else {
					if (p_begin < p_end)
						temp.addElement(name.substring(p_begin, p_end));
					p_begin = p_end + 1;
				}
			}
			p_end++;
		}

		// Adds the part after the last separator, if it is not empty.
		if (p_end == name.length())
			if (p_begin < p_end)
				temp.addElement(name.substring(p_begin, p_end));

		String[] ret = new String[temp.size()];
		temp.copyInto(ret);
		return ret;
	}
	
	/**
	 * Records a runtime failure event only when auditing is on for the category and event named by
	 * table entries. A null message becomes empty, and a KLMException from the audit is swallowed
	 * so the caller still returns normally.
	 */
	void writeAuditFailEvent(String evtMessage) {
		try	{
			if (evtMessage == null) {
				evtMessage = "";
			}
			if (dtAudit.isOn((String)(stringTable[47]), (String)(stringTable[46])) == true) {
				Runtime_Event  evt  = new Runtime_Event(this, (String)(stringTable[45]), evtMessage, false);
				dtAudit.record(evt);
			}
		} catch (KLMException e) {
			// ignored
		}
	}

	public void updateLastKeyServed(String alias, String ski, 
			int order) throws KLMException{
		
		// Passes the served position within the group to the key manager, tagged with
		// keyStoreName.
		keyManager.updateGroupLastActiveMember(alias, ski, order, keyStoreName);
	}
	
	/**
	 * Throws NoKeyToServeException unless the requesting device may use the key. The device is
	 * reloaded by serial number and its type's properties are read, and one property value turns
	 * the check off. Otherwise the key must belong to the key group named by the device's
	 * symmetric alias. When a second property matches a table value, the request WWN must also
	 * pass a check against the stored device. A missing group also throws.
	 */
	private void checkDS5KKeyAccess(KLMDevice klmDevice, KLMKey klmKey) throws KLMException, Exception{
		String sn = klmDevice.getSerialNumber();
		DeviceService devService = ServiceFactory.getDeviceService();
		Subject subject = ContextManagerFactory.getInstance().getServerSubject();
		KLMDevice dev = (KLMDevice)ContextManagerFactory.getInstance().
        runAsSpecified(subject, new DeviceLookupAction(this,devService, sn));
		int devTypeInstanceId = dev.getDeviceType();
        Properties devProperties = (Properties)ContextManagerFactory.getInstance().
        runAsSpecified(subject, new DevicePropertiesAction(this,devService, devTypeInstanceId));
        String propertyName = (String)(stringTable[34]);
        String propertyValue = null;
        if(devProperties != null){
			propertyValue = devProperties.getProperty(propertyName);
		}
        // a device type property can turn the access check off
        debug.trace((String)(stringTable[7]), className, (String)(stringTable[33]), 
        		(String)(stringTable[32])+propertyValue);
        // The check is skipped only on an exact, case-sensitive match; a missing property keeps it
        // on.
        if(propertyValue != null && ((String)(stringTable[36])).equals(propertyValue)) {
          return;
        }
 
		String groupName = dev.getSymAlias();
		String keyUuid = klmKey.getUUID();
		GroupServiceImpl service = new GroupServiceImpl();
		KLMGroup group = new KLMGroup();
		group.setGroupName(groupName);
		group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		KLMGroup keyGroup = service.getGroup(group);
			
		if(keyGroup != null){
			boolean isMember = service.memberExists(keyUuid, keyGroup.getUuid());
			if(!isMember){
				debug.trace((String)(stringTable[7]), className, (String)(stringTable[33]), 
						(String)(stringTable[31])+ sn + (String)(stringTable[44])+ klmKey.getAlias());
				throw new NoKeyToServeException((String)(stringTable[31])+sn+(String)(stringTable[44])+klmKey.getAlias());
			}else{
				String checkPropertyName = (String)(stringTable[41]);
				String checkPropertyValue = null;
				if(devProperties != null){
					checkPropertyValue = devProperties.getProperty(checkPropertyName);
				}
				debug.trace((String)(stringTable[7]), className, (String)(stringTable[33]), 
		        		(String)(stringTable[40])+checkPropertyValue);
				// Calling equalsIgnoreCase on the constant tolerates a null property value, which
				// leaves the WWN check off.
				if(((String)(stringTable[35])).equalsIgnoreCase(checkPropertyValue)){
					String wwn = klmDevice.getWwn();
					Boolean wwnValid = (Boolean)ContextManagerFactory.getInstance().
					runAsSpecified(subject, new DeviceWwnCheckAction(this, dev, wwn));						
					debug.trace((String)(stringTable[39]), className, (String)(stringTable[33]), 
			        		(String)(stringTable[38])+wwnValid);
					if(!wwnValid){
						debug.trace((String)(stringTable[7]), className, (String)(stringTable[33]), 
								(String)(stringTable[31])+sn+(String)(stringTable[37])+wwn);
						throw new NoKeyToServeException((String)(stringTable[31])+sn
								+(String)(stringTable[37])+wwn);
					}
				}
			}
		}else{
			debug.trace((String)(stringTable[7]), className, (String)(stringTable[33]), 
					(String)(stringTable[43])+groupName+(String)(stringTable[42]));
			throw new NoKeyToServeException((String)(stringTable[43])+groupName+(String)(stringTable[42]));
		}
	}
}
