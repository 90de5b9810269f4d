/*
 * Fixes a SPARQL endpoint's address to BASIC auth, so requests carry HTTP Basic credentials
 * whenever a username is given.
 */
package com.zenvatra.forest.core.semantic.location;

import com.zenvatra.forest.core.semantic.LocationType;
import com.zenvatra.graphdb.security.AuthType;

/**
 * A remote SPARQL endpoint, reached with HTTP Basic credentials.
 */
public class SPARQLEndpointLocation extends SemanticLocationAuth {
	private static final long serialVersionUID = 1L;

	public SPARQLEndpointLocation(String location, String username, String password, boolean isEncryptedPassword) {
		// Passes no default repository.
		super(location, AuthType.BASIC, LocationType.SPARQL, username, password, null, isEncryptedPassword);
	}

	@Override
	public String getLabel() {
		return "SPARQL endpoint (" + getLocation() + ")";
	}
}
