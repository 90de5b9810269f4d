// Stand-in for the database engine's IRI helper.
package com.zenvatra.trree.util;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Triple;
import org.eclipse.rdf4j.model.Value;

public final class IRIUtil {
	private IRIUtil() {
	}

	/**
	 * @return a label for a value that has none: an IRI's local name (its whole string when that
	 * is empty), a quoted triple's parts as labels in << >>, else the value's string
	 */
	public static String makeLabelFromValue(Value value) {
		if (value instanceof Triple triple) {
			return "<<" + makeLabelFromValue(triple.getSubject()) + " " + makeLabelFromValue(triple.getPredicate())
				+ " " + makeLabelFromValue(triple.getObject()) + ">>";
		}
		if (value instanceof IRI iri && !iri.getLocalName().isEmpty()) {
			return iri.getLocalName();
		}
		return value.stringValue();
	}
}
