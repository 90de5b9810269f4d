// Stand-in for the database engine's record of a repository's data encryption keys. Storage
// encryption is not configured in the stand-in: it has no keys to load or rotate.
package com.zenvatra.trree.entitypool.impl.storage.encryption;

import java.util.List;

public class EncryptionManifest {
	private final String repositoryDir;

	public EncryptionManifest(String repositoryDir) {
		this.repositoryDir = repositoryDir;
	}

	public List<DEKWithRange> load(KeyProvider keyProvider) {
		throw EncryptionConfiguration.notConfigured();
	}

	public void rotateDEK(KeyProvider keyProvider, long startEntityId) {
		throw EncryptionConfiguration.notConfigured();
	}

	public record DEKWithRange(long getStartEntityId) {
	}
}
