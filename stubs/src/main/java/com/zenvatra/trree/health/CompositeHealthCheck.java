// Stand-in for the database engine's health check made of other checks (its children).
package com.zenvatra.trree.health;

import com.zenvatra.trree.sdk.CompositeHealthResult;
import com.zenvatra.trree.sdk.HealthResult;

import java.util.List;

public abstract class CompositeHealthCheck extends HealthCheck<CompositeHealthResult> {

	public CompositeHealthCheck(String name) {
		super(name);
	}

	public abstract List<HealthCheck<?>> getChildren();

	@Override
	public CompositeHealthResult execute() {
		return new CompositeHealthResult(getName(),
			getChildren().stream().<HealthResult>map(HealthCheck::execute).toList());
	}
}
