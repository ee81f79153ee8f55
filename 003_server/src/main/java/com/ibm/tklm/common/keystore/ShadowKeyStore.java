package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.debug.KMSDebug;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The in-memory key store of the key server with batched write-behind to its file. Every change
 * is made in memory at once. With a batch size above 0, store() writes the file only once that
 * many changes are pending, and a timer (if set, in seconds) writes pending changes in between;
 * with batch size 0, store() returns false and the caller writes the key store itself.
 */
public class ShadowKeyStore {
	private static final String CLASS_NAME = ShadowKeyStore.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	private final int batchSize;
	private final String location;
	private KeyStore keyStore;
	private char[] password;
	private int pending;
	private Timer timer;

	ShadowKeyStore(int batchSize, long timerSeconds, String location, KeyStore keyStore, char[] password) {
		this.batchSize = batchSize;
		this.location = location;
		this.keyStore = keyStore;
		this.password = password;
		if (batchSize > 0 && timerSeconds > 0) {
			timer = new Timer(CLASS_NAME, true);
			timer.schedule(new TimerTask() {
				public void run() {
					try {
						flush();
					} catch (Exception e) {
						debug.trace("server", CLASS_NAME, "run", e);
					}
				}
			}, timerSeconds * 1000L, timerSeconds * 1000L);
		}
	}

	String getLocation() {
		return location;
	}

	/** Stops the timer after writing what is pending. */
	void close() throws IOException, GeneralSecurityException {
		if (timer != null)
			timer.cancel();
		flush();
	}

	public synchronized boolean containsAlias(String alias) throws KeyStoreException {
		return keyStore.containsAlias(alias);
	}

	public synchronized boolean isKeyEntry(String alias) throws KeyStoreException {
		return keyStore.isKeyEntry(alias);
	}

	public synchronized boolean isCertificateEntry(String alias) throws KeyStoreException {
		return keyStore.isCertificateEntry(alias);
	}

	public synchronized Enumeration<String> aliases() throws KeyStoreException {
		return Collections.enumeration(Collections.list(keyStore.aliases()));
	}

	public synchronized Key getKey(String alias, char[] password) throws GeneralSecurityException {
		return keyStore.getKey(alias, password);
	}

	public synchronized Certificate getCertificate(String alias) throws KeyStoreException {
		return keyStore.getCertificate(alias);
	}

	public synchronized Certificate[] getCertificateChain(String alias) throws KeyStoreException {
		return keyStore.getCertificateChain(alias);
	}

	public synchronized void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		keyStore.setKeyEntry(alias, key, password, chain);
		pending++;
	}

	public synchronized void setCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		keyStore.setCertificateEntry(alias, cert);
		pending++;
	}

	public synchronized void deleteEntry(String alias) throws KeyStoreException {
		keyStore.deleteEntry(alias);
		pending++;
	}

	/**
	 * Protects every key entry and the key store with the new password. With batching on, the file
	 * is written at once, so that it can be read with the new password.
	 */
	public synchronized void changePassword(char[] oldPassword, char[] newPassword)
			throws IOException, GeneralSecurityException {
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				Key key = keyStore.getKey(alias, oldPassword);
				keyStore.setKeyEntry(alias, key, newPassword, keyStore.getCertificateChain(alias));
			}
		}
		password = newPassword;
		pending++;
		if (batchSize > 0)
			write();
	}

	/**
	 * Counts the changes since the last write towards a batch. Returns false when batching is off:
	 * the caller then stores the key store.
	 */
	public synchronized boolean store(String keyStoreName, char[] password) throws IOException,
			GeneralSecurityException {
		if (batchSize <= 0) {
			pending = 0;
			return false;
		}
		this.password = password;
		if (pending >= batchSize)
			write();
		return true;
	}

	/** Writes the pending changes now. */
	public synchronized void flush() throws IOException, GeneralSecurityException {
		if (pending > 0)
			write();
	}

	/** Writes the pending changes before the key store is taken again from the key server. */
	public synchronized void updatePending() throws IOException, GeneralSecurityException {
		flush();
	}

	/** Takes the key server's (reloaded) key store. */
	public synchronized void update(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	private void write() throws IOException, GeneralSecurityException {
		debug.trace("server", CLASS_NAME, "write", location + " pending=" + pending);
		OutputStream out = new FileOutputStream(location);
		try {
			keyStore.store(out, password);
		} finally {
			out.close();
		}
		pending = 0;
	}
}
