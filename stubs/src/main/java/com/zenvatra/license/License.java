// Stand-in for the database server's licence: the capabilities a licence can grant and its expiry.
// The licence registry stand-in holds none, so no instance is ever made.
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
