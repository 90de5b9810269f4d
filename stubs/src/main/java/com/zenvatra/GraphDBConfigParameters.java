// Stand-in for the database engine's store parameters: each has its name in a repository
// configuration, a default and a conversion from the configured text.
package com.zenvatra;

import com.zenvatra.trree.config.OWLIMSailSchema;

import org.eclipse.rdf4j.model.IRI;

public enum GraphDBConfigParameters {
	PARAM_STORAGE_ENCRYPTION(OWLIMSailSchema.storageEncryption, Boolean.FALSE);

	private final IRI name;
	private final Boolean defaultValue;

	GraphDBConfigParameters(IRI name, Boolean defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public IRI getName() {
		return name;
	}

	/**
	 * @return the configured value; the default when none is configured
	 */
	public Object convert(String value) {
		return value == null ? defaultValue : Boolean.valueOf(value.trim());
	}
}
