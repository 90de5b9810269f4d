// Stand-in for the database engine's provider of the storage encryption keys.
package com.zenvatra.trree.entitypool.impl.storage.encryption;

public interface KeyProvider {
	/**
	 * @return the fingerprint of the master key
	 */
	String getFingerprint();
}
