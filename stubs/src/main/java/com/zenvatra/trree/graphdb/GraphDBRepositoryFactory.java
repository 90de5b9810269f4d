// Stand-in for the database engine's repository factory, registered with RDF4J for the
// repository type "graphdb:SailRepository".
package com.zenvatra.trree.graphdb;

import com.zenvatra.trree.OwlimSchemaRepository;
import com.zenvatra.trree.config.OWLIMSailConfig;
import com.zenvatra.trree.monitorRepository.MonitorRepository;
import com.zenvatra.trree.monitorRepository.MonitorRepositoryConfig;

import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.config.RepositoryFactory;
import org.eclipse.rdf4j.repository.config.RepositoryImplConfig;

public class GraphDBRepositoryFactory implements RepositoryFactory {

	@Override
	public String getRepositoryType() {
		return MonitorRepositoryConfig.TYPE;
	}

	@Override
	public RepositoryImplConfig getConfig() {
		return new MonitorRepositoryConfig();
	}

	@Override
	public MonitorRepository getRepository(RepositoryImplConfig config) throws RepositoryConfigException {
		if (!(config instanceof MonitorRepositoryConfig)) {
			throw new RepositoryConfigException("Invalid configuration class: " + config.getClass());
		}
		OwlimSchemaRepository store = new OwlimSchemaRepository();
		store.setParameters((OWLIMSailConfig) ((MonitorRepositoryConfig) config).getSailImplConfig());
		return new MonitorRepository(store);
	}
}
