// Stand-in for the database server's licence registry. It holds no licence and nothing installs
// one, so it grants no capability and refuses to hand out a current licence.
package com.zenvatra.license;

public final class LicenseRegistry {
	private static final LicenseRegistry INSTANCE = new LicenseRegistry();

	private LicenseRegistry() {
	}

	public static LicenseRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * @return false: without a licence no capability is granted
	 */
	public boolean hasCapability(License.Capability capability) {
		return false;
	}

	public License getCurrentLicense() {
		throw new IllegalStateException("There is no license set on this node.");
	}
}
