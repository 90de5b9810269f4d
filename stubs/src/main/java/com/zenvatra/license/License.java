// Stand-in for the database server's licence: what it allows and when it expires. The licence
// registry stand-in holds none, so no instance is ever made.
package com.zenvatra.license;

import java.util.Date;

public class License {
	public enum Capability {
		CLUSTER
	}

	private final Date expiryDate;

	public License(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}
}
