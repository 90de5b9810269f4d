// Stand-in for the database engine's store configuration (sail type "graphdb:Sail"): its settings
// are the literal values under the engine's configuration namespace.
package com.zenvatra.trree.config;

import com.zenvatra.GraphDBConfigParameters;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.sail.config.AbstractSailImplConfig;
import org.eclipse.rdf4j.sail.config.SailConfigException;

public class OWLIMSailConfig extends AbstractSailImplConfig {
	public static final String TYPE = "graphdb:Sail";
	private final Map<IRI, String> configParams = new LinkedHashMap<>();

	public OWLIMSailConfig() {
		super(TYPE);
	}

	public Map<IRI, String> getConfigParams() {
		return configParams;
	}

	public boolean isEnabled(GraphDBConfigParameters parameter) {
		return Boolean.TRUE.equals(parameter.convert(configParams.get(parameter.getName())));
	}

	@Override
	public void parse(Model model, Resource implNode) throws SailConfigException {
		super.parse(model, implNode);
		for (Statement st : model.filter(implNode, null, null)) {
			if (st.getPredicate().getNamespace().equals(OWLIMSailSchema.NAMESPACE) && st.getObject().isLiteral()) {
				configParams.put(st.getPredicate(), st.getObject().stringValue());
			}
		}
	}

	@Override
	public Resource export(Model model) {
		Resource implNode = super.export(model);
		configParams.forEach((name, value) -> model.add(implNode, name,
			SimpleValueFactory.getInstance().createLiteral(value)));
		return implNode;
	}
}
