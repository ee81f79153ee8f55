/*
 * Performs the server's cryptographic work: digests, MACs, secret key generation, wrapping a
 * secret key under public keys and unwrapping it with a private key, rebuilding public and secret
 * keys, signature checks, symmetric encryption and destroying provider key objects. It obtains JCA
 * engines for one provider whose name the constructor picks from the EkmService configuration.
 * Seven methods branch on useProvider: when it is true they lock the shared provider object and
 * pass that Provider instance, otherwise they look the provider up by providerName. hmac,
 * verifyMac and sign use the default JCA provider search instead. Log texts, algorithm names and
 * class names come from stringTable, which is filled once during class initialization, before any
 * instance can exist.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.keyserver.ekm.EkmService;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * useParamSpec is private and only the constructor sets it, while providerName, provider and
 * useProvider have package visibility, so other code in this package can also read or set them.
 */
public class KeyCrypto {

    /**
     * Obtained from KMSDebug.getInstance as each instance is created; most failure paths call its
     * exit method with the exception text just before throwing.
     */
    private KMSDebug logger = KMSDebug.getInstance();

    /**
     * Class name passed to every logger call; it is assigned at the end of the static initializer,
     * so it is set before any constructor or method runs.
     */
    private static String CLASSNAME;

    /**
     * Name used for every name-based engine lookup; both constructor branches assign it, so it is
     * non-null after construction, and later checks compare it case-insensitively against table
     * entries to choose provider-specific behaviour.
     */
    String providerName = null;
    /**
     * Provider instance that is both used for lookups and locked on when useProvider is true; it
     * must then be non-null, because synchronizing on null throws NullPointerException.
     */
    Provider provider = null;
    /**
     * Chooses, in the seven branching methods, between the object path (lock provider, pass the
     * Provider instance) and the name path through providerName; it starts false.
     */
    boolean useProvider = false;
    /**
     * When true and providerName matches one of two table entries, generateKey and the name path
     * of unwrapKey initialize their engines with a reflectively built AlgorithmParameterSpec
     * instead of a plain init.
     */
    private boolean useParamSpec = false;
    /**
     * Starts false; isReady reports it.
     */
    private boolean ready = false;

    /**
     * Reads two values from the service configuration map: one picks the provider name and may
     * register the FIPS provider, the other turns the parameter-spec mode on or off.
     */
    public KeyCrypto(EkmService ekmService) throws KLMException
    {
        logger.entry(stringTable[1], CLASSNAME, stringTable[59]);
        // The cast assumes the configured value is a String, so a value of any other type throws
        // ClassCastException here; a missing value leaves fipsMode null and selects the non-FIPS
        // provider name.
        String fipsMode = (String) ekmService.getConfig().get(stringTable[58]);
        if (fipsMode != null && fipsMode.compareToIgnoreCase(stringTable[57]) == 0) {
        	providerName = stringTable[56];
        	// Security.addProvider appends the provider at the lowest preference, and it returns
        	// -1 without change when a provider of the same name is already installed, so building
        	// several instances does not register it twice.
        	Security.addProvider(new IBMJCEFIPS());
        } else {
            providerName = stringTable[55];
        }
        String paramSpecModeAsStr = (String) ekmService.getConfig().get(stringTable[54]);
        // A missing parameter-spec setting falls back to a table default, so the comparison below
        // never sees null.
        if (paramSpecModeAsStr == null) {
        	paramSpecModeAsStr = stringTable[53];
        }
        
        // Only a case-insensitive match with this one table value turns parameter specs on; any
        // other configured value turns them off.
        if (paramSpecModeAsStr.compareToIgnoreCase(stringTable[52]) == 0) {
        	/**
        	 * Use the AlgorithmParameterSpec
        	 */
        	logger.trace(stringTable[1], CLASSNAME, stringTable[59], stringTable[51]);
        	useParamSpec = true;
        } else {
        	logger.trace(stringTable[1], CLASSNAME, stringTable[59], stringTable[50]);
        	useParamSpec = false;
        }
        
        logger.exit(stringTable[1], CLASSNAME, stringTable[59]);
    }

    /**
     * Hashes the slice data[start, start+len) and returns the digest. Lookup first asks the
     * configured provider, and if that provider does not supply the algorithm, the default JCA
     * provider search is tried before giving up. An out-of-range start or len surfaces as the
     * unchecked exception MessageDigest.update throws, not as KLMException.
     */
    public byte[] digest(String algorithm, byte[] data, int start, int len) throws KLMException
    {
    	MessageDigest md = null;
    	Object providerLock = null;
    	if (useProvider) {
    		providerLock = provider;
    		// The lock covers lookup, update and digest, so every call through the shared provider
    		// object runs one at a time.
    		synchronized(providerLock) {
    			try {
    				md = MessageDigest.getInstance(algorithm, provider);
    			}
    			catch (NoSuchAlgorithmException nsaex) {
    				// Fallback lookup: the first provider in the JCA preference order that
    				// supplies the algorithm is used.
    				try {
    					md = MessageDigest.getInstance(algorithm);
    				} catch (NoSuchAlgorithmException defaultEx) {
    					logger.exit(stringTable[1], CLASSNAME, stringTable[60], stringTable[0] + defaultEx);
    					// When both lookups fail, the thrown KLMException wraps the first,
    					// provider-specific exception while the log records the second one.
    					throw new KLMException(nsaex);
    				}
    			}
    			md.update(data, start, len);
    			return md.digest();
    		}
    	} else {
        	try {
        		// Exception is caught here, not only NoSuchAlgorithmException, because the
        		// name-based overload also throws NoSuchProviderException when providerName is not
        		// registered; both cases are traced and then fall back to the default lookup.
        		md = MessageDigest.getInstance(algorithm, providerName);
        	} catch (Exception nsaex) {
        		logger.trace(stringTable[1], CLASSNAME, stringTable[60], stringTable[61] + nsaex);
        		try {
        			md = MessageDigest.getInstance(algorithm);
        		} catch (NoSuchAlgorithmException defaultEx) {
        			logger.exit(stringTable[1], CLASSNAME, stringTable[60], stringTable[0] + defaultEx);
        			throw new KLMException(nsaex);
        		}
        	}
            md.update(data, start, len);
            return md.digest();
    	}
    }

    /**
     * Creates a new secret key. On the object path a generator for table entry 42's algorithm is
     * sized to 256 bits and any other generator keeps provider defaults. On the name path the same
     * rule applies unless useParamSpec is set and providerName matches one of two table entries,
     * in which case a reflectively built spec initializes the generator. Lookup failures,
     * including Errors, become NoSuchAlgorithmException, and spec failures become KLMException.
     */
    SecretKey generateKey(String algorithm) throws KLMException, NoSuchAlgorithmException
    {
        KeyGenerator keyGen;
    	Object providerLock = null;
    	if (useProvider) {
    		providerLock = provider;
    		synchronized (providerLock) {
    			try {
    				keyGen = KeyGenerator.getInstance(algorithm, provider);
    			} catch (NoSuchAlgorithmException nsaex) {
    				logger.exit(stringTable[1], CLASSNAME, stringTable[34], stringTable[0] + nsaex);
    				// Only the message text is carried into the new exception.
    				throw new NoSuchAlgorithmException(nsaex.getMessage());
    			} catch (Error err) {
    				// Errors thrown during lookup are caught as well: each stack frame's text is
    				// appended followed by a newline, and the resulting trace is logged and put
    				// into the message of the thrown checked exception, which carries no cause.
    				String stackTrace = null;
    				StackTraceElement ste[] = err.getStackTrace();
    				for (int i=0; i < ste.length; i++) {
    					if (stackTrace == null) {
    						stackTrace = ste[i].toString()+ "\n";
    					} else {
    						stackTrace = stackTrace + ste[i].toString()+ "\n";
    					}
    				}
    				logger.trace(stringTable[1], CLASSNAME, stringTable[39], stringTable[18] + stackTrace);
    				logger.exit(stringTable[1], CLASSNAME, stringTable[39], stringTable[0] + err);
    				throw new NoSuchAlgorithmException(stackTrace + "\n" + err.getMessage());
    			}
    			// getAlgorithm returns the name exactly as it was passed to getInstance, so this
    			// case-sensitive equals depends on the caller's spelling matching the table value.
    			if (keyGen.getAlgorithm().equals(stringTable[42])) {
    	   			keyGen.init(256); 
    			}
    			return keyGen.generateKey();
    		}
    	} else {
    		// Name-based lookup; catching Exception covers both an unknown algorithm and an
    		// unregistered provider name.
    		try {
        		keyGen = KeyGenerator.getInstance(algorithm, providerName);
        	} catch (Exception nsaex) {
        		logger.exit(stringTable[1], CLASSNAME, stringTable[45], stringTable[0] + nsaex);
        		throw new NoSuchAlgorithmException(nsaex.getMessage());
        	} catch (Error err) {
				String stackTrace = null;
				StackTraceElement ste[] = err.getStackTrace();
				for (int i=0; i < ste.length; i++) {
					if (stackTrace == null) {
						stackTrace = ste[i].toString() + "\n";
					} else {
						stackTrace = stackTrace + ste[i].toString() + "\n";
					}
				}
				logger.trace(stringTable[1], CLASSNAME, stringTable[47], stringTable[18] + stackTrace);
				logger.exit(stringTable[1], CLASSNAME, stringTable[47], stringTable[0] + err.getMessage());
				throw new NoSuchAlgorithmException(stackTrace + "\n" + err.getMessage());
        	}
        	// Stays null unless the provider-specific branch below builds a spec; null selects the
        	// plain init branch further down.
        	AlgorithmParameterSpec aps = null;
        	
        	// The provider-name tests ignore case, while the algorithm test inside uses exact
        	// equals.
        	if (providerName.equalsIgnoreCase(stringTable[13]) 
        			|| providerName.equalsIgnoreCase(stringTable[11])) {
        		if (useParamSpec) {
    				if (keyGen.getAlgorithm().equals(stringTable[42])) {
    					logger.trace(stringTable[1], CLASSNAME, stringTable[36], stringTable[44] + 
    							providerName);
    					try {
        					// The spec class is loaded by name at run time, so this code needs no
        					// compile-time link to that class; a missing class or constructor is
        					// caught below and rethrown as KLMException.
        					Class<?> aspClass = Class.forName(stringTable[9]);
        					Class<?>[] argsClass = {int.class};
        					// The Integer is unboxed by reflection to fit the int parameter named
        					// in argsClass, so the chosen constructor receives 256.
        					Object[] argsObj =  {new Integer(256)};
        					/**
        					 * Notice here that we are casting back to AlgorithmParameterSpec.  This
        					 * is so that we can use specify the correct keyGen.init method later.
        					 */
        					aps = (AlgorithmParameterSpec)aspClass.getConstructor(argsClass).newInstance(argsObj);
    					} catch(Exception ex) {
            				logger.exit(stringTable[1], CLASSNAME, stringTable[48], stringTable[0] + ex);
            				throw new KLMException(ex);
    					}
    				} else {
    					logger.trace(stringTable[1], CLASSNAME, stringTable[33], stringTable[35] + 
    							providerName);
        				try {
            				// For every other algorithm the same class is built through its
            				// no-argument constructor, so no size is passed.
            				Class<?> aspClass = Class.forName(stringTable[9]);
            				Class<?>[] argsClass = new Class<?>[0];
            				Object[] argsObj =  new Object[0];
        					/**
        					 * Notice here that we are casting back to AlgorithmParameterSpec.  This
        					 * is so that we can use specify the correct keyGen.init method later.
        					 */
        					aps = (AlgorithmParameterSpec)aspClass.getConstructor(argsClass).newInstance(argsObj);
        				} catch(Exception ex) {
            				logger.exit(stringTable[1], CLASSNAME, stringTable[37], stringTable[0] + ex);
            				throw new KLMException(ex);
        				}
    				}
        		}
        	}

        	if (aps != null) {
				try {
					// Uses init(AlgorithmParameterSpec, SecureRandom) with a null SecureRandom; a
					// spec the generator rejects becomes KLMException.
					keyGen.init(aps, null);
				}
				catch (InvalidAlgorithmParameterException paex) {
					logger.exit(stringTable[1], CLASSNAME, stringTable[38], stringTable[0] + paex);
					throw new KLMException(paex);
				}        		
        	} else {
        		// Without a spec only table entry 42's algorithm is sized explicitly to 256 bits;
        		// other generators are left uninitialized, which in JCA means the provider's
        		// documented default initialization applies.
        		if (keyGen.getAlgorithm().equals(stringTable[42])) {
        			logger.trace(stringTable[1], CLASSNAME, stringTable[40], stringTable[41] + 
        					providerName);
        			keyGen.init(256);
        		} else {
        			/**
        			 * Nothing to initialize here.
        			 */
        			logger.trace(stringTable[1], CLASSNAME, stringTable[43], stringTable[46] + 
        					providerName);	
        		}	
        	}
        	// Each call returns a fresh key from a generator created for that call.
        	return keyGen.generateKey();

    	}
    }

    /**
     * Wraps one secret key under each public key in turn, so wrappedKeys[i] belongs to keys[i].
     * One Cipher for table entry 8's transformation is re-initialized for every key, and each init
     * resets its state, so earlier keys do not affect later ones. The first key that cannot be
     * used aborts the call with KLMException and no partial array is returned. An empty keys array
     * yields an empty result, but the cipher lookup still runs.
     */
    public byte[][] wrapKeys(PublicKey keys[], SecretKey secretKey) throws KLMException {
        byte[][] wrappedKeys = new byte[keys.length][];
        Cipher cipher = null;
    	Object providerLock = null;
    	if (useProvider) {
    		providerLock = provider;
    		synchronized (providerLock) {
    			try {
        			cipher = Cipher.getInstance(stringTable[8], provider);
    			} catch (Exception ex) {
    				logger.exit(stringTable[1], CLASSNAME, stringTable[25], stringTable[0] + ex);
    				// Only the message text of the lookup failure is passed to the KLMException.
    				throw new KLMException(ex.getMessage());
    			} catch (Error err) {
    				// Same Error handling as generateKey: the joined stack trace is logged and
    				// becomes part of the exception message.
    				String stackTrace = null;
    				StackTraceElement ste[] = err.getStackTrace();
    				for (int i=0; i < ste.length; i++) {
    					if (stackTrace == null) {
    						stackTrace = ste[i].toString() + "\n";
    					} else {
    						stackTrace = stackTrace + ste[i].toString() + "\n";
    					}
    				}
    				logger.trace(stringTable[1], CLASSNAME, stringTable[24], stringTable[18] + stackTrace);
    				logger.exit(stringTable[1], CLASSNAME, stringTable[24], stringTable[0] + err.getMessage());
    				throw new KLMException(stackTrace + "\n" + err.getMessage());
    			}
        		for (int i = 0; i < keys.length; i++) {
                    try {
                        // WRAP_MODE with a public key; a key of the wrong type or size throws
                        // InvalidKeyException, which the catch below turns into KLMException.
                        cipher.init(Cipher.WRAP_MODE, keys[i]);
                        wrappedKeys[i] = cipher.wrap(secretKey);
                    } catch (Exception ex) {
                        logger.exit(stringTable[1], CLASSNAME, stringTable[29], stringTable[0] + ex);
                        throw new KLMException(ex.getMessage());
                    }                    			
        		}
    		}
    	} else {
        	try {
        		// Name path: same transformation, looked up through providerName, with no lock
        		// held.
        		cipher = Cipher.getInstance(stringTable[8], providerName);
        	} catch (Exception ex) {
        		logger.exit(stringTable[1], CLASSNAME, stringTable[28], stringTable[0] + ex);
        		throw new KLMException(ex.getMessage());
        	} catch (Error err) {
				String stackTrace = null;
				StackTraceElement ste[] = err.getStackTrace();
				for (int i=0; i < ste.length; i++) {
					if (stackTrace == null) {
						stackTrace = ste[i].toString() + "\n";
					} else {
						stackTrace = stackTrace + ste[i].toString() + "\n";
					}
				}
				logger.trace(stringTable[1], CLASSNAME, stringTable[27], stringTable[18] + stackTrace);
				logger.exit(stringTable[1], CLASSNAME, stringTable[27], stringTable[0] + err.getMessage());
				throw new KLMException(stackTrace + "\n" + err.getMessage());
        	}
            // Same per-key loop as the object path; the two paths differ only in lookup and
            // locking.
            for (int i = 0; i < keys.length; i++) {
                try {
                    cipher.init(Cipher.WRAP_MODE, keys[i]);
                    wrappedKeys[i] = cipher.wrap(secretKey);
                } catch (Exception ex) {
                    logger.exit(stringTable[1], CLASSNAME, stringTable[26], stringTable[0] + ex);
                    throw new KLMException(ex.getMessage());
                }
            }
    	}
        return wrappedKeys;

    }

    /**
     * Recovers a secret key from wrapped bytes with a private key. keyType is the algorithm name
     * the recovered key carries, and Cipher.SECRET_KEY makes unwrap build a secret key, which is
     * why the SecretKey cast holds. Lookup and Error handling match wrapKeys; only the name path
     * can add a parameter spec.
     */
    public SecretKey unwrapKey(byte[] data, PrivateKey unwrapKey, String keyType) throws KLMException
    {
        SecretKey unwrappedKey = null;
        Cipher cipher = null;
    	Object providerLock = null;
    	if (useProvider) {
        	providerLock = provider;
        	synchronized (providerLock) {
        		try {
        			cipher = Cipher.getInstance(stringTable[8], provider);
        		} catch (Exception ex) {
            		logger.exit(stringTable[1], CLASSNAME, stringTable[7], stringTable[0] + ex);
            		throw new KLMException(ex.getMessage());
            	} catch (Error err) {
    				String stackTrace = null;
    				StackTraceElement ste[] = err.getStackTrace();
    				for (int i=0; i < ste.length; i++) {
    					if (stackTrace == null) {
    						stackTrace = ste[i].toString() + "\n";
    					} else {
    						stackTrace = stackTrace + ste[i].toString() + "\n";
    					}
    				}
    				logger.trace(stringTable[1], CLASSNAME, stringTable[6], stringTable[18] + stackTrace);
    				logger.exit(stringTable[1], CLASSNAME, stringTable[6], stringTable[0] + err);
    				throw new KLMException(stackTrace + "\n" + err.getMessage());
            	}
				try {
		            // The object path always initializes with the key alone, whatever useParamSpec
		            // says.
		            cipher.init(Cipher.UNWRAP_MODE, unwrapKey);
		            unwrappedKey = (SecretKey) cipher.unwrap(data, keyType, Cipher.SECRET_KEY);
				} catch (Exception ex) {
		            logger.exit(stringTable[1], CLASSNAME, stringTable[17], stringTable[0] + ex);
		            throw new KLMException(ex.getMessage());
				}
        	}
    	} else {
        	try {
        		cipher = Cipher.getInstance(stringTable[8], providerName);
        	} catch (Exception ex) {
        		logger.exit(stringTable[1], CLASSNAME, stringTable[16], stringTable[0] + ex);
        		throw new KLMException(ex.getMessage());
        	} catch (Error err) {
				String stackTrace = null;
				StackTraceElement ste[] = err.getStackTrace();
				for (int i=0; i < ste.length; i++) {
					if (stackTrace == null) {
						stackTrace = ste[i].toString() + "\n";
					} else {
						stackTrace = stackTrace + ste[i].toString() + "\n";
					}
				}
				logger.trace(stringTable[1], CLASSNAME, stringTable[15], stringTable[18] + stackTrace);
				logger.exit(stringTable[1], CLASSNAME, stringTable[15], stringTable[0] + err.getMessage());
				throw new KLMException(stackTrace + "\n" + err.getMessage());
        	}
    		try {
            	// A spec is used only when useParamSpec is on and providerName matches the same
            	// two table entries checked in generateKey; otherwise the private key alone
            	// initializes the cipher.
            	if ((providerName.equalsIgnoreCase(stringTable[13]) || 
            	        providerName.equalsIgnoreCase(stringTable[11])) && useParamSpec) {
            		logger.trace(stringTable[1], CLASSNAME, stringTable[14], stringTable[12]);
            		Class<?> aspClass = Class.forName(stringTable[9]);
            		Class<?>[] argsClass = new Class<?>[0];
            		Object[] argsObj = new Object[0];
            		// The spec comes from the no-argument constructor of table entry 9's class, as
            		// in generateKey's non-256 branch, with a null SecureRandom; reflection
            		// failures are caught together with unwrap failures below.
            		cipher.init(Cipher.UNWRAP_MODE, unwrapKey, (AlgorithmParameterSpec)aspClass.getConstructor(argsClass).newInstance(argsObj), null);
            	} else {
            		cipher.init(Cipher.UNWRAP_MODE, unwrapKey);
            	}
				unwrappedKey = (SecretKey) cipher.unwrap(data, keyType, Cipher.SECRET_KEY);
			} catch (Exception ex) {
	            logger.exit(stringTable[1], CLASSNAME, stringTable[10], stringTable[0] + ex);
	            throw new KLMException(ex.getMessage());
			}
    	}
        return unwrappedKey;
    }

    /**
     * Rebuilds a public key from its X.509 SubjectPublicKeyInfo encoding with a KeyFactory for
     * table entry 8, the same name wrapKeys and unwrapKey pass to Cipher. The RSAPublicKey cast is
     * inside the try, so a key of another type ends as KLMException just like a malformed
     * encoding.
     */
    RSAPublicKey generatePublicKey(X509EncodedKeySpec x509EncodedKeySpec) throws KLMException
    {
        RSAPublicKey pubKey = null;
        KeyFactory keyFac;
    	Object providerLock = null;
    	if (useProvider) {
        	providerLock = provider;
        	synchronized (providerLock) {
        		try {
        			keyFac = KeyFactory.getInstance(stringTable[8], provider);
        			pubKey = (RSAPublicKey)keyFac.generatePublic(x509EncodedKeySpec);
        		}
        		catch (Exception ex) {
        			logger.exit(stringTable[1], CLASSNAME, stringTable[23], stringTable[0] + ex);
        			throw new KLMException(ex.getMessage());
        		}
        	}
    	} else {
    		try {
    			keyFac = KeyFactory.getInstance(stringTable[8], providerName);
    			pubKey = (RSAPublicKey)keyFac.generatePublic(x509EncodedKeySpec);
    		}
    		catch (Exception ex) {
    			logger.exit(stringTable[1], CLASSNAME, stringTable[22], stringTable[0] + ex);
    			throw new KLMException(ex.getMessage());
    		}
    	}

        return pubKey;
    }

    /**
     * Turns a SecretKeySpec into a provider-specific SecretKey through a SecretKeyFactory for the
     * given algorithm; any failure, including a spec the factory does not accept, becomes
     * KLMException with the message only.
     */
    SecretKey generateSecret2(String algorithm, SecretKeySpec j8760AESSpec) throws KLMException
    {
        SecretKey secretKey = null;
        SecretKeyFactory skf;
    	Object providerLock = null;

		if (useProvider) {
        	providerLock = provider;
        	synchronized (providerLock) {
        		try {
        			skf = SecretKeyFactory.getInstance(algorithm, provider);
        			secretKey = skf.generateSecret(j8760AESSpec);
        		} 		catch (Exception ex) {
        			logger.exit(stringTable[1], CLASSNAME, stringTable[3], stringTable[0] + ex);
        			throw new KLMException(ex.getMessage());
        		}
        	}
        } else {
        	try {
        		skf = SecretKeyFactory.getInstance(algorithm, providerName);
        		secretKey = skf.generateSecret(j8760AESSpec);
        	} 		catch (Exception ex) {
        		logger.exit(stringTable[1], CLASSNAME, stringTable[2], stringTable[0] + ex);
        		throw new KLMException(ex.getMessage());
        	}
        }

        return secretKey;
    }

    /**
     * @return the providerName
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * Checks signature against the whole data array using serverPublicKey. A signature that simply
     * does not match returns false; only lookup, key or encoding problems throw KLMException. Both
     * branches log failures under the same table entry.
     */
    public boolean verifySignature(PublicKey serverPublicKey,
            String algorithm, byte[] signature, byte[] data)
    throws KLMException
    {
        int result = 0;
    	Object providerLock = null;
    	if (useProvider) {
        	providerLock = provider;
        	synchronized (providerLock) {
        		try {
        			Signature sig = Signature.getInstance(algorithm, provider);
        			sig.initVerify(serverPublicKey);
        			sig.update(data);
        			return sig.verify(signature);
        		} catch (Exception ex) {
        			logger.exit(stringTable[1], CLASSNAME, stringTable[21], stringTable[0] + ex);
        			throw new KLMException(ex.getMessage());
        		}
        	}
    	} else {
    		try {
    			Signature sig = Signature.getInstance(algorithm, providerName);
    			sig.initVerify(serverPublicKey);
    			sig.update(data);
    			return sig.verify(signature);
    		} catch (Exception ex) {
    			logger.exit(stringTable[1], CLASSNAME, stringTable[21], stringTable[0] + ex);
    			throw new KLMException(ex.getMessage());
    		}
    	}
    }

    /**
     * Computes a MAC over the slice data[start, start+len). The Mac comes from the default JCA
     * provider search, not from providerName or provider. The raw key bytes are labelled with the
     * MAC algorithm name itself; SecretKeySpec rejects null or empty key bytes with
     * IllegalArgumentException, which the catch turns into KLMException.
     */
    public byte[] hmac(String algorithm, byte[] secretKeyBytes, byte[] data, int start, int len)
    throws KLMException
    {
    	Object providerLock = null;
    	try {
    		SecretKeySpec sk = new SecretKeySpec(secretKeyBytes, algorithm);
    		Mac mac = Mac.getInstance(algorithm);
    		mac.init(sk, null);
            mac.update(data, start, len);
            return mac.doFinal();
    	} catch (Exception ex) {
    		logger.exit(stringTable[1], CLASSNAME, stringTable[49], stringTable[0] + ex);
    		throw new KLMException(ex.getMessage());
    	}
    }

    /**
     * Recomputes a MAC over all of data with secretKeyBytes and compares it with mac. The key and
     * MAC algorithm names are table entries 64 and 63, and the Mac comes from the default provider
     * search. A mismatch returns false; only setup failures throw.
     */
    public boolean verifyMac(String algorithm, byte[] secretKeyBytes, byte[] data, byte[] mac)
    throws KLMException
    {
        boolean result = true;
    	Object providerLock = null;
    	try {
    		SecretKeySpec sk = new SecretKeySpec(secretKeyBytes, stringTable[64]);
    		Mac macGen = Mac.getInstance(stringTable[63]);
    		macGen.init(sk, null);
            macGen.update(data);
            byte[] derivedMac = macGen.doFinal();
            // MessageDigest.isEqual compares the two arrays byte by byte, and arrays of different
            // length never match.
            if (!MessageDigest.isEqual(mac, derivedMac)) {
            	result = false;
            }
    	} catch (Exception ex) {
    		logger.exit(stringTable[1], CLASSNAME, stringTable[62], stringTable[0] + ex);
    		throw new KLMException(ex.getMessage());
    	}
    	return result;
    }

    /**
     * Encrypts data with a cipher found through providerName and an IV the cipher picks for
     * itself, returning two rows: row 0 holds the ciphertext and row 1 the IV. Callers must keep
     * row 1 to decrypt, because init receives only the key.
     */
    public byte[][] encryptWithIv(String algorithm, SecretKey key, byte[] data, boolean applyPaddingFlag) throws KLMException
    {
        byte[] cipherText = null;
        byte[] iv = null;
        Cipher cipher = null;
		byte[][] cipherTextAndIV = new byte[2][];

    	try {
    		// Always a name-based lookup; this method has no useProvider branch or lock.
    		cipher = Cipher.getInstance(algorithm, providerName);
    	} catch (Exception ex) {
    		logger.exit(stringTable[1], CLASSNAME, stringTable[65], stringTable[0] + ex);
    		throw new KLMException(ex.getMessage());
    	} catch (Error err) {
			String stackTrace = null;
			StackTraceElement ste[] = err.getStackTrace();
			for (int i=0; i < ste.length; i++) {
				if (stackTrace == null) {
					stackTrace = ste[i].toString() + "\n";
				} else {
					stackTrace = stackTrace + ste[i].toString() + "\n";
				}
			}
			logger.trace(stringTable[1], CLASSNAME, stringTable[66], stringTable[18] + stackTrace);
			logger.exit(stringTable[1], CLASSNAME, stringTable[66], stringTable[0] + err.getMessage());
			throw new KLMException(stackTrace + "\n" + err.getMessage());
    	}
		if (applyPaddingFlag) {
			int dataLength = data.length;
	     	int remainder = 0;
	     	byte[] tail = null;
     		if ((remainder = dataLength % 16) != 0) {
     			tail = new byte[remainder];
     			int tailNum = 1;
     			for (int i = 0; i < remainder-1; i++) {
     				tail[i] = (byte)tailNum++;
     			}
     			tail[remainder-1] = 0;
     		}
     	 	byte[] paddedData = new byte[dataLength+remainder];
     		System.arraycopy(data, 0, paddedData, 0, dataLength);
     		if (remainder != 0) {
     			System.arraycopy(tail, 0, paddedData, dataLength, remainder);
     		}
		} else {
     		byte[] paddedData = new byte[data.length];
     		System.arraycopy(data, 0, paddedData, 0, data.length);
		}
        try {
            // Initializing with the key alone lets the provider generate a random IV for IV-based
            // modes, and getIV after init returns that IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherText = cipher.doFinal(data);
            iv = cipher.getIV();
        } catch (Exception ex) {
            logger.exit(stringTable[1], CLASSNAME, stringTable[26], stringTable[0] + ex);
            throw new KLMException(ex.getMessage());
        }
    	// Both results are copied into newly allocated rows before the array is returned.
    	cipherTextAndIV[0] = new byte[cipherText.length];
		cipherTextAndIV[1] = new byte[iv.length];
        System.arraycopy(cipherText, 0, cipherTextAndIV[0], 0, cipherText.length);
        System.arraycopy(iv, 0, cipherTextAndIV[1], 0, iv.length);
        return cipherTextAndIV;
    }

   /**
    * Destroys the object behind a key whose getToken() is false when providerName matches table
    * entry 4; keys whose getToken() is true are left in place. For any other provider name the &&
    * stops before the casts, so the key is untouched; with the matching name, a key that is not a
    * PKCS11Key fails the cast and ends as KLMException.
    */
   void destroyKey(SecretKey secretKey) throws KLMException
    {
	   try {
		   if (providerName.equalsIgnoreCase(stringTable[4]) &&
				   (((PKCS11Key)secretKey).getToken() == false)){	   
			   ((PKCS11Key)secretKey).getObject().destroy();
		   }
	   } catch (Exception ex) {
		   logger.exit(stringTable[1], CLASSNAME, stringTable[5], stringTable[0] + ex);
		   throw new KLMException(ex.getMessage());
	   }

    }

    /**
     * Encrypts userData with a raw key and a caller-supplied IV by running cipher in ENCRYPT_MODE.
     */
    public byte[] encrypt(String cryptoAlgorithm, byte[] cryptoSecretKeyBytes, 
    		String cryptoSecretKeyAlgorithm, byte[] userData, byte[] iv, byte[] caDataBytes) throws Exception{
        return cipher(cryptoAlgorithm, Cipher.ENCRYPT_MODE, cryptoSecretKeyBytes, cryptoSecretKeyAlgorithm, userData, iv, caDataBytes);
    }

    /**
     * Same as encrypt but runs cipher in DECRYPT_MODE; the same key bytes, IV and caDataBytes must
     * be passed to reverse an encrypt call.
     */
    public byte[] decrypt(String cryptoAlgorithm, byte[] cryptoSecretKeyBytes, 
    		String cryptoSecretKeyAlgorithm, byte[] userData, byte[] iv, byte[] caDataBytes) throws Exception{
    	return cipher(cryptoAlgorithm, Cipher.DECRYPT_MODE, cryptoSecretKeyBytes, cryptoSecretKeyAlgorithm, userData, iv, caDataBytes);
    }

    /**
     * Runs one cipher operation: the raw key bytes become a SecretKeySpec for
     * cryptoSecretKeyAlgorithm and iv becomes an IvParameterSpec. A null iv or key is rejected by
     * those constructors inside the try and ends as KLMException. Only the bytes doFinal returns
     * are handed back.
     */
    protected byte[] cipher(String cryptoAlgorithm, int cryptoMode, byte[] cryptoSecretKeyBytes, 
    		String cryptoSecretKeyAlgorithm, byte[] userData, byte[] iv, byte[] caDataBytes) throws Exception
    {
        byte[] encryptedData = null;
    	Object providerLock = null;
    	Cipher cipher = null;
    	try {
    		// Name-based lookup without a useProvider branch, like encryptWithIv.
    		cipher = Cipher.getInstance(cryptoAlgorithm, providerName);
    	} catch (Exception ex) {
    		logger.exit(stringTable[1], CLASSNAME, stringTable[32], stringTable[0] + ex);
    		throw new KLMException(ex.getMessage());
    	} catch (Error err) {
			String stackTrace = null;
			StackTraceElement ste[] = err.getStackTrace();
			for (int i=0; i < ste.length; i++) {
				if (stackTrace == null) {
					stackTrace = ste[i].toString() + "\n";
				} else {
					stackTrace = stackTrace + ste[i].toString() + "\n";
				}
			}
			logger.trace(stringTable[1], CLASSNAME, stringTable[31], stringTable[18] + stackTrace);
			logger.exit(stringTable[1], CLASSNAME, stringTable[31], stringTable[0] + err.getMessage());
			throw new KLMException(stackTrace + "\n" + err.getMessage());
    	}

    	try {
    		// An IV length the chosen mode does not accept makes init throw
    		// InvalidAlgorithmParameterException, which is reported as KLMException.
    		cipher.init(cryptoMode, new SecretKeySpec(cryptoSecretKeyBytes, cryptoSecretKeyAlgorithm),
    				new IvParameterSpec(iv));
    		
    		// When present, caDataBytes goes through update before userData is processed by
    		// doFinal.
    		if (caDataBytes != null) {
    			cipher.update(caDataBytes);
    		}
    		encryptedData = cipher.doFinal(userData);
    	} catch (Exception ex) {
    		logger.exit(stringTable[1], CLASSNAME, stringTable[30], stringTable[0] + ex);
    		throw new KLMException(ex.getMessage());
    	}
        return encryptedData;
    }

	/**
	 * Digests each row of array in order with table entry 20's algorithm over its full length, so
	 * element i of the list is the digest of array[i]. The raw ArrayList holds byte[] values, and
	 * a null row throws NullPointerException when its length is read.
	 */
	public ArrayList digestAll(byte[][] array) throws Exception {
		ArrayList digestArrayList = new ArrayList();
		for (int i=0; i < array.length; i++) {
			digestArrayList.add(digest(stringTable[20],array[i],0,array[i].length));
		}
		return digestArrayList;
	}
    
	/**
	 * Looks up one certificate by alias in the data store and returns it as a one-element array.
	 */
	public Certificate[] getCertificatesByAlias(String certAlias) throws Exception {		
		// A null alias is refused with KLMException before the data store is consulted.
		if (certAlias == null) {
			throw new KLMException(stringTable[19]);
		}
    	Certificate[] certificateArray = new Certificate[1];
    	certificateArray[0] = APIUtil.getDataStore().getCertificateMaterialByAlias(certAlias).getCertificateMaterial();
		return(certificateArray);
	}

	/**
	 * Resolves each alias in list order into certs[i].
	 */
	public Certificate[] getCertificatesByAliases(ArrayList aliases) throws Exception {	
        Certificate[] certs = null;
		// A null or empty list returns null rather than an empty array, so callers must check for
		// null.
		if (aliases == null || aliases.size() < 1) {
			return null;
		}
		certs = new Certificate[aliases.size()];
		for (int i = 0; i < aliases.size(); i++) {
			// Every list element must be a String, or the cast throws ClassCastException.
			certs[i] = APIUtil.getDataStore().getCertificateMaterialByAlias((String)aliases.get(i)).getCertificateMaterial();
		}
    	return(certs);
	}

	/**
	 * Compares two arrays byte by byte. It returns false when either array is null, so two null
	 * arrays do not count as equal, and arrays of different length are unequal without scanning.
	 */
	private boolean bytesEqual(byte[] b1, byte[] b2) {
		
		if (b1 == null || b2 == null) {
			return false;
		}
		if (b1.length != b2.length) {
			return false;
		} else {
			for (int i=0; i < b1.length; i++) {
				if (b1[i] != b2[i]) {
					return false;
				}
			}
		}
		return true;
		
	}
	
	/**
	 * Signs tokenInfoBytes with the private key stored under alias, taking the first key-material
	 * entry the data store returns for that alias and the private-key type. The Signature comes
	 * from the default JCA provider search, not from providerName.
	 */
	public byte[] sign(String alias, String sigAlgorithm, byte[] tokenInfoBytes, Certificate certificate, char[] clientTokenSecret) throws Exception{

		Signature sig = Signature.getInstance(sigAlgorithm);
		sig.initSign((PrivateKey)APIUtil.getDataStore().getKeyMaterialByAlias(alias, ObjectTypes.PRIVATE_KEY)[0].getKeyMaterial());
		sig.update(tokenInfoBytes);
		return(sig.sign());
	}
	
	/**
	 * Reports the ready flag.
	 */
	public boolean isReady() {
		return(this.ready);
	}
	
    // Encoded message and name strings, decoded once when the class is loaded
    private static final String[] stringTable = new String[67];
    
    /**
     * Fills all 67 table slots and then CLASSNAME during class initialization. Static initializers
     * run in textual order, so the array must be created before this block uses it. Each pass
     * decodes the current text through decodeChars and then decodeString and stores the result at
     * index i; the switch on count then picks the next index and text.
     */
    static
    {
        String[] strings = stringTable;
        char[] chars;
        int i = 0;
        String cleartext;
        String encodedString = "";
        int count = -1;

        while (true) {
            chars = decodeChars(encodedString);
            cleartext = decodeString(chars);
            // Case k stores index k+1, then sets i to k+2 and count to k+1; for example, case 10
            // stores index 11 and moves on to index 12 with count 11.
            switch(count) {
                case 0:
                strings[i] = cleartext;
                strings = stringTable;
                i = 2;
                encodedString = "";
                count = 1;
                continue;
                case 1:
                strings[i] = cleartext;
                strings = stringTable;
                i = 3;
                encodedString = "";
                count = 2;
                continue;
                case 2:
                strings[i] = cleartext;
                strings = stringTable;
                i = 4;
                encodedString = "";
                count = 3;
                continue;
                case 3:
                strings[i] = cleartext;
                strings = stringTable;
                i = 5;
                encodedString = "";
                count = 4;
                continue;
                case 4:
                strings[i] = cleartext;
                strings = stringTable;
                i = 6;
                encodedString = "";
                count = 5;
                continue;
                case 5:
                strings[i] = cleartext;
                strings = stringTable;
                i = 7;
                encodedString = "";
                count = 6;
                continue;
                case 6:
                strings[i] = cleartext;
                strings = stringTable;
                i = 8;
                encodedString = "";
                count = 7;
                continue;
                case 7:
                strings[i] = cleartext;
                strings = stringTable;
                i = 9;
                encodedString = "";
                count = 8;
                continue;
                case 8:
                strings[i] = cleartext;
                strings = stringTable;
                i = 10;
                encodedString = "";
                count = 9;
                continue;
                case 9:
                strings[i] = cleartext;
                strings = stringTable;
                i = 11;
                encodedString = "";
                count = 10;
                continue;
                case 10:
                strings[i] = cleartext;
                strings = stringTable;
                i = 12;
                encodedString = "";
                count = 11;
                continue;
                case 11:
                strings[i] = cleartext;
                strings = stringTable;
                i = 13;
                encodedString = "";
                count = 12;
                continue;
                case 12:
                strings[i] = cleartext;
                strings = stringTable;
                i = 14;
                encodedString = "";
                count = 13;
                continue;
                case 13:
                strings[i] = cleartext;
                strings = stringTable;
                i = 15;
                encodedString = "";
                count = 14;
                continue;
                case 14:
                strings[i] = cleartext;
                strings = stringTable;
                i = 16;
                encodedString = "";
                count = 15;
                continue;
                case 15:
                strings[i] = cleartext;
                strings = stringTable;
                i = 17;
                encodedString = "";
                count = 16;
                continue;
                case 16:
                strings[i] = cleartext;
                strings = stringTable;
                i = 18;
                encodedString = "";
                count = 17;
                continue;
                case 17:
                strings[i] = cleartext;
                strings = stringTable;
                i = 19;
                encodedString = "";
                count = 18;
                continue;
                case 18:
                strings[i] = cleartext;
                strings = stringTable;
                i = 20;
                encodedString = "";
                count = 19;
                continue;
                case 19:
                strings[i] = cleartext;
                strings = stringTable;
                i = 21;
                encodedString = "";
                count = 20;
                continue;
                case 20:
                strings[i] = cleartext;
                strings = stringTable;
                i = 22;
                encodedString = "";
                count = 21;
                continue;
                case 21:
                strings[i] = cleartext;
                strings = stringTable;
                i = 23;
                encodedString = "";
                count = 22;
                continue;
                case 22:
                strings[i] = cleartext;
                strings = stringTable;
                i = 24;
                encodedString = "";
                count = 23;
                continue;
                case 23:
                strings[i] = cleartext;
                strings = stringTable;
                i = 25;
                encodedString = "";
                count = 24;
                continue;
                case 24:
                strings[i] = cleartext;
                strings = stringTable;
                i = 26;
                encodedString = "";
                count = 25;
                continue;
                case 25:
                strings[i] = cleartext;
                strings = stringTable;
                i = 27;
                encodedString = "";
                count = 26;
                continue;
                case 26:
                strings[i] = cleartext;
                strings = stringTable;
                i = 28;
                encodedString = "";
                count = 27;
                continue;
                case 27:
                strings[i] = cleartext;
                strings = stringTable;
                i = 29;
                encodedString = "";
                count = 28;
                continue;
                case 28:
                strings[i] = cleartext;
                strings = stringTable;
                i = 30;
                encodedString = "";
                count = 29;
                continue;
                case 29:
                strings[i] = cleartext;
                strings = stringTable;
                i = 31;
                encodedString = "";
                count = 30;
                continue;
                case 30:
                strings[i] = cleartext;
                strings = stringTable;
                i = 32;
                encodedString = "";
                count = 31;
                continue;
                case 31:
                strings[i] = cleartext;
                strings = stringTable;
                i = 33;
                encodedString = "";
                count = 32;
                continue;
                case 32:
                strings[i] = cleartext;
                strings = stringTable;
                i = 34;
                encodedString = "";
                count = 33;
                continue;
                case 33:
                strings[i] = cleartext;
                strings = stringTable;
                i = 35;
                encodedString = "";
                count = 34;
                continue;
                case 34:
                strings[i] = cleartext;
                strings = stringTable;
                i = 36;
                encodedString = "";
                count = 35;
                continue;
                case 35:
                strings[i] = cleartext;
                strings = stringTable;
                i = 37;
                encodedString = "";
                count = 36;
                continue;
                case 36:
                strings[i] = cleartext;
                strings = stringTable;
                i = 38;
                encodedString = "";
                count = 37;
                continue;
                case 37:
                strings[i] = cleartext;
                strings = stringTable;
                i = 39;
                encodedString = "";
                count = 38;
                continue;
                case 38:
                strings[i] = cleartext;
                strings = stringTable;
                i = 40;
                encodedString = "";
                count = 39;
                continue;
                case 39:
                strings[i] = cleartext;
                strings = stringTable;
                i = 41;
                encodedString = "";
                count = 40;
                continue;
                case 40:
                strings[i] = cleartext;
                strings = stringTable;
                i = 42;
                encodedString = "";
                count = 41;
                continue;
                case 41:
                strings[i] = cleartext;
                strings = stringTable;
                i = 43;
                encodedString = "";
                count = 42;
                continue;
                case 42:
                strings[i] = cleartext;
                strings = stringTable;
                i = 44;
                encodedString = "";
                count = 43;
                continue;
                case 43:
                strings[i] = cleartext;
                strings = stringTable;
                i = 45;
                encodedString = "";
                count = 44;
                continue;
                case 44:
                strings[i] = cleartext;
                strings = stringTable;
                i = 46;
                encodedString = "";
                count = 45;
                continue;
                case 45:
                strings[i] = cleartext;
                strings = stringTable;
                i = 47;
                encodedString = "";
                count = 46;
                continue;
                case 46:
                strings[i] = cleartext;
                strings = stringTable;
                i = 48;
                encodedString = "";
                count = 47;
                continue;
                case 47:
                strings[i] = cleartext;
                strings = stringTable;
                i = 49;
                encodedString = "";
                count = 48;
                continue;
                case 48:
                strings[i] = cleartext;
                strings = stringTable;
                i = 50;
                encodedString = "";
                count = 49;
                continue;
                case 49:
                strings[i] = cleartext;
                strings = stringTable;
                i = 51;
                encodedString = "";
                count = 50;
                continue;
                case 50:
                strings[i] = cleartext;
                strings = stringTable;
                i = 52;
                encodedString = "";
                count = 51;
                continue;
                case 51:
                strings[i] = cleartext;
                strings = stringTable;
                i = 53;
                encodedString = "";
                count = 52;
                continue;
                case 52:
                strings[i] = cleartext;
                strings = stringTable;
                i = 54;
                encodedString = "";
                count = 53;
                continue;
                case 53:
                strings[i] = cleartext;
                strings = stringTable;
                i = 55;
                encodedString = "";
                count = 54;
                continue;
                case 54:
                strings[i] = cleartext;
                strings = stringTable;
                i = 56;
                encodedString = "";
                count = 55;
                continue;
                case 55:
                strings[i] = cleartext;
                strings = stringTable;
                i = 57;
                encodedString = "";
                count = 56;
                continue;
                case 56:
                strings[i] = cleartext;
                strings = stringTable;
                i = 58;
                encodedString = "";
                count = 57;
                continue;
                case 57:
                strings[i] = cleartext;
                strings = stringTable;
                i = 59;
                encodedString = "";
                count = 58;
                continue;
                case 58:
                strings[i] = cleartext;
                strings = stringTable;
                i = 60;
                encodedString = "";
                count = 59;
                continue;
                case 59:
                strings[i] = cleartext;
                strings = stringTable;
                i = 61;
                encodedString = "";
                count = 60;
                continue;
                case 60:
                strings[i] = cleartext;
                strings = stringTable;
                i = 62;
                encodedString = "";
                count = 61;
                continue;
                case 61:
                strings[i] = cleartext;
                strings = stringTable;
                i = 63;
                encodedString = "";
                count = 62;
                continue;
                case 62:
                strings[i] = cleartext;
                strings = stringTable;
                i = 64;
                encodedString = "";
                count = 63;
                continue;
                case 63:
                strings[i] = cleartext;
                strings = stringTable;
                i = 65;
                encodedString = "";
                count = 64;
                continue;
                case 64:
                strings[i] = cleartext;
                strings = stringTable;
                i = 66;
                encodedString = "";
                count = 65;
                continue;
                // Last slot: index 66 is stored, then CLASSNAME is decoded with the same two
                // steps.
                case 65:
                strings[i] = cleartext;
                CLASSNAME = decodeString(decodeChars(""));
                break;
                // Runs once, while count is still -1: it stores index 0 and starts the counted
                // sequence at index 1 with count 0.
                default:
                strings[i] = cleartext;
                strings = stringTable;
                i = 1;
                encodedString = "";
                count = 0;
                continue;
            }
            // Reached only after case 65, because every other case ends in continue; this break
            // leaves the while loop.
            break;
        }
    }

    // First decoding step: a single-character string has its character XORed with 0x43
    private static char[] decodeChars(String encoded) {
        // toCharArray returns a new array, so the XOR below never changes the encoded String.
        char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            // Any length other than 1, including 0, returns on the first pass; for length 1 the
            // loop condition is false, so control falls through to the XOR of the single
            // character.
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x43;
        return chars;
    }

    // Second decoding step: every character is XORed with a key that repeats every five positions
    private static String decodeString(char[] chars) {
        // An empty array skips the loop because the do-while is guarded by the length check, and
        // the result is then the empty string.
        int length = chars.length;
        int i = 0;
        if (length > 0) do {
            int key;
            // Keys repeat every five positions by i % 5; for example, position 7 gives 7 % 5 = 2
            // and uses 67, the same key used at positions 2 and 4 of each cycle.
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 67;
                    break;
            }
            // XOR with the same key is its own inverse, so applying this step twice restores the
            // input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        // intern returns the pooled instance, so equal decoded values share one String object.
        return new String(chars).intern();
    }
}
