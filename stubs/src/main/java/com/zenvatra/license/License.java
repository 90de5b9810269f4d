// Stand-in for the database server's licence: the capabilities a licence can grant.
package com.zenvatra.license;

public class License {

	public enum Capability {
		CLUSTER
	}
}
