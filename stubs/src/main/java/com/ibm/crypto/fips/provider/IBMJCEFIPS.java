// Stand-in for the vendor JDK's FIPS provider com.ibm.crypto.fips.provider.IBMJCEFIPS: a provider
// named "IBMJCEFIPS" whose services hand on to the JDK's SunJCE, SUN, SunRsaSign and SunEC.
package com.ibm.crypto.fips.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Services are whatever SunJCE, SUN, SunRsaSign and SunEC offer at construction, not the vendor
 * provider's own fixed set; absent ones are skipped, and the first listed wins on a clash.
 */
@SuppressWarnings({ "serial", "deprecation" })
public final class IBMJCEFIPS extends Provider {

	private static final String[] JDK_PROVIDERS = { "SunJCE", "SUN", "SunRsaSign", "SunEC" };

	public IBMJCEFIPS() {
		super("IBMJCEFIPS", 1.0, "FIPS crypto services over the JDK providers");
		for (String name : JDK_PROVIDERS) {
			Provider jdk = Security.getProvider(name);
			if (jdk == null) {
				continue;
			}
			Map<String, List<String>> aliases = new HashMap<String, List<String>>();
			for (Map.Entry<Object, Object> e : jdk.entrySet()) {
				String key = String.valueOf(e.getKey());
				if (key.startsWith("Alg.Alias.")) {
					String typeAndAlias = key.substring("Alg.Alias.".length());
					int dot = typeAndAlias.indexOf('.');
					String service = (typeAndAlias.substring(0, dot + 1) + e.getValue()).toUpperCase();
					if (!aliases.containsKey(service)) {
						aliases.put(service, new ArrayList<String>());
					}
					aliases.get(service).add(typeAndAlias.substring(dot + 1));
				}
			}
			for (Service s : jdk.getServices()) {
				if (getService(s.getType(), s.getAlgorithm()) == null) {
					putService(new Handoff(this, s,
							aliases.get((s.getType() + "." + s.getAlgorithm()).toUpperCase())));
				}
			}
		}
	}

	/** A service of this provider whose instances come from the JDK provider's service. */
	private static final class Handoff extends Service {
		private final Service jdk;

		Handoff(Provider provider, Service jdk, List<String> aliases) {
			super(provider, jdk.getType(), jdk.getAlgorithm(), jdk.getClassName(), aliases, null);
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
