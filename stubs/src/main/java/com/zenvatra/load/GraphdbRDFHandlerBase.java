// Stand-in for the engine's base class of its RDF handlers: an RDF4J handler that ignores every
// event a subclass does not override.
package com.zenvatra.load;

import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;

public abstract class GraphdbRDFHandlerBase extends AbstractRDFHandler {
}
