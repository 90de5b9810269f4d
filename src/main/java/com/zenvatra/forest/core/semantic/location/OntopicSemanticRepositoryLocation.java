package com.zenvatra.forest.core.semantic.location;

import com.zenvatra.forest.core.semantic.LocationType;
import com.zenvatra.graphdb.security.AuthType;

/**
 * A remote Ontopic instance; its client id and secret are sent as HTTP Basic credentials.
 */
public class OntopicSemanticRepositoryLocation extends SemanticLocationAuth {
	private static final long serialVersionUID = 1L;

	public OntopicSemanticRepositoryLocation(String location, String clientId, String secret,
		boolean isEncryptedPassword) {
		super(location, AuthType.BASIC, LocationType.ONTOPIC, clientId, secret, null, isEncryptedPassword);
	}

	@Override
	public String getLabel() {
		return "Ontopic (" + getLocation() + ")";
	}
}
