// Stand-in for the database engine's repository: an RDF4J repository over one engine store.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.OwlimSchemaRepository;

import org.eclipse.rdf4j.repository.sail.SailRepository;

public class MonitorRepository extends SailRepository {

	public MonitorRepository(OwlimSchemaRepository sail) {
		super(sail);
	}

	public OwlimSchemaRepository getOwlimSail() {
		return (OwlimSchemaRepository) getSail();
	}
}
