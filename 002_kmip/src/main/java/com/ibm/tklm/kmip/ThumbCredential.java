/*
 * Builds a thumbprint credential from a certificate: the public key's encoded bytes are digested
 * with MessageDigest, Base64-encoded and prefixed with THUMB=. ThumbCredential computes this
 * string once in its constructor and keeps both the certificate and the string. The nested
 * CredBuilder holds the static helpers, including a second path that takes the certificate from an
 * SSL socket's peer.
 */
package com.ibm.tklm.kmip;

import com.ibm.misc.BASE64Encoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class ThumbCredential {

  private String thumbprintS = null;
  private Certificate thisCert = null;

  /**
   * Computes the string at construction through getCredsAsThumbString, which holds SYNCH_OBJECT
   * while it runs.
   */
  public ThumbCredential(Certificate cert) {
    this.thisCert = cert;
    this.thumbprintS = CredBuilder.getCredsAsThumbString(cert);
    
  }

  @Override
  public String toString() {
    return thumbprintS;
  }
  
  public String getValueAsString () {
	  return thumbprintS;
  }
  
  public Certificate getValueAsCertificate () {
	  return thisCert;
  }

  /**
   * Builds a credential string from the base64 digest of a certificate's
   * public key, with an optional prefix.
   */
  static class CredBuilder {
	  public static final String EMPTY_S = "";
	  public static final String DEFAULT_ALG = "SHA5";
	  public static final String DEFAULT_PREFIX = "THUMB=";
	  /**
	   * Lock used only by getCredsAsThumbString; callers that pass their own digester to the other
	   * helpers must confine that digester to one thread themselves.
	   */
	  static Object SYNCH_OBJECT = new Object();
	  /* NB MessageDigest objects are NOT thread safe */
	  public static String getCredsAsThumbString(SSLSocket sslSocket,
		        MessageDigest thisDigest) {
		      return getCredsAsString(sslSocket, thisDigest, DEFAULT_PREFIX);
	  }
	  
	  public static String getCredsAsString(SSLSocket sslSocket,
		        MessageDigest thisDigest, String prefixS) {
		      String creds = EMPTY_S;

		      /* If we don't have rights to see the peer creds, assume insecure */
		      SSLSession session = sslSocket.getSession();
		      // An invalid session yields the empty string, and so does any exception from
		      // getPeerCertificates, such as an unverified peer.
		      if (session.isValid()) {
		        Certificate[] peeridentities = null;
		        try {
		          peeridentities = session.getPeerCertificates();
		        } catch (Exception e) {
		          return creds;
		        }
		        // Index 0 is the peer's own certificate; the rest of the chain is not used.
		        Certificate thisCert = peeridentities[0];
		        PublicKey kEncoded = thisCert.getPublicKey();
		        BASE64Encoder encoder = new BASE64Encoder();
		        // Resetting first keeps leftover input from earlier use of a shared digester out
		        // of this digest.
		        thisDigest.reset();
		        byte[] digest_bytes = thisDigest.digest(kEncoded.getEncoded());
		        // A null prefix leaves only the Base64 text; otherwise the result is the prefix
		        // followed by the Base64 text, for example THUMB= and then the encoded digest.
		        creds = prefixS == null ? creds : prefixS;
		        creds += encoder.encode(digest_bytes);
		      }
		      return creds;
		    }

		    public static MessageDigest getCredDigester(String algorithm) {
		    	MessageDigest thisDigest = null;
		      // A null algorithm falls back to DEFAULT_ALG, and an algorithm that no installed
		      // provider offers makes this method return null.
		      if (algorithm == null) {
		        algorithm = DEFAULT_ALG;
		      }
		      try {
		        thisDigest = MessageDigest.getInstance(algorithm);
		      } catch (NoSuchAlgorithmException e) {
		        // Ignored; the digester stays null
		      }
		      return thisDigest;
		    }

		  public static String getCredsAsString(Certificate thisCertificate, MessageDigest thisDigest, String prefixS) {
			  String creds = EMPTY_S;
			  PublicKey kEncoded = thisCertificate.getPublicKey();
		      BASE64Encoder encoder = new BASE64Encoder();
		      thisDigest.reset();
		      byte[] digest_bytes = thisDigest.digest(kEncoded.getEncoded());
		      creds = prefixS == null ? creds : prefixS;
		      creds += encoder.encode(digest_bytes);
		      
		      return creds;
		  }
		  
		  public static String getCredsAsThumbString(Certificate cert) {
			  String thumb = null;
			  synchronized (SYNCH_OBJECT) {
				  // A fresh digester is created for each call, while the lock is held.
				  MessageDigest digester = getCredDigester(DEFAULT_ALG);
				  thumb = getCredsAsString(cert,digester,DEFAULT_PREFIX);
			  }
			  return thumb;
		   }

		    /**
		     * Private constructor, because CredBuilder exposes only static helpers.
		     */
		    private CredBuilder() {
		    }
	  
  }
}
