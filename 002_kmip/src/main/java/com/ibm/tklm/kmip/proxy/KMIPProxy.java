package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPDerivationParameters;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialUsernamePassword;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.decoder.JSONDecoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.decoder.XMLDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.JSONEncoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.encoder.XMLEncoder;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPActivateResponse;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPArchiveResponse;
import com.ibm.tklm.kmip.payloads.KMIPCancelResponse;
import com.ibm.tklm.kmip.payloads.KMIPCertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPDestroyResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationResponse;
import com.ibm.tklm.kmip.payloads.KMIPLocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseResponse;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecoverResponse;
import com.ibm.tklm.kmip.payloads.KMIPRegisterResponse;
import com.ibm.tklm.kmip.payloads.KMIPRekeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.payloads.KMIPRevokeResponse;
import com.ibm.tklm.kmip.payloads.KMIPValidateResponse;
import com.ibm.tklm.kmip.transport.HttpTransport;
import com.ibm.tklm.kmip.transport.HttpsTransport;
import com.ibm.tklm.kmip.transport.SSLTransport;
import com.ibm.tklm.kmip.transport.Transport;
import com.ibm.tklm.kmip.util.KMIPCrypto;
import com.ibm.tklm.kmip.util.KMIPCryptoImpl;
import com.ibm.tklm.kmip.util.Utilities;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The KMIPProxy is used by a KMIP client to send requests to a remote KMIP server.  Requests are
 * encoded with the configured encoder, sent over the configured transport, and the response is
 * decoded and parsed into a KMIP response message.
 * 
 * Requests can be sent one at a time, or collected into a batch by calling startBatch() and
 * submitted together by calling processBatch().
 */
public class KMIPProxy
{
	/*
	 * The logger instance.
	 */
	private static final Logger logger = Logger.getLogger(KMIPProxy.class.getName());
	
	/*
	 * The default protocol version.
	 */
	protected static final KMIPProtocolVersion version10 = new KMIPProtocolVersion(1, 0);
	
	/*
	 * The custom encoder.
	 */
	protected Encoder encoder;
	
	/*
	 * The custom decoder.
	 */
	protected Decoder decoder;

	/*
	 * The custom transport layer.
	 */
	protected Transport transport;
	
	/*
	 * The ArrayList containing the registered message IDs.
	 */
	protected ArrayList<byte[]> messageIDs = null;

	/*
	 * By default, all requests will be synchronous.  It is up to the KMIP-enabled client
	 * to configure asynchronous operation.
	 */
	protected Boolean asynchronous = false;

	/*
	 * Controls batch request/response ordering.  If true, responses will be returned
	 * in the same order as the request batch items.
	 */
	protected Boolean batchOrder = false;

	/*
	 * Controls the error handling behaviour when batch request items return
	 * errors.  The default will be for the KMIP server to skip processing additional 
	 * batch items if a previous item generates an error.
	 */
	protected Integer batchErrorContinuation = 2;

	/*
	 * The maximum response size that the client will accept from the server.
	 */
	protected Integer maximumResponseSize;
	
	/*
	 * The credential
	 */
	protected KMIPCredential credential = null;
	
	/*
	 * Controls (un)batching of multiple requests to send as a batch.
	 */
	protected boolean batching = false;
	
	/*
	 * The current batch request to send to the KMIP server.
	 */
	protected KMIPMessage batchMessage = null;
	
	/*
	 * If false, will leave the session open until it is closed by the
	 * server.  If true, KMIP proxy will close the connection immediately
	 * after every batch has completed processing.
	 */
	protected boolean autodisconnect = false;
	
	/*
	 * Stores the latest timestamp returned in the KMIP message header.
	 */
	protected Long latestTimestamp;
	
	/*
	 * Stores the latest SSL peer certificates.
	 */
	protected Certificate peerCertificates[];
	
	/*
	 * The InputStream of the latest server response
	 */
	protected InputStream ins = null;
	
	/*
	 * The crypto routines used to process wrapped objects
	 */
	protected KMIPCrypto crypto;
	
	/*
	 * The protocol version to use for calls
	 */
	protected KMIPProtocolVersion version;
	
	/*
	 * The expected content length of the HTTP response.
	 */
	protected int responseContentLength = -1;
	
	/**
	 * Create a KMIPProxy client.  The default encoder will be TTLV, the default
	 * decoder will be TTLV, and the default transport will be HTTP (not HTTPS).
	 */
	public KMIPProxy() 
	{
		this.encoder = new TTLVEncoder();
		this.decoder = new TTLVDecoder();
		this.transport = new HttpTransport();
		
		this.autodisconnect = Boolean.parseBoolean(System.getProperty("AutoDisconnect", "true"));
		logger.info(MessageFormat.format("Setting autodisconnect to {0}", this.autodisconnect));
		
		this.crypto = new KMIPCryptoImpl();
		this.version = version10;
	}

	/**
	 * Initializes KMIPProxy and KMIPConfig.
	 *
	 * @throws Exception
	 */
	public void init(Properties props) throws Exception
	{
		KMIPConfig.getInstance().init(props);
		if (props != null)
		{
			this.autodisconnect = Boolean.parseBoolean(props.getProperty("AutoDisconnect", "true"));
			logger.info(MessageFormat.format("Setting autodisconnect to {0}", this.autodisconnect));
		}
	}
	/**
	 * Closes the input stream of the latest server response.
	 * @throws IOException 
	 */
	public void disconnect() throws IOException
	{
		logger.debug("Closing any open connections to the server...");
		if (ins != null)
			ins.close();	
	}
	
	
	/**
	 * Changes the autodisconnect setting (to disconnect after every transaction).
	 * @param autodisconnect true if this KMIPProxy client should disconnect after every request/response batch.
	 * Set to false to stay connected.
	 */
	public void setAutodisconnect(boolean autodisconnect)
	{
		this.autodisconnect = autodisconnect;
	}
	
	public boolean getAutodisconnect()
	{
		return autodisconnect;
	}
	
	/**
	 * Sets a custom encoder.
	 *
	 * @param encoder the encoder.
	 */
	public void setEncoder(Encoder encoder)
	{
		this.encoder = encoder;
	}
	
	/**
	 * Returns the configured encoder.
	 *
	 * @return the encoder.
	 */
	public Encoder getEncoder()
	{
		return this.encoder;
	}
	
	/**
	 * Sets a custom decoder.
	 *
	 * @param decoder the decoder.
	 */
	public void setDecoder(Decoder decoder)
	{
		this.decoder = decoder;
	}
	
	/**
	 * Returns the configured decoder.
	 *
	 * @return the decoder.
	 */
	public Decoder getDecoder()
	{
		return this.decoder;
	}

	/**
	 * Sets a custom transport.  Typically, this API is used to set a custom 
	 * SSL-based transport.
	 *
	 * @param transport the transport.
	 */
	public void setTransport(Transport transport)
	{
		this.transport = transport;
	}
	
	/**
	 * Returns the configured transport.
	 *
	 * @return the transport.
	 */
	public Transport getTransport()
	{
		return this.transport;
	}
	
	/**
	 * Set the protocol version.
	 * @param version
	 */
	protected void setProtocolVersion(KMIPProtocolVersion version)
	{
		this.version = version;
	}	
	
	/**
	 * Get the protocol version.
	 * @return protocol version
	 */
	protected KMIPProtocolVersion getProtocolVersion()
	{
		return this.version;
	}
	
	/**
	 * By default, all requests are synchronous.  Asynchronous requests must be explicitly
	 * defined by calling setAsynchronous({@link Boolean#TRUE}) on the KMIPProxy instance.
	 * 
	 * @param asynchronous Controls whether future requests will be done synchronously
	 *        or asynchronously.
	 */
	public void setAsynchronous(Boolean asynchronous)
	{
		this.asynchronous = asynchronous;
		// Update the current batch operation if it exists
		if (batchMessage != null)
		{
			setAsynchronous(batchMessage, asynchronous);
		}
	}
	
	/**
	 * Override the current asynchronous setting for the specified batch operation only
	 * if it was not already set directly on the operation
	 * @param message
	 * @param asynchronous
	 */
	protected void setAsynchronous(KMIPMessage message, Boolean asynchronous)
	{
		Boolean tmp = message.getHeader().getAsynchronousIndicator();
		if (tmp == null)
		{
			message.setAsynchronous(this.asynchronous);
		}
		else
		{
			logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.70"), tmp)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns whether the requests are asynchronous.
	 * @return True if requests are asynchronous, false otherwise.
	 */
	public Boolean isAsynchronous()
	{
		return this.asynchronous;
	}

	/**
	 * Controls batch request/response ordering.  If true, responses will be 
	 * returned in the same order requests are received.
	 * @param batchOrder
	 */
	public void setBatchOrder(Boolean batchOrder)
	{
		this.batchOrder = batchOrder;
		if (batchMessage != null)
		{
			setBatchOrder(batchMessage, batchOrder);
		}
	}
	
	protected void setBatchOrder(KMIPMessage message, Boolean batchOrder)
	{
		Boolean tmpOrder = message.getHeader().getBatchOrderOption();
		if (tmpOrder == null)
		{
			message.setBatchOrderOption(this.batchOrder);
		}
		else
		{
			logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.71"), tmpOrder)); //$NON-NLS-1$
		}
	}
	
	public Boolean getBatchOrder()
	{
		return this.batchOrder;
	}

	public void setBatchErrorContinuation(Integer batchErrorContinuation)
	{
		this.batchErrorContinuation = batchErrorContinuation;
		if (batchMessage != null)
		{
			setBatchErrorContinuation(batchMessage, batchErrorContinuation, true);
		}
	}

	protected void setBatchErrorContinuation(KMIPMessage message, Integer batchErrorContinuation, boolean overwrite)
	{
		Integer tmpBatchErrorContinuation = message.getHeader().getBatchErrorContinuationOption();
		if (tmpBatchErrorContinuation == null || overwrite)
		{
			message.setBatchErrorContinuationOption(this.batchErrorContinuation);
		}
		else
		{
			logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.72"), tmpBatchErrorContinuation)); //$NON-NLS-1$
		}
	}

	public Integer getBatchErrorContinuation()
	{
		return this.batchErrorContinuation;
	}

	public void setMaximumResponseSize(Integer maximumResponseSize)
	{
		this.maximumResponseSize = maximumResponseSize;
		if (batchMessage != null)
		{
			setMaximumResponseSize(batchMessage, maximumResponseSize, true);
		}
	}

	protected void setMaximumResponseSize(KMIPMessage message, Integer maximumResponseSize, boolean overwrite)
	{
		Integer tmpMaxResponseSize = message.getHeader().getMaxResponseSize();
		if (tmpMaxResponseSize == null || overwrite)
		{
			message.getHeader().setMaxResponseSize(maximumResponseSize);
		}
		else
		{
			logger.debug(MessageFormat.format("Maximum Response Size already set, not overwriting ({0})", maximumResponseSize)); //$NON-NLS-1$
		}
	}

	public Integer getMaximumResponseSize()
	{
		return this.maximumResponseSize;
	}

	public void setAuthenticationCredential(KMIPCredential credential)
	{
		this.credential = credential;
		if (batchMessage != null)
		{
			setAuthenticationCredential(batchMessage, credential, true);
		}
	}

	protected void setAuthenticationCredential(KMIPMessage message, KMIPCredential credential, boolean overwrite)
	{
		KMIPCredential tmpCredential = message.getHeader().getAuthenticationCredential();
		if (tmpCredential == null  || overwrite)
		{
			message.setAuthenticationCredential(credential);
		}
		else
		{
			logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.74"), tmpCredential.toString())); //$NON-NLS-1$
		}
	}

	public void setAuthenticationCredential(int credentialType, KMIPCredentialValue credentialValue)
	{
		if (credentialValue == null)
		{
			setAuthenticationCredential(null);
		}
		else
		{
			try
			{
				KMIPCredential credential = new KMIPCredential(credentialType, credentialValue);
				credential.checkInput();
				setAuthenticationCredential(credential);
			}
			catch (KMIPException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void setAuthenticationCredential(String username, String password)
	{
		if (username == null)
		{
			setAuthenticationCredential(null);
		}
		else
		{
			try
			{
				KMIPCredentialUsernamePassword usernamePassword = new KMIPCredentialUsernamePassword(username, password);
				usernamePassword.checkInput();
				KMIPCredential credential = new KMIPCredential(1, usernamePassword);
				credential.checkInput();
				setAuthenticationCredential(credential);
			}
			catch (KMIPException e)
			{
				e.printStackTrace();
			}
		}
	}

	public KMIPCredential getAuthenticationCredential()
	{
		return this.credential;
	}

	/**
	 * Returns the latest timestamp returned from the KMIP server.
	 * @return The timestamp if a valid value exists, null if not.
	 */
	public Long getLatestTimestamp()
	{
		return this.latestTimestamp;
	}
	
	/**
	 * Use this API to signal this instance of the KMIPProxy that it should batch 
	 * requests and send them in a batch to the server. The batch will be submitted to
	 * the KMIP server when the processBatch API is called.
	 */
	public void startBatch()
	{
		this.batching = true;
	}

	/**
	 * Invoke this API to submit the batched requests to the KMIP server and retrieve
	 * a batch of response objects.
	 * 
	 * @return A batch of response objects matching the batch request items, or null
	 *         if there are no batched requests to submit.
	 * @throws KMIPProxyException Thrown if the responses cannot be extracted.
	 */
	public KMIPResponsePayload[] processBatch() throws KMIPProxyException, KMIPPendingException
	{
		KMIPResponsePayload[] respArray = null;
		
		// Send and reset the batch if there is a request and message
		// IDs to check.
		if (this.batching && this.batchMessage != null)
		{
			this.batching = false;

			KMIPMessage respMessage = process(this.batchMessage);
			int size = this.messageIDs.size();
			respArray = new KMIPResponsePayload[size];
			try
			{
				for (int i=0; i<size; ++i)
				{
					respArray[i] = Utilities.getResponse(respMessage, this.messageIDs.get(i));
				}
			}
			catch (KMIPException e)
			{
				throw new KMIPProxyException(4, e.getMessage(), respMessage, e);
			}
			this.messageIDs = null;
			this.batchMessage = null;
		}
		else
		{
			this.batching = false;
			this.batchMessage = null;
			logger.debug(Messages.getString("KMIPProxy.0")); //$NON-NLS-1$
		}	
		
		return respArray;
	}
	
	/**
	 * Use this API to reset the state of the batch.  CAUTION: any existing
	 * requests will be dropped.
	 */
	public void resetBatch()
	{
		logger.debug(Messages.getString("KMIPProxy.47")); //$NON-NLS-1$

		this.batching = false;
		this.batchMessage = null;
	}

	/**
	 * Create a managed cryptographic object on the KMIP server.
	 * @return The unique identifier of the created object.
	 */
	public String create(int objectType, Name names[], KMIPAttribute attributes[], ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.create(objectType, names, attributes));
		return (this.createResponse(tmpMessage, changedAttributes));
	}

	public String[] createKeyPair(Name commonNames[], KMIPAttribute commonAttributes[],
		Name privateKeyNames[], KMIPAttribute privateKeyAttributes[],
		Name publicKeyNames[], KMIPAttribute publicKeyAttributes[],
		ArrayList<KMIPAttribute> privateKeyChangedAttributes, ArrayList<KMIPAttribute> publicKeyChangedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.createKeyPair(
			commonNames,
			commonAttributes,
			privateKeyNames,
			privateKeyAttributes,
			publicKeyNames,
			publicKeyAttributes));
		return (this.createKeyPairResponse(tmpMessage, privateKeyChangedAttributes, publicKeyChangedAttributes));
	}

	/**
	 * Register the managed cryptographic object.  Names or attributes are required
	 * unless the object type is 6.
	 * @param managedObject The managed object.
	 * @return The unique identifier of the registered object.
	 */
	public String register(int objectType, Name names[], KMIPAttribute attributes[], KMIPManagedObject managedObject, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		if (names == null && attributes == null)
		{
			if (objectType != 6)
				throw new IllegalArgumentException(Messages.getString("KMIPProxy.2"));
		}
		KMIPMessage tmpMessage = process(KMIPMessage.registerCO(objectType, names, attributes, managedObject));
		return (this.registerResponse(tmpMessage, changedAttributes));
	}

	public String rekey(String uniqueIdentifier, Integer offset, Name names[], KMIPAttribute attributes[], ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.rekey(uniqueIdentifier, offset, names, attributes));
		return (this.rekeyResponse(tmpMessage, changedAttributes));
	}

	/**
	 * Generate the derived key on the KMIP server.
	 * 
	 * @param objectType The object type of the derived key.
	 * @param derivationMethod The derivation method.
	 * @param deriviationParameters The derivation parameters.
	 * @param names An array of Name objects to use to name the Key Object.
	 * @param attributes An array of KMIPAttribute objects to set on the derived key.
	 * @return The unique identifier for the derived key object.
	 * @throws KMIPProxyException Thrown if a problem is detected while sending the request.
	 * @throws KMIPPendingException Thrown if the server response contained the status of Pending.
	 */
	public String deriveKey(int objectType, int derivationMethod, KMIPDerivationParameters deriviationParameters, Name names[], KMIPAttribute attributes[], ArrayList<KMIPAttribute> changedAttributes, String... uniqueIdentifiers) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.deriveKey(objectType, derivationMethod, deriviationParameters, names, attributes, uniqueIdentifiers));
		return (this.deriveKeyResponse(tmpMessage, changedAttributes));
	}

	public String certify(String uniqueIdentifier, int certificateType, byte[] certificateRequest, Name names[], KMIPAttribute attributes[], ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.certify(uniqueIdentifier, certificateType, certificateRequest, names, attributes));
		return (this.certifyResponse(tmpMessage, changedAttributes));
	}

	public String recertify(String certificateUniqueIdentifier, int certificateType, byte[] certificateRequest, Integer offset, Name names[], KMIPAttribute attributes[], ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.reCertify(certificateUniqueIdentifier, certificateType, certificateRequest, offset, names, attributes));
		return (this.recertifyResponse(tmpMessage, changedAttributes));
	}

	public String[] locate(Integer maximumItems, Integer offset, KMIPAttribute... attributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.locate(maximumItems, offset, attributes));
		return (this.locateResponse(tmpMessage));
	}

	public String check(String uniqueIdentifier, Long usageLimitsCount, Integer cryptographicUsageMask, Integer leaseTime) throws KMIPCheckException, KMIPException, KMIPPendingException, KMIPProxyException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.check(uniqueIdentifier, usageLimitsCount, cryptographicUsageMask, leaseTime));
		return (this.checkResponse(tmpMessage));
	}

	public KMIPManagedObject get(String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		return (this.getWrapped(uniqueIdentifier, null, null, null, null, null, null, null));
	}

	public KMIPManagedObject get(String uniqueIdentifier, Integer keyFormatType, Integer keyCompressionType) throws KMIPProxyException, KMIPPendingException
	{
		return (this.getWrapped(uniqueIdentifier, keyFormatType, keyCompressionType, null, null, null, null, null));
	}

	public KMIPManagedObject getWrapped(String uniqueIdentifier, Integer keyFormatType, Integer keyCompressionType, Integer keyWrappingType, String encryptionKeyUniqueIdentifier, CryptographicParameters encryptionCryptographicParameters, String macSignatureKeyUniqueIdentifier, CryptographicParameters macSignatureCryptographicParameters, String... attributeNames) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.get(uniqueIdentifier, keyFormatType, keyCompressionType, keyWrappingType, encryptionKeyUniqueIdentifier, encryptionCryptographicParameters, macSignatureKeyUniqueIdentifier, macSignatureCryptographicParameters, attributeNames));
		return (this.getResponse(tmpMessage, uniqueIdentifier, null));
	}

	public ArrayList<KMIPAttribute>  getAttributes(String uniqueIdentifier, String... attributeNames) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.getAttributes(uniqueIdentifier, attributeNames));
		return (this.getAttributeResponse(tmpMessage));
	}

	public String[] getAttributeList(String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.getAttributesList(uniqueIdentifier));
		return (this.getAttributeListResponse(tmpMessage));
	}

	public KMIPAttribute addAttribute(String uniqueIdentifier, String attributeName, KMIPAttributeValue value) throws KMIPProxyException, KMIPPendingException
	{
		if (attributeName == null)
			throw new IllegalArgumentException(Messages.getString("KMIPProxy.8")); //$NON-NLS-1$

		if (value == null)
			throw new IllegalArgumentException(Messages.getString("KMIPProxy.9")); //$NON-NLS-1$

		KMIPMessage tmpMessage = process(KMIPMessage.addAttribute(uniqueIdentifier, attributeName, value));
		return (this.addAttributeResponse(tmpMessage));
	}

	/** Adds the specified attribute to the KMIP server
	 * @param uniqueIdentifier
	 * @param kmipAttribute
	 * @return
	 * @throws KMIPProxyException
	 */
	public KMIPAttribute addAttribute(String uniqueIdentifier, KMIPAttribute kmipAttribute) throws KMIPProxyException, KMIPPendingException
	{
		if (kmipAttribute == null)
		{
			throw new IllegalArgumentException(Messages.getString("KMIPProxy.75"));
		}
		else
		{
			return (this.addAttribute(uniqueIdentifier, kmipAttribute.getName(), kmipAttribute.getValue()));
		}
	}
	
	public KMIPAttribute modifyAttribute(String uniqueIdentifier, String attributeName, Integer attributeIndex, KMIPAttributeValue value) throws KMIPProxyException, KMIPPendingException
	{
		if (attributeName == null)
			throw new IllegalArgumentException(Messages.getString("KMIPProxy.8")); //$NON-NLS-1$

		if (value == null)
			throw new IllegalArgumentException(Messages.getString("KMIPProxy.9")); //$NON-NLS-1$

		KMIPMessage tmpMessage = process(KMIPMessage.modifyAttribute(uniqueIdentifier, attributeName, attributeIndex, value));
		return (this.modifyAttributeResponse(tmpMessage));
	}

	public KMIPAttribute deleteAttribute(String uniqueIdentifier, String attributeName, Integer attributeIndex) throws KMIPProxyException, KMIPPendingException
	{
		if (attributeName == null)
			throw new IllegalArgumentException(Messages.getString("KMIPProxy.8")); //$NON-NLS-1$

		KMIPMessage tmpMessage = process(KMIPMessage.deleteAttribute(uniqueIdentifier, attributeName, attributeIndex));
		return (this.deleteAttributeResponse(tmpMessage));
	}

	public long[] obtainLease(String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.obtainLease(uniqueIdentifier));
		return (this.obtainLeaseResponse(tmpMessage));
	}

	public String getUsageAllocation(String uniqueIdentifier, Long usageLimitsCount) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.getUsageAllocation(uniqueIdentifier, usageLimitsCount));
		return (this.getUsageAllocationResponse(tmpMessage));
	}

	public String activate(String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.activate(uniqueIdentifier));
		return (this.activateResponse(tmpMessage, uniqueIdentifier));
	}

	/**
	 * @return The revoked key unique identifier. 
	 * @throws KMIPProxyException
	 */
	public String revoke(String uniqueIdentifier, int reason, String message, Date compromiseDate) throws KMIPProxyException, KMIPPendingException
	{
		Long compromiseTimes = null;
		if (compromiseDate != null)
			compromiseTimes = compromiseDate.getTime();
		return this.revoke(uniqueIdentifier, reason, message, compromiseTimes);
	}

	/**
	 * @return The revoked key unique identifier. 
	 * @throws KMIPProxyException
	 */
	public String revoke(String uniqueIdentifier, int reason, String message, Long compromiseDate) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.revoke(uniqueIdentifier, reason, message, compromiseDate));
		return (this.revokeResponse(tmpMessage, uniqueIdentifier));
	}

	public Boolean destroy(String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.13"), uniqueIdentifier)); //$NON-NLS-1$
		KMIPMessage tmpMessage = process(KMIPMessage.delete(uniqueIdentifier));
		return (this.destroyResponse(tmpMessage, uniqueIdentifier));
	}

	public Boolean archive(String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.archive(uniqueIdentifier));
		return (this.archiveResponse(tmpMessage, uniqueIdentifier));
	}

	public String recover(String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.recover(uniqueIdentifier));
		return (this.recoverResponse(tmpMessage, uniqueIdentifier));
	}

	public Integer validate(X509Certificate[] certificate, String[] uniqueIdentifiers, Long validitySeconds) throws KMIPProxyException, KMIPPendingException
	{
		Date validityDate = null;
		if (validitySeconds != null)
			validityDate = new Date(validitySeconds * 1000);
		return (this.validate(certificate, uniqueIdentifiers, validityDate));
	}

	public Integer validate(X509Certificate[] certificate, String[] uniqueIdentifiers, Date validityDate) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.validate(certificate, uniqueIdentifiers, validityDate));
		return (this.validateResponse(tmpMessage));
	}

	public KMIPQueryResponse query(boolean queryObjects, boolean queryAttributes, boolean queryAttestation, boolean queryCryptoSpecs) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.queryCapabilities(queryObjects, queryAttributes, queryAttestation, queryCryptoSpecs));
		return (this.queryResponse(tmpMessage));
	}

	public Integer cancel(byte[] asynchronousCorrelationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.cancelRequest(asynchronousCorrelationValue));
		return (this.cancelResponse(tmpMessage, asynchronousCorrelationValue));
	}

	/**
	 * Construct the response for the create API.  This method will check the
	 * batch response payload for a KMIPCreateResponse object, then return 
	 * a String containing the unique identifier of the cryptographic object.
	 * @param message The batch response.
	 * @param changedAttributes If non-null, this method will populate the list with 
	 *                          any attributes that the KMIP server has reported having
	 *                          modified.  If null, this method will call a private API
	 *                          that will loop over the attributes and log the results.
	 * @return The unique identifier of the encoded cryptographic object.
	 */
	protected String createResponse(KMIPMessage message, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			KMIPResponsePayload payload = null;
			KMIPCreateResponse createResp = null;
			try
			{
				createResp = (KMIPCreateResponse) Utilities.getSingleBatchItemPayload(
					message, 
					1);
			}
			catch (KMIPCheckException e)
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, e); //$NON-NLS-1$
			}
			String resp = createResp.getUniqueIdentifier();
			logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.14"), resp)); //$NON-NLS-1$
			try
			{
				// Either store the list of changed attributes here
				// -or-
				// Discover and log the list of changed attributes
				getChangedAttributes(createResp.getAttributes(), changedAttributes);
			}
			catch (KMIPException e)
			{
				throw new KMIPProxyException(4, e.getMessage(), message, e);
			}
			return resp;
		}
	}

	protected String[] createKeyPairResponse(
			KMIPMessage message, 
			ArrayList<KMIPAttribute> privateKeyChangedAttributes,
			ArrayList<KMIPAttribute> publicKeyChangedAttributes) 
		throws KMIPProxyException, KMIPPendingException
	{
		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			KMIPResponsePayload payload = null;
			KMIPCreateKeyPairResponse createKeyPairResp = null;
			try
			{
				createKeyPairResp = (KMIPCreateKeyPairResponse) Utilities.getSingleBatchItemPayload(
					message, 
					2);
			}
			catch (KMIPCheckException e)
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, e); //$NON-NLS-1$
			}
			String privateResp = createKeyPairResp.getPrivateKeyUniqueIdentifier();
			String publicResp = createKeyPairResp.getPublicKeyUniqueIdentifier();
			try
			{
				getChangedAttributes(createKeyPairResp.getPrivateKeyAttributes(), privateKeyChangedAttributes);
				getChangedAttributes(createKeyPairResp.getPublicKeyAttributes(), publicKeyChangedAttributes);
			}
			catch (KMIPException e)
			{
				throw new KMIPProxyException(4, e.getMessage(), message, e);
			}
			return new String[] { privateResp, publicResp };
		}
	}

	/**
	 * Construct the response for the register API.  This method will check the
	 * batch response payload for a KMIPRegisterResponse object, then return 
	 * a String containing the unique identifier of the cryptographic object.
	 * @param message The batch response.
	 * @param changedAttributes If non-null, this method will populate the list with 
	 *                          any attributes that the KMIP server has reported having
	 *                          modified.  If null, this method will call a private API
	 *                          that will loop over the attributes and log the results.
	 * @return The unique identifier of the encoded cryptographic object.
	 */
	protected String registerResponse(KMIPMessage message, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			KMIPResponsePayload payload = null;
			KMIPRegisterResponse registerResp = null;
			try 
			{
				registerResp = (KMIPRegisterResponse) Utilities.getSingleBatchItemPayload(
						message, 
						3);
			}
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			String resp = registerResp.getUniqueIdentifier();
			logger.info(MessageFormat.format(Messages.getString("KMIPProxy.15"), resp)); //$NON-NLS-1$
			try 
			{ 
				getChangedAttributes(registerResp.getAttributes(), changedAttributes);
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, e.getMessage(), message, e);
			}
			return resp;
		}
	}

	protected Boolean destroyResponse(KMIPMessage message, String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPDestroyResponse destroyResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			KMIPResponsePayload payload = null;
			try
			{
				destroyResp = (KMIPDestroyResponse)Utilities.getSingleBatchItemPayload(
					message, 
					20);
			}
			catch (KMIPCheckException e)
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, e); //$NON-NLS-1$
			}
			String uid = destroyResp.getUniqueIdentifier();
			logger.info(MessageFormat.format(Messages.getString("KMIPProxy.16"), uid)); //$NON-NLS-1$

			if (uniqueIdentifier != null
					&& !uniqueIdentifier.equals(uid))
				throw new KMIPProxyException(5, Messages.getString("KMIPProxy.21"), message); //$NON-NLS-1$
		}

		return true;
	}

	protected String checkResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException, KMIPCheckException
	{
		String resp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			KMIPCheckResponse checkResp = (KMIPCheckResponse)Utilities.getSingleBatchItemPayload(
					message, 
					9);
			resp = checkResp.getUniqueIdentifier();
		}

		return resp;
	}

	protected KMIPManagedObject getResponse(KMIPMessage message, String uniqueIdentifier, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPResponsePayload payload = null;
		KMIPGetResponse getResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			KMIPManagedObject mo = null;
			try 
			{
				getResp = (KMIPGetResponse)Utilities.getSingleBatchItemPayload(
						message, 
						10);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			String uid = getResp.getUniqueIdentifier();
			if (uniqueIdentifier != null
					&& !uniqueIdentifier.equals(uid))
			{
				String msg = Messages.getString("KMIPProxy.18"); //$NON-NLS-1$
				logger.error(msg);
				throw new KMIPProxyException(5, Messages.getString("KMIPProxy.21"), message); //$NON-NLS-1$
			}

			mo = getResp.getManagedObject();
			
			return mo;
		}
	}

	protected String[] locateResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPResponsePayload payload = null;
		KMIPLocateResponse locateResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				locateResp = (KMIPLocateResponse)Utilities.getSingleBatchItemPayload(
						message, 
						8);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			
			return locateResp.getUniqueIdentifiers();
		}
	}

	protected ArrayList<KMIPAttribute>  getAttributeResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPResponsePayload payload = null;
		KMIPGetAttributesResponse getResp = null;
		ArrayList<KMIPAttribute>  attr = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try
			{
				getResp = (KMIPGetAttributesResponse)Utilities.getSingleBatchItemPayload(
						message, 
						11);
			}
			catch (KMIPCheckException kce)
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			try 
			{
				attr = getResp.getAttributes();
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, Messages.getString("KMIPProxy.45"), message, e); //$NON-NLS-1$
			}
			
			return attr;
		}
	}

	protected String[] getAttributeListResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPResponsePayload payload = null;
		KMIPGetAttributeListResponse getResp = null;
		String[] attr = null;
		
		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				getResp = (KMIPGetAttributeListResponse)Utilities.getSingleBatchItemPayload(
						message, 
						12);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			attr = getResp.getAttributeNames();
			if (attr == null)
				throw new KMIPProxyException(1, Messages.getString("KMIPProxy.20"), message); //$NON-NLS-1$
		}
		return attr;
	}

	protected KMIPAttribute addAttributeResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPResponsePayload payload = null;
		KMIPAddAttributeResponse addAttrResp = null;
		KMIPAttribute attr = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				addAttrResp = (KMIPAddAttributeResponse)Utilities.getSingleBatchItemPayload(
						message, 
						13);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			try 
			{
				attr = addAttrResp.getAttribute();
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, Messages.getString("KMIPProxy.45"), message, e); //$NON-NLS-1$
			}
			
			return attr;
		}
	}

	protected KMIPAttribute modifyAttributeResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPResponsePayload payload = null;
		KMIPModifyAttributeResponse modAttrResp = null;
		KMIPAttribute attr = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				modAttrResp = (KMIPModifyAttributeResponse)Utilities.getSingleBatchItemPayload(
						message, 
						14);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			try 
			{
				attr = modAttrResp.getAttribute();
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, Messages.getString("KMIPProxy.45"), message, e); //$NON-NLS-1$
			}
			
			return attr;
		}
	}

	protected KMIPAttribute deleteAttributeResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPDeleteAttributeResponse delAttrResp = null;
		KMIPAttribute attr = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				delAttrResp = (KMIPDeleteAttributeResponse)Utilities.getSingleBatchItemPayload(
						message,
						15);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			try 
			{
				attr = delAttrResp.getAttribute();
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, Messages.getString("KMIPProxy.45"), message, e); //$NON-NLS-1$
			}
			
			return attr;
		}
	}

	protected String activateResponse(KMIPMessage message, String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPActivateResponse actResp = null;
		String uid = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				actResp = (KMIPActivateResponse)Utilities.getSingleBatchItemPayload(
						message, 
						18);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			if (uniqueIdentifier != null
					&& !uniqueIdentifier.equals(actResp.getUniqueIdentifier()))
				throw new KMIPProxyException(5, Messages.getString("KMIPProxy.21"), message); //$NON-NLS-1$
			uid = actResp.getUniqueIdentifier();
		}
		
		return uid;
	}

	protected String revokeResponse(KMIPMessage message, String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPRevokeResponse revResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				revResp = (KMIPRevokeResponse)Utilities.getSingleBatchItemPayload(
						message, 
						19);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			if (uniqueIdentifier != null
					&& !uniqueIdentifier.equals(revResp.getUniqueIdentifier()))
				throw new KMIPProxyException(5, Messages.getString("KMIPProxy.21"), message); //$NON-NLS-1$
		}

		return revResp.getUniqueIdentifier();
	}

	protected String rekeyResponse(KMIPMessage message, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPRekeyResponse rekeyResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				rekeyResp = (KMIPRekeyResponse)Utilities.getSingleBatchItemPayload(
						message, 
						4);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			String uid = rekeyResp.getUniqueIdentifier();
			logger.info(MessageFormat.format(Messages.getString("KMIPProxy.23"), uid)); //$NON-NLS-1$
			try 
			{
				getChangedAttributes(rekeyResp.getAttributes(), changedAttributes);
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, Messages.getString("KMIPProxy.45"), message, e); //$NON-NLS-1$
			}

			return uid;
		}
	}

	protected String deriveKeyResponse(KMIPMessage message, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPDeriveKeyResponse deriveKeyResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				deriveKeyResp = (KMIPDeriveKeyResponse)Utilities.getSingleBatchItemPayload(
						message, 
						5);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			String uid = deriveKeyResp.getUniqueIdentifier();
			logger.info(MessageFormat.format(Messages.getString("KMIPProxy.40"), uid)); //$NON-NLS-1$
			try 
			{
				getChangedAttributes(deriveKeyResp.getAttributes(), changedAttributes);
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, Messages.getString("KMIPProxy.45"), message, e); //$NON-NLS-1$
			}

			return uid;
		}
	}

	protected String certifyResponse(KMIPMessage message, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPCertifyResponse certifyResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				certifyResp = (KMIPCertifyResponse)Utilities.getSingleBatchItemPayload(
						message, 
						6);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message,kce); //$NON-NLS-1$
			}
			String uid = certifyResp.getUniqueIdentifier();
			logger.info(MessageFormat.format(Messages.getString("KMIPProxy.41"), uid)); //$NON-NLS-1$
			try 
			{
				getChangedAttributes(certifyResp.getAttributes(), changedAttributes);
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, Messages.getString("KMIPProxy.45"), message, e); //$NON-NLS-1$
			}

			return uid;
		}
	}

	protected String recertifyResponse(KMIPMessage message, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPRecertifyResponse recertifyResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				recertifyResp = (KMIPRecertifyResponse)Utilities.getSingleBatchItemPayload(
						message, 
						7);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			String uid = recertifyResp.getUniqueIdentifier();
			logger.info(MessageFormat.format(Messages.getString("KMIPProxy.42"), uid)); //$NON-NLS-1$
			try 
			{
				getChangedAttributes(recertifyResp.getAttributes(), changedAttributes);
			} 
			catch (KMIPException e) 
			{
				throw new KMIPProxyException(4, Messages.getString("KMIPProxy.45"), message, e); //$NON-NLS-1$
			}

			return uid;
		}
	}

	protected long[] obtainLeaseResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPObtainLeaseResponse obtainLeaseResp = null;
		long[] leaseInfo = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				obtainLeaseResp = (KMIPObtainLeaseResponse)Utilities.getSingleBatchItemPayload(
						message, 
						16);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message,kce); //$NON-NLS-1$
			}

			leaseInfo = new long[2];
			leaseInfo[0] = obtainLeaseResp.getLeaseTime().intValue();
			leaseInfo[1] = obtainLeaseResp.getLastChangeDate();
		}

		return leaseInfo;
	}

	protected String getUsageAllocationResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPGetUsageAllocationResponse getUsageResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				getUsageResp = (KMIPGetUsageAllocationResponse)Utilities.getSingleBatchItemPayload(
						message, 
						17);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message,kce); //$NON-NLS-1$
			}
		}

		return getUsageResp.getUniqueIdentifier();
	}

	protected Boolean archiveResponse(KMIPMessage message, String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPArchiveResponse archiveResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				archiveResp = (KMIPArchiveResponse)Utilities.getSingleBatchItemPayload(
						message, 
						21);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message,kce); //$NON-NLS-1$
			}

			if (uniqueIdentifier != null
					&& !uniqueIdentifier.equals(archiveResp.getUniqueIdentifier()))
				throw new KMIPProxyException(5, Messages.getString("KMIPProxy.21"), message); //$NON-NLS-1$

			return true;
		}
	}

	protected String recoverResponse(KMIPMessage message, String uniqueIdentifier) throws KMIPProxyException, KMIPPendingException
	{
		KMIPRecoverResponse recoverResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				recoverResp = (KMIPRecoverResponse)Utilities.getSingleBatchItemPayload(
						message, 
						22);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message,kce); //$NON-NLS-1$
			}
			if (uniqueIdentifier != null
					&& !uniqueIdentifier.equals(recoverResp.getUniqueIdentifier()))
				throw new KMIPProxyException(5, Messages.getString("KMIPProxy.21"), message); //$NON-NLS-1$
		}

		return recoverResp.getUniqueIdentifier();
	}

	protected Integer validateResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPValidateResponse validateResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				validateResp = (KMIPValidateResponse)Utilities.getSingleBatchItemPayload(
						message, 
						23);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
		}

		return validateResp.getValidityIndicator();
	}

	protected KMIPQueryResponse queryResponse(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPQueryResponse queryResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				queryResp = (KMIPQueryResponse)Utilities.getSingleBatchItemPayload(
						message, 
						24);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
		}

		return queryResp;
	}

	protected Integer cancelResponse(KMIPMessage message, byte[] asynchronousCorrelationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPCancelResponse cancelResp = null;

		if (responseEmptyAndBatching(message))
		{
			return null;
		}
		else
		{
			try 
			{
				cancelResp = (KMIPCancelResponse)Utilities.getSingleBatchItemPayload(
						message, 
						25);
			} 
			catch (KMIPCheckException kce) 
			{
				throw new KMIPProxyException(11, Messages.getString("KMIPProxy.43"), message, kce); //$NON-NLS-1$
			}
			int cancelResult = cancelResp.getCancellationResult();
			if (!Utilities.compareByteArray(asynchronousCorrelationValue, cancelResp.getAsynchronousCorrelationValue()))
				throw new KMIPProxyException(5, MessageFormat.format(Messages.getString("KMIPProxy.26"), Utilities.intToHex(cancelResult)), message); //$NON-NLS-1$

			return cancelResult;
		}
	}
	
	protected KMIPMessage processPoll(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage message = KMIPMessage.poll(correlationValue);
		return process(message);
	}
	
	public String pollCreate(byte[] correlationValue, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.createResponse(tmpMessage, changedAttributes));
	}

	public String[] pollCreateKeyPair(
			byte[] correlationValue, 
			ArrayList<KMIPAttribute> privateKeyChangedAttributes, 
			ArrayList<KMIPAttribute> publicKeyChangedAttributes) 
		throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.createKeyPairResponse(tmpMessage, privateKeyChangedAttributes, publicKeyChangedAttributes));
	}
	
	public String pollRegister(byte[] correlationValue, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.registerResponse(tmpMessage, changedAttributes));
	}

	public Boolean pollDestroy(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.destroyResponse(tmpMessage, null));
	}

	public String pollCheck(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException, KMIPCheckException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.checkResponse(tmpMessage));
	}

	public KMIPManagedObject pollGet(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.getResponse(tmpMessage, null, null));
	}

	public String[] pollLocate(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.poll(correlationValue));
		return (this.locateResponse(tmpMessage));
	}

	public ArrayList<KMIPAttribute> pollGetAttribute(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.getAttributeResponse(tmpMessage));
	}

	public String[] pollGetAttributeList(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.getAttributeListResponse(tmpMessage));
	}

	public KMIPAttribute pollAddAttribute(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.addAttributeResponse(tmpMessage));
	}

	public KMIPAttribute pollModifyAttribute(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.modifyAttributeResponse(tmpMessage));
	}

	public KMIPAttribute pollDeleteAttribute(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.deleteAttributeResponse(tmpMessage));
	}

	public String pollActivate(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.activateResponse(tmpMessage, null));
	}

	public String pollRevoke(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.revokeResponse(tmpMessage, null));
	}

	public String pollRekey(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.rekeyResponse(tmpMessage, null));
	}

	public String pollDeriveKey(byte[] correlationValue, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.deriveKeyResponse(tmpMessage, changedAttributes));
	}

	public String pollCertify(byte[] correlationValue, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.certifyResponse(tmpMessage, changedAttributes));
	}

	public String pollRecertify(byte[] correlationValue, ArrayList<KMIPAttribute> changedAttributes) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.recertifyResponse(tmpMessage, changedAttributes));
	}

	public long[] pollObtainLease(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.obtainLeaseResponse(tmpMessage));
	}

	public String pollGetUsageAllocation(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = processPoll(correlationValue);
		return (this.getUsageAllocationResponse(tmpMessage));
	}

	public Boolean pollArchive(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.poll(correlationValue));
		return (this.archiveResponse(tmpMessage, null));
	}

	public String pollRecover(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.poll(correlationValue));
		return (this.recoverResponse(tmpMessage, null));
	}

	public Integer pollValidate(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.poll(correlationValue));
		return (this.validateResponse(tmpMessage));
	}

	public KMIPQueryResponse pollQuery(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.poll(correlationValue));
		return (this.queryResponse(tmpMessage));
	}

	public Integer pollCancel(byte[] correlationValue) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage tmpMessage = process(KMIPMessage.poll(correlationValue));
		return (this.cancelResponse(tmpMessage, correlationValue));
	}

	/**
	 * Sends the encoded request to the server.
	 * @param request the encoded request
	 * @return the stream of the server response.
	 * @throws KMIPProxyException 
	 */
	protected InputStream write(byte [] request) throws KMIPProxyException
	{
		
		try
		{
			return transport.invokeStream(request);
		}
		catch (KMIPProxyException kpe)
		{
			logger.error(Messages.getString("KMIPProxy.49"));
			throw kpe;
		}
		catch (UnknownHostException uhe)
		{
			logger.error(Messages.getString("KMIPProxy.50"));
			throw new KMIPProxyException(5, MessageFormat.format(Messages.getString("KMIPProxy.46"), uhe.getLocalizedMessage()), uhe); //$NON-NLS-1$
		}
		catch (MalformedURLException mfue)
		{
			logger.error(Messages.getString("KMIPProxy.51"));
			throw new KMIPProxyException(5, MessageFormat.format(Messages.getString("KMIPProxy.46"), mfue.getLocalizedMessage()), mfue); //$NON-NLS-1$
		}
		catch (IOException ioe)
		{
			logger.error(Messages.getString("KMIPProxy.52"));
			throw new KMIPProxyException(12, MessageFormat.format(Messages.getString("KMIPProxy.46"), ioe.getLocalizedMessage()), ioe); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new KMIPProxyException(12, MessageFormat.format(Messages.getString("KMIPProxy.46"), e.getLocalizedMessage()), e); //$NON-NLS-1$
		}
	}	

	/**
	 * Reads and decodes data from the specified inputstream
	 * @param input the inputstream to read data from
	 * @return the decoded KMIPDataTypeObject payload from the inputstream
	 * @throws IOException If unable to read all the data from the inputstream
	 * @throws DecoderException If the data pushed into the decoder is malformed/invalid
	 */
	protected KMIPDataTypeObject read(InputStream input) throws IOException,
			DecoderException 
	{
		if ((transport instanceof SSLTransport)
				&& ((SSLTransport) transport).isForHTTP()) {
			//HTTP/HTTPS Layer reads data to determine response
			DataInputStream d = new DataInputStream(input);
			final String OK = "'";
			final String temp = "HTTP";
			final String temp2 = "";
			//read the HTTP headers up to the blank line
			while (true) {
				String read = d.readLine();
				if (read.equals(temp2)) {					
					break;
				}
				logger.debug(read);
				if(read.contains(temp))
				{
					String errorCode = read.substring(temp.length()+2);
					if(!errorCode.contains("200")) 
					{
						throw new IOException("HTTP Error: " + errorCode);
					}
					continue;
				}
				if(read.contains("Content-Length"))
				{
					String[] temp3 = read.split(":");
					String lengthString = temp3[1].trim();
					try {
						responseContentLength = Integer.valueOf(lengthString);
					}
					catch (NumberFormatException e) {
						responseContentLength = -1;
					} 
				}
			}				
		}

		if (decoder instanceof XMLDecoder)
			((XMLDecoder) decoder).setContentLength(responseContentLength);//sets the max # of characters the decoder will read
		else if (decoder instanceof JSONDecoder)
			((JSONDecoder) decoder).setContentLength(responseContentLength);//sets the max # of characters the decoder will read

		return decoder.decode(input);
	}
	
	/**
	 * Takes the KMIPDataTypeObject payload and strigifies the object.
	 * @param obj the KMIP data type object.
	 * @return the string value of the KMIPDataTypeObject payload.
	 */
	protected String getMessageAsString(KMIPDataTypeObject obj){
		return Utilities.formatKMIPDataTypeObjectOutput(obj, 0);
	}	
	
	/**
	 * Checks for non-default header information in the message, if not found, 
	 * default information will be added.
	 * @param message the message to update
	 */
	protected void setHeaderFields(KMIPMessage message) {
		
		KMIPCredential auth = 
			message.getHeader().getAuthenticationCredential();
		
		if(auth == null) {
			message.setAuthenticationCredential(credential);
		} else {
			logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.76"), auth.toString())); //$NON-NLS-1$
		}
	}
	
	/**
	 * The method to process KMIP messages/batches.
	 *
	 * @param message the KMIP request message/batch object.
	 * @return the KMIP response message/batch object.
	 * @throws KMIPProxyException if an error occured during message processing.
	 */
	public synchronized KMIPMessage process(KMIPMessage message) throws KMIPProxyException, KMIPPendingException
	{
		KMIPMessage ret = null;
		
		if (this.batching)
		{
			// Create a new batch request
			if (this.batchMessage == null)
			{
				this.batchMessage = KMIPMessage.emptyRequestMessage();
				this.messageIDs = new ArrayList<byte[]>();
				
				// Set the batch wide fields.
				setMaximumResponseSize(this.batchMessage, this.maximumResponseSize, true);
				setAsynchronous(this.batchMessage, this.asynchronous);
				setAuthenticationCredential(this.batchMessage, this.credential, true);
				setBatchErrorContinuation(this.batchMessage, this.batchErrorContinuation, true);
				setBatchOrder(this.batchMessage, this.batchOrder);
			}

			
			// Add the request and store the message ID
			byte messageId[] = this.batchMessage.addRequest(message);
			logger.debug(MessageFormat.format(Messages.getString("KMIPProxy.27"), Utilities.byteArrayToHexString(messageId))); //$NON-NLS-1$
			this.messageIDs.add(messageId);
			ret = null;
			// Return immediately after storing the next message to 
			// process.  The caller should invoke the processBatch() API
			// to commit and submit the batch.
			return ret;
		}
		else
		{
			message.getHeader().setProtocolVersion(getProtocolVersion());
			
			// Set the header.
			setMaximumResponseSize(message, this.maximumResponseSize, false);
			setAsynchronous(message, this.asynchronous);
			setAuthenticationCredential(message, this.credential, false);
			setBatchErrorContinuation(message, this.batchErrorContinuation, false);
			setBatchOrder(message, this.batchOrder);
			
			// Sanity check the request message to verify it 
			// contains a request field in the header.
			try
			{
				if (!message.isRequest())
					throw new IllegalArgumentException(Messages.getString("KMIPProxy.28")); //$NON-NLS-1$
			}
			catch (KMIPException e)
			{
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		KMIPDataStruct root = null;
		//Encode the KMIP request message
		byte[] xmlRequest = null;
		try
		{
			root = message.getKMIPStruct();
			xmlRequest = this.encoder.encode(root);
			
			if(this.encoder instanceof TTLVEncoder)
				logger.info(MessageFormat.format(Messages.getString("KMIPProxy.29"), message.toString(), Utilities.byteArrayToHexString(xmlRequest))); //$NON-NLS-1$
			else if(this.encoder instanceof XMLEncoder) //then get xml doc string instead so it is pretty print in the logs
			{
				String doc =((XMLEncoder)encoder).getEncodedXMLDocAsString(true);
				logger.info(MessageFormat.format(Messages.getString("KMIPProxy.29"), message.toString(), doc));
			}
			else if(this.encoder instanceof JSONEncoder)
			{
				logger.info(MessageFormat.format(Messages.getString("KMIPProxy.29"), message.toString(), xmlRequest));
			}
			
			//If the transport is HTTP/HTTPS based, the content-type needs to 
			//match the encoder of the proxy (XML versus JSON).
			if(transport instanceof SSLTransport)
			{
				if(encoder instanceof XMLEncoder)
				{
					if(((SSLTransport)transport).isForHTTP())
					{
						((SSLTransport)transport).setHttpContentType(SSLTransport.CONTENT_TYPE.XML);
					}
				}
				else if(encoder instanceof JSONEncoder)
				{
					if(((SSLTransport)transport).isForHTTP())
					{
						((SSLTransport)transport).setHttpContentType(SSLTransport.CONTENT_TYPE.JSON);
					}
				}
			}
			if(transport instanceof HttpsTransport)
			{
				if(encoder instanceof XMLEncoder)
					
						((HttpsTransport)transport).setContentType(HttpsTransport.CONTENT_TYPE.XML);
					
				else if(encoder instanceof JSONEncoder)
					
						((HttpsTransport)transport).setContentType(HttpsTransport.CONTENT_TYPE.JSON);
					
			}
			
		}
		catch (Exception e)
		{
			throw new KMIPProxyException(2, MessageFormat.format(Messages.getString("KMIPProxy.30"), message.toString()), e); //$NON-NLS-1$
		}

		//Write the encoded message to the server
		ins = write(xmlRequest);
		KMIPMessage response = null;
		if (transport instanceof SSLTransport)
		{
			peerCertificates = ((SSLTransport)transport).getPeerCertificates();
		}
		if (transport instanceof HttpsTransport)
		{
			responseContentLength = ((HttpsTransport)transport).getResponseContentLength();
		}

		try
		{
			//Get the response from the server
			KMIPDataTypeObject obj = null;
			try {
				obj = read(ins);
			}
			catch(EOFException eof){
				//retransmit 
				logger.debug("Connection to server closed (EOFException), retransmitting request...");
				logger.debug(Messages.getString("KMIPProxy.77"));
				transport.close();
				ins = write(xmlRequest);
				try{
					obj=read(ins);
				} catch(EOFException eof2)
				{
					logger.debug("Retransmitting request to server didn't work...Connection to server closed (EOFException), ...");
					throw eof2;
				}
				
			}
			catch(SocketException sxe)
			{
				logger.debug("Connection to server closed (SocketException), retransmitting request...");
				
				transport.close();
				ins = write(xmlRequest);
				obj=read(ins);
			} 
			
			logger.info("\n" + Utilities.formatKMIPDataTypeObjectOutput(obj, 0));
			//disconnect
			if(autodisconnect)
			{
				logger.debug("Closing the connection...");
				ins.close();
				transport.close();
			}
			else
			{
				logger.debug("Leaving the connection open");
			}
			
			if (obj != null)
			{
				response = KMIPConfig.getInstance().getParser().parseMessage(obj);
			
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.debug(Messages.getString("KMIPProxy.34"), e); //$NON-NLS-1$
			if (autodisconnect)
			{
				closeAfterError();
			}
			if (e instanceof KMIPProxyException)
				throw (KMIPProxyException)e;
			throw new KMIPProxyException(12, MessageFormat.format(Messages.getString("KMIPProxy.46"), e.getLocalizedMessage()), e); //$NON-NLS-1$
		}

		try
		{
			if (response != null)
				response.checkParsed();
		}
		catch (KMIPException e)
		{
			throw new KMIPProxyException(4, e.getMessage(), response);
		}

		try
		{
			if (response != null && response.isRequest())
				logger.error(Messages.getString("KMIPProxy.35")); //$NON-NLS-1$
		}
		catch (KMIPException e)
		{
			throw new KMIPProxyException(8, Messages.getString("KMIPProxy.35"), response); //$NON-NLS-1$
		}

		//Update the latest timestamp if available.
		try
		{
			this.latestTimestamp = null;
			if (response != null && response.getHeader() != null)
			{
				this.latestTimestamp = response.getHeader().getTimeStampLong();
			}
		}
		catch (Exception e)
		{
			logger.error(Messages.getString("KMIPProxy.81"), e);
		}
		
		return response;
	}
	
	private void closeAfterError()
	{
		try
		{
			if (ins != null)
				ins.close();
		}
		catch (Exception ce)
		{
			logger.debug("Unable to close the response stream", ce);
		}
		try
		{
			transport.close();
		}
		catch (Exception ce)
		{
			logger.debug("Unable to close the connection", ce);
		}
	}
	
	public Certificate[] getPeerCertificates()
	{
		return this.peerCertificates;
	}
	
	public Certificate[] getLocalCertificates()
	{
		if (this.transport instanceof SSLTransport)
		{
			return ((SSLTransport)this.transport).getLocalCertificates();
		}
		else
		{
			return null;
		}
	}
	
	protected boolean responseEmptyAndBatching(KMIPMessage response) throws KMIPProxyException
	{
		boolean batching = false;
		
		if (response == null)
		{
			if (this.batching)
			{
				batching = true;
				logger.debug(Messages.getString("KMIPProxy.37")); //$NON-NLS-1$
			}
			else
			{
				throw new KMIPProxyException(7, Messages.getString("KMIPProxy.36")); //$NON-NLS-1$
			}
		}
	
		return batching;
	}
	
	/**
	 * If the KMIP server response for any API (create, register, rekey) contains a list of changed attributes,
	 * this method will cache the attributes in the changedAttributes list if one was provided.  If no list is 
	 * provided, then this method will only log the attributes.
	 * @param attrs The list of KMIPAttributes (typically returned as part of Create, CreateKeyPair, Register, Rekey api responses).
	 * @param changedAttributes The caller-provided container to store the attributes in.  Can be null.
	 */
	protected void getChangedAttributes(KMIPAttribute[] attrs, ArrayList<KMIPAttribute> changedAttributes)
	{
		if (attrs != null)
		{
			// The caller wants to cache the attributes
			if (changedAttributes != null)
			{
				for (int i=0; i<attrs.length; ++i)
				{
					changedAttributes.add(attrs[i]);
				}
			}
			// The caller does not want to cache them, so just log the results
			// and discard the results.
			else
			{
				logAttributes(attrs);
			}
		}		
	}
	
	/**
	 * Log the contents of the KMIPAttribute array if it contains a non-null value.
	 * @param attributes
	 */
	protected void logAttributes(KMIPAttribute[] attributes)
	{
		if (attributes != null)
		{
			logger.info(Messages.getString("KMIPProxy.38")); //$NON-NLS-1$
			for (int i=0; i<attributes.length; ++i)
				logger.info(attributes[i].toString());
		}
		else
		{
			logger.info(Messages.getString("KMIPProxy.39")); //$NON-NLS-1$
		}
	}

	/**
	 * Uses the provided secondary key to wrap the managed object on the client.  If no secondary
	 * key is specified, and the wrapping key data contains the UUID of the secondary encryption/mac
	 * signature, it will be retrieved from the server.
	 * @param mo The managed object to wrap.
	 * @param encryptionKey The secondary encryption key (can be null).
	 * @param macSignatureKey The secondary mac signature key (can be null).
	 * @param keyWrappingData The wrapping parameters.
	 * @return A new wrapped object.
	 * @throws KMIPProxyException
	 * @throws KMIPPendingException Thrown if the server response contained the status of Pending.
	 */
	public KMIPManagedObject wrap(KMIPManagedObject mo, KMIPKey encryptionKey, KMIPKey macSignatureKey, KMIPKeyWrappingData keyWrappingData, KMIPAttribute... attributes) throws KMIPProxyException, KMIPPendingException
	{
		if (mo == null)
		{
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Managed Object to wrap", "null"));
		}
		if (keyWrappingData == null)
		{
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Key wrapping data", "null"));
		}

		// If the wrapping key is not specified, and the wrapping
		// key data contains the UUID of the encryption key, then
		// get the key from the server.
		if (encryptionKey == null)
		{
			String uuid = keyWrappingData.getEncryptionKeyUniqueIdentifier();
			if (uuid != null)
			{
				logger.debug(Messages.getString("KMIPProxy.55")); //$NON-NLS-1$
				resetBatch();
				setAsynchronous(false);
				encryptionKey = (KMIPKey)get(uuid);
			}
		}
		
		// If the mac signature key is not specified, and the wrapping
		// key data contains the UUID of the mac signature key, then
		// get the key from the server.
		if (macSignatureKey == null)
		{
			String uuid = keyWrappingData.getMacSignatureKeyUniqueIdentifier();
			if (uuid != null)
			{
				logger.debug(Messages.getString("KMIPProxy.56")); //$NON-NLS-1$
				resetBatch();
				setAsynchronous(false);
				macSignatureKey = (KMIPKey)get(uuid);
			}
		}
		
		KMIPManagedObject result = null;
		try
		{
			result = this.crypto.wrap(mo, encryptionKey, macSignatureKey, keyWrappingData, attributes);
		}
		catch (Exception e)
		{
			if (e instanceof KMIPProxyException)
			{
				throw (KMIPProxyException)e;
			}
			else if (e instanceof KMIPException)
			{
				throw new KMIPProxyException(4, e.getMessage(), e);
			}
			else
			{
				throw new KMIPProxyException(2, MessageFormat.format(Messages.getString("KMIPProxy.57"), e.getMessage()), e); //$NON-NLS-1$
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the provided secondary key to unwrap the managed object on the client.  If no secondary
	 * key is specified, and the wrapping key data contains the UUID of the secondary encryption/mac
	 * signature, it will be retrieved from the server.
	 * 
	 * @param mo The managed object to unwrap.
	 * @param encryptionKey The secondary encryption key (can be null).
	 * @param macSignatureKey The secondary mac signature key (can be null).
	 * @param keyWrappingData The wrapping parameters.
	 * @return A new unwrapped object.
	 * @throws KMIPProxyException
	 * @throws KMIPPendingException Thrown if the server response contained the status of Pending.
	 */
	public KMIPManagedObject unwrap(KMIPManagedObject mo, KMIPKey encryptionKey, KMIPKey macSignatureKey, KMIPKeyWrappingData keyWrappingData) throws KMIPProxyException, KMIPPendingException
	{
		if (mo == null)
		{
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Wrapped Managed Object", "null"));
		}
		if (keyWrappingData == null)
		{
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPInvalidValue.1"), "Key Wrapping Data", "null"));
		}
		
		// If the wrapping key is not specified, and the wrapping
		// key data contains the UUID of the encryption key, then
		// get the key from the server.
		if (encryptionKey == null)
		{
			String uuid = keyWrappingData.getEncryptionKeyUniqueIdentifier();
			if (uuid != null)
			{
				logger.debug(Messages.getString("KMIPProxy.60")); //$NON-NLS-1$
				resetBatch();
				setAsynchronous(false);
				encryptionKey = (KMIPKey)get(uuid);
			}
		}
		
		// If the mac signature key is not specified, and the wrapping
		// key data contains the UUID of the mac signature key, then
		// get the key from the server.
		if (macSignatureKey == null)
		{
			String uuid = keyWrappingData.getMacSignatureKeyUniqueIdentifier();
			if (uuid != null)
			{
				logger.debug(Messages.getString("KMIPProxy.61")); //$NON-NLS-1$
				resetBatch();
				setAsynchronous(false);
				macSignatureKey = (KMIPKey)get(uuid);
			}
		}
		
		KMIPManagedObject result = null;
		try
		{
			result = this.crypto.unwrap(mo, encryptionKey, macSignatureKey, keyWrappingData);
		}
		catch (Exception e)
		{
			if (e instanceof KMIPProxyException)
			{
				throw (KMIPProxyException)e;
			}
			else if (e instanceof KMIPException)
			{
				throw new KMIPProxyException(4, e.getMessage(), e);
			}
			else
			{
				throw new KMIPProxyException(2, MessageFormat.format(Messages.getString("KMIPProxy.62"), e.getMessage()), e); //$NON-NLS-1$
			}
		}
		
		return result;
	}
	
	
	
	@Override
	protected void finalize() throws Throwable
	{
		try{
		this.disconnect();
		}
		catch (IOException ioe)
		{
			logger.debug("IOException caught when destroying KMIPProxy object instance");
		}
		finally
		{
		super.finalize(); 
		}
	}

}
