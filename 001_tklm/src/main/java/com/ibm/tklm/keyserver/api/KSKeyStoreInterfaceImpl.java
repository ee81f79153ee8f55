/*
 * Bridges named key stores held by EkmService to the KSKeyStoreInterface contract, sending every
 * entry read and write through a ShadowKeyStore obtained from ShadowKeyStoreFactory. Each public
 * method first checks its arguments and confirms that EkmService knows the key store name. It then
 * asks getShadowKeyStore for the shadow copy, which refreshes itself from the live KeyStore
 * whenever keystoreChanged has cleared the static keystoreIsCurrent flag. Mutating methods are
 * synchronized on the instance and change the shadow copy first. They then persist either through
 * the shadow copy or, when it returns false, through store and EkmService.storeKeyStore, removing
 * added entries and reloading the live store when that fails.
 */
package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.ShadowKeyStore;
import com.ibm.tklm.common.keystore.ShadowKeyStoreFactory;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.keyserver.ekm.EkmService;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class KSKeyStoreInterfaceImpl extends KSKeyStoreInterface {

    /**
     * Being static, this one flag covers every key store name: after keystoreChanged, the next
     * getShadowKeyStore call for any name runs the update and sets it back to true.
     */
    static boolean keystoreIsCurrent; // false after keystoreChanged, true again once the shadow key store is updated
    static boolean initd;
    
    static KMSDebug debug;

    /**
     * Built in the static block from a table entry; only setCertEntry uses it, to format the
     * duplicate-alias message.
     */
    private static PropertyResource propertyResource;

    /**
     * Passed as the class label to every trace call; assigned last in the static block.
     */
    static final String CLASSNAME;
    /**
     * Holds the 63 decoded entries built by the static block. Methods index it for trace labels,
     * messages, config keys, algorithm names and test values.
     */
    private static final String[] strings;

    /**
     * Runs the superclass setup, then init, whose body is empty.
     */
    public KSKeyStoreInterfaceImpl() throws KLMException {
        super();
        init();
    }

    private void init() throws KLMException {
    }

    /**
     * Answers from the shadow copy, not the live KeyStore; the live lookup only proves that the
     * name is registered. A null argument, an unknown store or any lookup failure ends in
     * KLMException, and the catch rewraps even the KLMException thrown inside the try, keeping
     * only its message.
     */
    public boolean containsEntry(String keyStoreName, String aliasName) throws KLMException {
        debug.trace(strings[1], CLASSNAME, strings[61], strings[6] +keyStoreName + strings[4] + aliasName);
        if ((keyStoreName == null) || (aliasName == null)) {
            debug.trace(strings[1], CLASSNAME, strings[61], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[61], strings[9]);
                throw new KLMException(strings[0]);
            }
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);
            return shadowKeyStore.containsAlias(aliasName);
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[61], e);
            throw new KLMException(e.getMessage());
        }
    }

    // Delete the entry from the shadow key store
    public synchronized void deleteEntry(String keyStoreName, String keyName, char[] password, boolean closeStore) throws KLMException {
        // Removes one alias from the shadow copy, then persists when closeStore is true. If
        // persisting fails, EkmService reloads the live store from its saved form.
        debug.trace(strings[1], CLASSNAME, strings[39], strings[6] + keyStoreName + strings[4] + keyName);
        if ((keyStoreName == null) || (keyName == null)|| (password == null)) {
            debug.trace(strings[1], CLASSNAME, strings[39], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);

            // For key store types equal, ignoring case, to either of two table entries, the live
            // store is reloaded with the given password before anything is removed; other types
            // skip this reload.
            if (keyStore.getType().equalsIgnoreCase(strings[12]) || keyStore.getType().equalsIgnoreCase(strings[11])) {
                debug.trace(strings[1], CLASSNAME, strings[39], strings[10]);
                ekmService.reloadKeyStore(keyStoreName, password);
            }
            
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[39], strings[9]);
                throw new KLMException(strings[0]);
            }
            
            // Changes only the shadow copy; the block below decides whether the deletion is
            // written out.
            shadowKeyStore.deleteEntry(keyName);

            try {
                // Store directly when the shadow key store did not store it
                if (closeStore && !shadowKeyStore.store(keyStoreName, password)) {
                    store(keyStoreName, password);
                }
            } catch (IOException ioe) {
                // Reload failures are only logged, and the original IOException is rethrown; the
                // outer catch then turns it into a KLMException carrying just the message.
                try {
                    ekmService.reloadKeyStore(keyStoreName, password);
                } catch (Exception e) {
                    debug.trace(strings[1], CLASSNAME, strings[39], e);
                }
                throw ioe;
            } catch (Exception e) {
                // Reload the key store
                try {
                    ekmService.reloadKeyStore(keyStoreName, password);
                } catch (Exception e2) {
                    debug.trace(strings[1], CLASSNAME, strings[39], e);
                    throw new KLMException(e2.getMessage());
                }
                throw new KLMException(e.getMessage());
            }
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[39], e);
            throw new KLMException(e.getMessage());
        }
    }

    // Delete the entries from the shadow key store
    public synchronized void deleteEntries(String keyStoreName, Vector<String> keyNames, char[] password, boolean closeStore) throws KLMException {
        // Follows the deleteEntry flow but removes every listed name before a single persist. An
        // empty vector removes nothing, yet the store step still runs when closeStore is true.
        debug.trace(strings[1], CLASSNAME, strings[13], strings[6] + keyStoreName);
        if ((keyStoreName == null) || (keyNames == null) || (password == null)) {
            debug.trace(strings[1], CLASSNAME, strings[13], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);

            if (keyStore.getType().equalsIgnoreCase(strings[12]) || keyStore.getType().equalsIgnoreCase(strings[11])) {
                debug.trace(strings[1], CLASSNAME, strings[13], strings[10]);
                ekmService.reloadKeyStore(keyStoreName, password);
            }
            
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[13], strings[9]);
                throw new KLMException(strings[0]);
            }
            
            // Deletes in vector order. If one deletion throws, the earlier removals stay in the
            // shadow copy, because no rollback runs on this path.
            for (int i = 0; i < keyNames.size(); i++) {
                shadowKeyStore.deleteEntry(keyNames.get(i));
            }
            
            try {
                // Store directly when the shadow key store did not store it
                if (closeStore && !shadowKeyStore.store(keyStoreName, password)) {
                    store(keyStoreName, password);
                }
            } catch (IOException ioe) {
                try {
                    ekmService.reloadKeyStore(keyStoreName, password);
                } catch (Exception e) {
                    debug.trace(strings[1], CLASSNAME, strings[13], e);
                }
                throw ioe;
            } catch (Exception e) {
                // Reload the key store
                try {
                    ekmService.reloadKeyStore(keyStoreName, password);
                } catch (Exception e2) {
                    debug.trace(strings[1], CLASSNAME, strings[13], e);
                    throw new KLMException(e2.getMessage());
                }
                debug.trace(strings[1], CLASSNAME, strings[13], e);
                throw new KLMException(e.getMessage());
            }
            
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[13], e);
            throw new KLMException(e.getMessage());
        }
    }

    @Override
    public KLMKey getKeyEntry(String keyStoreName, String aliasName, char[] password) throws KLMException {
        // Reads the key from the shadow copy with the supplied password and wraps it in a KLMKey
        // holding alias, algorithm name and key material; no certificate chain is attached. A
        // missing key ends in KLMException.
        debug.trace(strings[1], CLASSNAME, strings[32], strings[6] + keyStoreName + strings[4] + aliasName);
        if ((keyStoreName == null) || (aliasName == null) || (password == null)) {
            debug.trace(strings[1], CLASSNAME, strings[32], strings[31]);
            throw new KLMException(strings[0]);
        }
        try {
            KLMKey klmKey = null; 

            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[32], strings[9]);
                throw new KLMException(strings[0]);
            }
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);

            Key key = shadowKeyStore.getKey(aliasName, password);
            if (key == null) {
                debug.trace(strings[1], CLASSNAME, strings[32], strings[9]);
                throw new KLMException(strings[0]);
            }
            klmKey = new KLMKey();
            klmKey.setAlias(aliasName);

            // Two provider algorithm names are rewritten to the AlgorithmType constant names ECDSA
            // and TRIPLE_DES. Any other name, null included, passes through unchanged, since
            // equals on a table entry returns false for null.
            String algoStr = key.getAlgorithm();
            if (strings[30].equals(algoStr)) {
                algoStr = AlgorithmType.ECDSA.name();
            } else if (strings[33].equals(algoStr)) {
                algoStr = AlgorithmType.TRIPLE_DES.name();
            }
            klmKey.setAlgorithm(algoStr);
            klmKey.setKeyMaterial(key);

            return klmKey;
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[32], e);
            throw new KLMException(e.getMessage());
        }
    }

    public KLMCertificate getCertEntry(String keyStoreName, String aliasName) throws KLMException {
        // Unlike the other readers, this catch wraps the caught exception itself, so the cause
        // survives. The KLMException for a missing alias is therefore nested inside the outer one.
        debug.trace(strings[1], CLASSNAME, strings[44], strings[6] + keyStoreName + strings[4] + aliasName);
        if ((keyStoreName == null) || (aliasName == null)) {
            debug.trace(strings[1], CLASSNAME, strings[44], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            KLMCertificate klmCertEntry = null; 
            Certificate cert=null;
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[44], strings[2]);
                throw new KLMException(strings[0]);
            }

            cert = shadowKeyStore.getCertificate(aliasName);
            if (cert == null) {
                throw new KLMException(strings[43]);
            }
            // Only X.509 certificates are returned; any other certificate type ends in
            // KLMException.
            if (!(cert instanceof X509Certificate)) {
                debug.trace(strings[1], CLASSNAME, strings[44], strings[42]);
                throw new KLMException(strings[0]);
            }
            X509Certificate trustedCert = (X509Certificate)cert;
            klmCertEntry = new KLMCertificate();
            klmCertEntry.setAlias(aliasName);
            klmCertEntry.setCertificateMaterial(trustedCert);

            return klmCertEntry;
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[44], e);
            throw new KLMException(e);
        }
    }

    @Override
    public synchronized void setKeyEntry(String keyStoreName, KLMKey key, char[] password, KLMCertificate[] keyChain, boolean storeIt) throws IOException, KLMException {
        // Adds a new key entry under the KLMKey alias, protected by the password. An alias already
        // present in the shadow copy is rejected rather than overwritten. With storeIt false, the
        // entry exists only in the shadow copy.
        debug.trace(strings[1], CLASSNAME, strings[38], strings[6] + keyStoreName + strings[4] + key.getAlias());
        if ((keyStoreName == null) || (key.getAlias() == null) || (password == null) || (key.getKeyMaterial() == null)) {
            debug.trace(strings[1], CLASSNAME, strings[38], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[38], strings[9]);
                throw new KLMException(strings[0]);
            }
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);


            // The duplicate check reads the shadow copy, so an alias is caught here even while it
            // is still unsaved.
            if (shadowKeyStore.containsAlias(key.getAlias())) {
                debug.trace(strings[1], CLASSNAME, strings[38], strings[37] + key.getAlias());
                throw new KLMException(strings[36], new Object[] {key.getAlias()});
            }
            Certificate[] certChain = null;
            // A null keyChain stays null, giving an entry with no chain. Otherwise each
            // KLMCertificate is unwrapped in order, so index 0 of the chain is keyChain[0].
            if (keyChain != null){
                certChain = new Certificate[keyChain.length];
                for (int i=0;i<keyChain.length;i++){
                    certChain[i] = keyChain[i].getCertificateMaterial();
                }
            }           

            shadowKeyStore.setKeyEntry(key.getAlias(), key.getKeyMaterial(), password, certChain);
            
            try {
                // Store directly when the shadow key store did not store it
                if (storeIt && !shadowKeyStore.store(keyStoreName, password)) {
                    store(keyStoreName, password);
                }
            } catch (IOException ioe) {
                // Undoes the addition by deleting the alias if present, then reloads the live
                // store. If the deletion itself throws, the IOException is rethrown at once and no
                // reload is tried.
                debug.trace(strings[1], CLASSNAME, strings[38], ioe);
                // Remove the added entry and reinitialize the key store
                try {
                    if (shadowKeyStore.containsAlias(key.getAlias())) {
                        shadowKeyStore.deleteEntry(key.getAlias());
                    }
                } catch (Exception e) {
                    debug.trace(strings[1], CLASSNAME, strings[38], e);
                    throw ioe;
                }
                try {
                    ekmService.reloadKeyStore(keyStoreName, password);
                } catch (Exception e) {
                    debug.trace(strings[1], CLASSNAME, strings[38], e);
                }
                throw ioe;
            } catch (Exception e) {
                // Same undo as the IOException branch. A reload failure here replaces the message
                // with the reload's own message.
                debug.trace(strings[1], CLASSNAME, strings[38], e);
                // Remove the added entry and reinitialize the key store
                try{
                    if (shadowKeyStore.containsAlias(key.getAlias())) {
                        shadowKeyStore.deleteEntry(key.getAlias());
                    }
                }catch (Exception e2){
                    debug.trace(strings[1], CLASSNAME, strings[38], e2);
                    throw e;
                }
                try {
                    ekmService.reloadKeyStore(keyStoreName, password);
                } catch (Exception e2) {
                    debug.trace(strings[1], CLASSNAME, strings[38], e);
                    throw new KLMException(e2.getMessage());
                }
                throw new KLMException(e.getMessage());
            }
        } catch (Exception e1) {
            // Every failure leaves as KLMException with only the message, including the
            // IOException rethrown above, so callers get no IOException from this path despite the
            // throws clause.
            debug.trace(strings[1], CLASSNAME, strings[38], e1);
            throw new KLMException(e1.getMessage());
        }
    }    

    public synchronized void setCertEntry(String keyStoreName, KLMCertificate keyCert, char[] password, boolean storeIt) throws IOException, KLMException {
        // Adds a trusted certificate under a new alias. The password is still required, because
        // the store and reload steps use it. With storeIt false, nothing is persisted and no
        // rollback can run.
        debug.trace(strings[1], CLASSNAME, strings[50], strings[6] + keyStoreName + strings[4] + keyCert.getAlias());
        if ((keyStoreName == null) || (keyCert.getAlias() == null) || (password == null)) {
            debug.trace(strings[1], CLASSNAME, strings[50], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[50], strings[9]);
                throw new KLMException(strings[0]);
            }
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);

            // Here the duplicate message is formatted through propertyResource before reaching
            // KLMException, whereas setKeyEntry passes the key and arguments to the KLMException
            // constructor.
            if (shadowKeyStore.containsAlias(keyCert.getAlias())) {
                debug.trace(strings[1], CLASSNAME, strings[50], strings[37] + keyCert.getAlias());
                throw new KLMException(propertyResource.getFormattedString(strings[36], new Object[] {keyCert.getAlias()}));
            }

            shadowKeyStore.setCertificateEntry(keyCert.getAlias(), keyCert.getCertificateMaterial());

            if (storeIt) {
                try {
                    // Store directly when the shadow key store did not store it
                	if (!shadowKeyStore.store(keyStoreName, password)) {
                		store(keyStoreName, password);
                	}
                } catch (IOException ioe) {
                    debug.trace(strings[1], CLASSNAME, strings[50], ioe);
                    //remove the new entry and reinitialize the keyStore
                    try{
                        if (shadowKeyStore.containsAlias(keyCert.getAlias())) {
                            shadowKeyStore.deleteEntry(keyCert.getAlias());
                        }
                    }catch (Exception e5){
                        debug.trace(strings[1], CLASSNAME, strings[50], e5);
                        throw ioe;
                    }
                    try{
                        ekmService.reloadKeyStore(keyStoreName, password);
                    }catch (Exception e5){
                        debug.trace(strings[1], CLASSNAME, strings[50], e5);
                        throw ioe;
                    }
                    throw ioe;
                } catch (Exception e) {
                    debug.trace(strings[1], CLASSNAME, strings[50], e);
                    //remove the new entry and reinitialize the keyStore
                    try{
                        if (shadowKeyStore.containsAlias(keyCert.getAlias())) {
                            shadowKeyStore.deleteEntry(keyCert.getAlias());
                        }
                    }catch (Exception e5){
                        debug.trace(strings[1], CLASSNAME, strings[50], e5);
                        throw e;
                    }
                    try{
                        ekmService.reloadKeyStore(keyStoreName,password);
                    }catch (Exception e5){
                        debug.trace(strings[1], CLASSNAME, strings[50], e);
                        throw new KLMException(e5.getMessage());
                    }
                    throw new KLMException(e.getMessage());
                }
            }
        } catch (Exception e1) {
            debug.trace(strings[1], CLASSNAME, strings[50], e1);
            throw new KLMException(e1.getMessage());
        }
    }

    public synchronized void store(String keyStoreName, char[] password) throws IOException, KLMException {
        // Persists the named store through EkmService.storeKeyStore; the mutating methods call it
        // when ShadowKeyStore.store returns false. A KLMException passes through unchanged, while
        // any other failure, IOException included, is wrapped with only its message.
        debug.trace(strings[1], CLASSNAME, strings[41], strings[6] + keyStoreName);
        if ((keyStoreName == null) || (password == null)) {
            debug.trace(strings[1], CLASSNAME, strings[41], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            ekmService.storeKeyStore(keyStoreName, password);
        } catch (KLMException e) {
            debug.trace(strings[1], CLASSNAME, strings[41], e);
            throw e;
        } catch (Exception e1) {
            debug.trace(strings[1], CLASSNAME, strings[41], e1);
            throw new KLMException(e1.getMessage());
        }
    }

    public boolean isCertificateEntry(String keyStoreName, String aliasName) throws KLMException {
        // The null check runs before the trace here, so a rejected call logs only the rejection.
        // The answer comes from the shadow copy's view of the alias.
        if ((keyStoreName == null) || (aliasName == null)) {
            debug.trace(strings[1], CLASSNAME, strings[8], strings[3]);
            throw new KLMException(strings[0]);
        }
        debug.trace(strings[1], CLASSNAME, strings[8], strings[7] + keyStoreName + strings[4] + aliasName);
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[8], strings[2]);
                throw new KLMException(strings[0]);
            }
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);
            return shadowKeyStore.isCertificateEntry(aliasName);
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[8], e);
            throw new KLMException(e.getMessage());
        }

    }

    public boolean isKeyEntry(String keyStoreName, String aliasName) throws KLMException {
        // Classifies the alias using the shadow copy, not the live KeyStore.
        debug.trace(strings[1], CLASSNAME, strings[40], strings[6] + keyStoreName + strings[4] + aliasName);
        if ((keyStoreName == null) || (aliasName == null)) {
            debug.trace(strings[1], CLASSNAME, strings[40], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[40], strings[2]);
                throw new KLMException(strings[0]);
            }
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);
            return shadowKeyStore.isKeyEntry(aliasName);
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[40], e);
            throw new KLMException(e.getMessage());
        }
    }

    public Enumeration<String> getAliases(String keyStoreName) throws KLMException {
        // Returns the aliases of the shadow copy rather than those of the live KeyStore.
        if (keyStoreName == null) {
            debug.trace(strings[1], CLASSNAME, strings[29], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[29], strings[2]);
                throw new KLMException(strings[0]);
            }
            
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);
            return shadowKeyStore.aliases();
            
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[29], e);
            throw new KLMException(e.getMessage());
        }
    }

    public KLMCertificate[] getCertificateChain(String keyStoreName, String aliasName) throws KLMException {
        // Returns null both when the alias has no chain and when the chain is empty, never a
        // zero-length array. Each element is cast to X509Certificate, so a non-X.509 element fails
        // the whole call with KLMException. The returned wrappers carry no alias.
        debug.trace(strings[1], CLASSNAME, strings[5], strings[6] + keyStoreName + strings[4] + aliasName);
        if ((keyStoreName == null) || (aliasName == null)) {
            debug.trace(strings[1], CLASSNAME, strings[5], strings[3]);
            throw new KLMException(strings[0]);
        }
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            KLMCertificate[] keyChain = null;
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[5], strings[2]);
                throw new KLMException(strings[0]);
            }
 
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);
            Certificate[] certChain = shadowKeyStore.getCertificateChain(aliasName);
            if (certChain != null) {
                if (certChain.length > 0) {
                    keyChain = new KLMCertificate[certChain.length];
                    for (int i=0; i < certChain.length; i++){
                        KLMCertificate certificate = new KLMCertificate();
                        X509Certificate x509Certificate = (X509Certificate)certChain[i];
                        certificate.setCertificateMaterial(x509Certificate);
                        keyChain[i] = certificate;
                    }
                }
            }
            return keyChain;
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[5], e);
            throw new KLMException(e.getMessage());
        }
    }

    @Override
    public synchronized void changePassword(String keyStoreName, char[] oldPassword, char[] newPassword) throws KLMException {
        // Changes the password through the shadow copy, persists under the new password, and then
        // reloads the live store with it. A null or empty new password is refused, while an empty
        // old password is passed on.
        debug.trace(strings[1], CLASSNAME, strings[54], strings[6] + keyStoreName);
        if ((keyStoreName == null) || (oldPassword == null) || (newPassword == null) || (newPassword.length == 0)) {
            debug.trace(strings[1], CLASSNAME, strings[54], strings[53]);
            throw new KLMException(strings[0]);
        }
        
        // The String copy lets the store, the fallback store and the reload each get a separate
        // char array built from it.
        String newPwd = new String(newPassword);
        
        try {
            EkmService ekmService = EkmService.getInstance();
            KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
            if (keyStore == null) {
                debug.trace(strings[1], CLASSNAME, strings[54], strings[2]);
                throw new KLMException(strings[0]);
            }
            // Key store types whose lowercased name contains a table entry are left unchanged, and
            // the method returns without error.
            if (keyStore.getType().toLowerCase().contains(strings[52])) {
                debug.trace(strings[1], CLASSNAME, strings[54], strings[56]);
                return;
            }
            
            ShadowKeyStore shadowKeyStore = getShadowKeyStore(keyStoreName);
            
            shadowKeyStore.changePassword(oldPassword, newPassword);
            
            debug.trace(strings[1], CLASSNAME, strings[54], strings[55]);
            if (!shadowKeyStore.store(keyStoreName, newPwd.toCharArray())) {
                store(keyStoreName, newPwd.toCharArray());
            }
            // The reload runs only after a successful save, so EkmService reopens the store under
            // the password just written.
            ekmService.reloadKeyStore(keyStoreName, newPwd.toCharArray());
            return;
        } catch (Exception e1) {
            debug.trace(strings[1], CLASSNAME, strings[54], e1);
            throw new KLMException(e1.getMessage());
        }
    }

    public KLMKeyStore getKLMKeyStore(String keyStoreName) throws KLMException {
        // Passes straight through to EkmService without a null check or any shadow copy. A
        // KLMException is printed to standard error and rethrown unchanged.
        KLMKeyStore klmKS;
        try {
            debug.trace(strings[1], CLASSNAME, strings[49], keyStoreName);
            EkmService ekmService = EkmService.getInstance();
            klmKS = ekmService.getKLMKeyStore(keyStoreName);
        } catch (KLMException e) {
            e.printStackTrace();
            throw e;
        }
        
        return klmKS;
    }

    public static void testSetKeyEntry() throws Exception {
        // Manual check: generates a secret key and adds it under a table alias to a table-named
        // store, through whatever KSKeyStoreInterface.getInstance returns. It passes no chain and
        // storeIt false, so no store step runs.
        KSKeyStoreInterface keyStoreInterface = KSKeyStoreInterface.getInstance();
        String password = strings[14];

        // Generate key
        SecretKey secretKey = generateSecretKey();

        System.out.println(strings[27]);

        KLMKey klmKey = new KLMKey();
        klmKey.setAlias(strings[16]);
        klmKey.setKeyMaterial(secretKey);
        KLMCertificate[] keyChain = null;
        
        System.out.println(strings[28]);

        keyStoreInterface.setKeyEntry(strings[15], klmKey, password.toCharArray(), keyChain, false );
    }

    public static PrivateKey generatePrivateKey() throws Exception {
        // Builds a 1024-bit key pair, taking the algorithm and SecureRandom names from the table,
        // and returns only the private half.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(strings[35]);
        SecureRandom secureRandom = SecureRandom.getInstance(strings[34]);
        keyPairGenerator.initialize(1024, secureRandom);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        keyPair.getPublic();
        return privateKey;
    }

    public static SecretKey generateSecretKey() throws Exception {
        // KeyGenerator.init receives only the SecureRandom, so the key size is the provider
        // default for the table-named algorithm.
        Cipher c = Cipher.getInstance(strings[51]);
        SecureRandom secureRandom = SecureRandom.getInstance(strings[34]);

        KeyGenerator keyGenerator = KeyGenerator.getInstance(strings[51]);
        keyGenerator.init(secureRandom);
        SecretKey secretKey = keyGenerator.generateKey();
        return secretKey;
    }

    private static int getConfigBatchUpdateSize() {
        // Reads the batch size from the EkmService config. A missing entry becomes an empty
        // string, which Integer.parseInt rejects, so the catch logs and 0 is returned. Non-numeric
        // text such as "ten" or a non-String value likewise gives 0.
        int updateSize = 0;
        try {
            EkmService ekmService = EkmService.getInstance();

            String updateSizeStr = (String) ekmService.getConfig().get(strings[46]);
            updateSize = Integer.parseInt(updateSizeStr == null ? "" : updateSizeStr);

        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[48], strings[47]);
        }

        return updateSize;
    }

    private static long getConfigBatchUpdateTimer() {
        // Works like getConfigBatchUpdateSize, except that a missing entry falls back to parsing a
        // table default. Any failure, including an unparsable default, yields 0.
        Long updateSize = (long) 0;

        try {
            EkmService ekmService = EkmService.getInstance();

            String updateSizeStr = (String) ekmService.getConfig().get(strings[58]);
            updateSize = Long.parseLong(updateSizeStr != null ? updateSizeStr : strings[57]);
        } catch (Exception e) {
            debug.trace(strings[1], CLASSNAME, strings[60], strings[59]);
        }

        return updateSize;
    }

    public static void main(String args[]) {
        // Manual sequence against one named store: add a key through testSetKeyEntry, read it back
        // with the same password, then change the password to another table value. Progress lines
        // are printed between steps, and any failure is printed rather than rethrown.
        System.out.println(strings[26]);

        try {
            System.out.println(strings[25]);
            KSKeyStoreInterface keyStoreInterface = KSKeyStoreInterface.getInstance();
            System.out.println(strings[24]);
            String password = strings[14];
            
            System.out.println(strings[23]);
            testSetKeyEntry();
            
            System.out.println(strings[22]);
            
            System.out.println(strings[21]);
            KLMKey klmKey = keyStoreInterface.getKeyEntry(strings[15], strings[16], password.toCharArray());
            
            System.out.println(strings[20]);
            
            System.out.println(strings[19]);
            keyStoreInterface.changePassword(strings[15], password.toCharArray(), strings[18].toCharArray());
            
            System.out.println(strings[17]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void flush(String keyStoreName) throws KLMException {
        // The lookup sits outside the try, so its KLMException reaches the caller unchanged, while
        // a flush failure is wrapped with its cause kept. This method is not synchronized, unlike
        // the mutating methods.
        EkmService ekmService = EkmService.getInstance();
        KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
        if (keyStore == null) {
            debug.trace(strings[1], CLASSNAME, strings[45], strings[2]);
            throw new KLMException(strings[0]);
        }
        
        try {
            getShadowKeyStore(keyStoreName).flush();
        } catch (Exception e) {
            throw new KLMException(e);          
        }
    }

    public synchronized void keystoreChanged() throws KLMException {
        // Marks the shadow copy stale: the instance from the no-argument factory call is told that
        // an update is pending, and the flag is cleared so the next getShadowKeyStore call runs
        // update. When the factory returns null, the flag is left as it is.
        try {
            ShadowKeyStore sks = ShadowKeyStoreFactory.getInstance();
            if (sks != null) {
                sks.updatePending();
                keystoreIsCurrent = false;
            }
        } catch (Exception e) {
            throw new KLMException(e);          
        }
    }
    
    private ShadowKeyStore getShadowKeyStore(String keyStoreName) throws Exception {
        
        // The factory receives the config batch size and timer, the store location, the live
        // KeyStore and the stored password on every call, so config values are read again each
        // time.
        EkmService ekmService = EkmService.getInstance();
        KLMKeyStore klmKeyStore = ekmService.getKLMKeyStore(keyStoreName);
        KeyStore keyStore = ekmService.getKeyStoreObj(keyStoreName);
        ShadowKeyStore shadowKeyStore = ShadowKeyStoreFactory.getInstance(
                getConfigBatchUpdateSize(),
                getConfigBatchUpdateTimer(),
                klmKeyStore.getKeyStoreLocation(),
                keyStore,
                klmKeyStore.getKeyStorePwd());
        // The flag is set only after update returns, so if update throws, the flag stays false and
        // the next call tries the update again.
        if (!keystoreIsCurrent) {
            shadowKeyStore.update(keyStore);
            keystoreIsCurrent = true;
        }
        
        return shadowKeyStore;
    }

    
    static {
        // Holds 63 entries, one per index read through strings.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // The decoded array has a fixed length of 63, matching the encoded entries by index.
        String[] decoded = new String[63];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // The position restarts at zero for every entry, so each string begins the mask cycle
            // at 61. For example, the eighth character (position 7) takes 7 % 5 = 2, mask 109. The
            // length guard keeps the do-while from indexing position 0 of an empty entry.
            int position = 0;
            // XOR every character with a repeating five-value key
            if (chars.length > 0) do {
                int mask;
                switch (position % 5) {
                    case 0: mask = 61; break;
                    case 1: mask = 40; break;
                    case 2: mask = 109; break;
                    case 3: mask = 17; break;
                    default: mask = 3; break;
                }
                // Applying the same mask twice gives back the original character, so this
                // transform reverses itself.
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            // Interned, so equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        // Must be assigned before the propertyResource line, which reads strings[62], and before
        // any trace call uses the table.
        strings = decoded;
        // Starts true, so the first getShadowKeyStore call uses the factory instance without
        // running update until keystoreChanged clears the flag.
        keystoreIsCurrent = true;
        initd = false;
        // Shared by every method for tracing; it must exist before any instance method runs.
        debug = KMSDebug.getInstance();
        propertyResource = new PropertyResource(strings[62]);
        CLASSNAME = KSKeyStoreInterfaceImpl.class.getName();
    }

}
