// Stand-in for the database engine's health check of a repository that is not running, from its
// state in the repository manager: only a running repository answers, so any other state is yellow.
package com.zenvatra.trree.health;

import com.zenvatra.graphdb.GraphDBRepositoryManager.RepositoryState;
import com.zenvatra.trree.sdk.HealthResult;

public class RepositoryStateHealthCheck extends HealthCheck<HealthResult> {
	private final RepositoryState state;

	public RepositoryStateHealthCheck(RepositoryState state) {
		super("repository-state");
		this.state = state;
	}

	@Override
	public HealthResult execute() {
		return new HealthResult(getName(),
			state == RepositoryState.RUNNING ? HealthResult.Status.GREEN : HealthResult.Status.YELLOW);
	}
}
