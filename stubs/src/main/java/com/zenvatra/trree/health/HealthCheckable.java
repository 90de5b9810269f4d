// Stand-in for the database engine's contract of a store or repository that checks its own health.
package com.zenvatra.trree.health;

public interface HealthCheckable {
	CompositeHealthCheck getHealthCheck();
}
