// Stand-in for the database engine's result of a health check made of other checks: its status is
// the worst of theirs.
package com.zenvatra.trree.sdk;

import java.util.Comparator;
import java.util.List;

public class CompositeHealthResult extends HealthResult {
	private final List<HealthResult> components;

	public CompositeHealthResult(String name, List<HealthResult> components) {
		super(name, components.stream().map(HealthResult::getStatus).min(Comparator.naturalOrder())
			.orElse(Status.GREEN));
		this.components = components;
	}

	public List<HealthResult> getComponents() {
		return components;
	}
}
