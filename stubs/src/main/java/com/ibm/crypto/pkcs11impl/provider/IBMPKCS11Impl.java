// Stand-in for the vendor JDK's PKCS#11 provider com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl:
// a provider named "IBMPKCS11Impl" whose services hand on to the JDK's SunPKCS11 providers that
// this JVM has configured for a token (named "SunPKCS11-<token>").
package com.ibm.crypto.pkcs11impl.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

@SuppressWarnings({ "serial", "deprecation" })
public final class IBMPKCS11Impl extends Provider {

	public IBMPKCS11Impl() {
		super("IBMPKCS11Impl", 1.0, "PKCS#11 token services over the JDK's SunPKCS11");
		for (Provider jdk : Security.getProviders()) {
			if (!jdk.getName().startsWith("SunPKCS11-")) {
				continue;
			}
			for (Service s : jdk.getServices()) {
				if (getService(s.getType(), s.getAlgorithm()) == null) {
					putService(new Handoff(this, s));
				}
			}
		}
	}

	/** A service of this provider whose instances come from the SunPKCS11 provider's service. */
	private static final class Handoff extends Service {
		private final Service jdk;

		Handoff(Provider provider, Service jdk) {
			super(provider, jdk.getType(), jdk.getAlgorithm(), jdk.getClassName(), null, null);
			this.jdk = jdk;
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			return jdk.newInstance(constructorParameter);
		}

		@Override
		public boolean supportsParameter(Object parameter) {
			return jdk.supportsParameter(parameter);
		}
	}
}
