/*
 * Rio finds this factory through the service loader under the same format as
 * GraphDBJSONLD11ParserFactory. Each getWriter overload builds a new writer on the given byte
 * stream or character writer, and the base URI overloads pass the base on unchanged.
 */
package com.zenvatra.forest.core.jsonld;

import java.io.OutputStream;
import java.io.Writer;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.RDFWriterFactory;

/**
 * Hands out GraphDBJSONLD11Writer for RDFFormat.JSONLD; registered in META-INF/services.
 */
public class GraphDBJSONLD11WriterFactory implements RDFWriterFactory {

    @Override
    public RDFFormat getRDFFormat() {
        return RDFFormat.JSONLD;
    }

    @Override
    public RDFWriter getWriter(OutputStream out) {
        return new GraphDBJSONLD11Writer(out);
    }

    @Override
    public RDFWriter getWriter(OutputStream out, String baseURI) {
        return new GraphDBJSONLD11Writer(out, baseURI);
    }

    @Override
    public RDFWriter getWriter(Writer writer) {
        return new GraphDBJSONLD11Writer(writer);
    }

    @Override
    public RDFWriter getWriter(Writer writer, String baseURI) {
        return new GraphDBJSONLD11Writer(writer, baseURI);
    }
}
