// Stand-in for the database engine's repository configuration (type "graphdb:SailRepository"): a
// repository over one engine store.
package com.zenvatra.trree.monitorRepository;

import com.zenvatra.trree.config.OWLIMSailConfig;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.util.Configurations;
import org.eclipse.rdf4j.model.vocabulary.CONFIG;
import org.eclipse.rdf4j.repository.config.AbstractRepositoryImplConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.sail.config.SailRepositorySchema;
import org.eclipse.rdf4j.sail.config.SailImplConfig;

public class MonitorRepositoryConfig extends AbstractRepositoryImplConfig {
	public static final String TYPE = "graphdb:SailRepository";
	private OWLIMSailConfig sailImplConfig = new OWLIMSailConfig();

	public MonitorRepositoryConfig() {
		super(TYPE);
	}

	public SailImplConfig getSailImplConfig() {
		return sailImplConfig;
	}

	@Override
	public void parse(Model model, Resource implNode) throws RepositoryConfigException {
		super.parse(model, implNode);
		Configurations.getResourceValue(model, implNode, CONFIG.Sail.impl, SailRepositorySchema.SAILIMPL)
			.ifPresent(sailNode -> {
				sailImplConfig = new OWLIMSailConfig();
				sailImplConfig.parse(model, sailNode);
			});
	}

	@Override
	public Resource export(Model model) {
		Resource implNode = super.export(model);
		model.add(implNode, CONFIG.Sail.impl, sailImplConfig.export(model));
		return implNode;
	}
}
