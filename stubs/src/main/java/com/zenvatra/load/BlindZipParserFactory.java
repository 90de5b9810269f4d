// Stand-in for the engine's parser factory for ZIP archives whose entries are RDF files of any
// format. Only its format is used here: RDF4J's connection itself unpacks a ZIP input and parses
// each entry by the format its name gives, so the stand-in registers no parser.
package com.zenvatra.load;

import org.eclipse.rdf4j.rio.RDFFormat;

public final class BlindZipParserFactory {
	public static final RDFFormat BLIND_ZIP_RDF_FORMAT = new RDFFormat("Blind ZIP", "application/zip", null, "zip",
		true, true, false);

	private BlindZipParserFactory() {
	}
}
