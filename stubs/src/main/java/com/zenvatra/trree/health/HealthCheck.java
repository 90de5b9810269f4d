// Stand-in for the database engine's health check: a named check that gives a result when run.
package com.zenvatra.trree.health;

import com.zenvatra.trree.sdk.HealthResult;

public abstract class HealthCheck<R extends HealthResult> {
	private final String name;

	protected HealthCheck(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract R execute();
}
