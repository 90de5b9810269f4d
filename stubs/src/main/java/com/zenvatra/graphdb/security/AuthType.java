// Stand-in for the database server's kinds of credentials for a remote location.
package com.zenvatra.graphdb.security;

public enum AuthType {
	NONE,
	BASIC,
	SIGNATURE
}
