/*
 * Rio finds this factory through the Java service loader and calls getParser once per parse, so
 * each parse gets its own new parser instance.
 */
package com.zenvatra.forest.core.jsonld;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.RDFParserFactory;

/**
 * Hands out GraphDBJSONLD11Parser for RDFFormat.JSONLD; registered in META-INF/services.
 */
public class GraphDBJSONLD11ParserFactory implements RDFParserFactory {

    @Override
    public RDFFormat getRDFFormat() {
        return RDFFormat.JSONLD;
    }

    @Override
    public RDFParser getParser() {
        return new GraphDBJSONLD11Parser();
    }
}
