// Stand-in for the database server's lookup of a location's credentials.
package com.zenvatra.graphdb.security;

public interface LocationAuthProvider {
	LocationAuth getAuthForLocation(String location);
}
