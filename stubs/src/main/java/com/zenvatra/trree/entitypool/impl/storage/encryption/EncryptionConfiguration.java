// Stand-in for the database engine's storage encryption settings: storage encryption is not
// configured in the stand-in, so asking for its key provider fails and says so.
package com.zenvatra.trree.entitypool.impl.storage.encryption;

public final class EncryptionConfiguration {
	private EncryptionConfiguration() {
	}

	public static boolean isEncryptionConfigured() {
		return false;
	}

	public static KeyProvider getKeyProvider() {
		throw notConfigured();
	}

	public static IllegalStateException notConfigured() {
		return new IllegalStateException("storage encryption is not configured");
	}
}
