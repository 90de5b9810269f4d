// Stand-in for the database server's licence registry. It holds no licence and nothing installs
// one: no capability is granted and asking for the current licence is refused.
package com.zenvatra.license;

public final class LicenseRegistry {
	private static final LicenseRegistry INSTANCE = new LicenseRegistry();

	private LicenseRegistry() {
	}

	public static LicenseRegistry getInstance() {
		return INSTANCE;
	}

	public boolean hasCapability(License.Capability capability) {
		return false;
	}

	public License getCurrentLicense() {
		throw new IllegalStateException("No license is set on this node.");
	}
}
