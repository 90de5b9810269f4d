package com.zenvatra.forest.core.semantic;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

/**
 * Reads the SPARQL query templates that the parts ship as resources.
 */
@Service
public class SparqlService {

	/**
	 * @param name the template's path on the class path, without its ".sparql" extension
	 */
	public String readQueryString(String name) throws IOException {
		try (InputStream in = SparqlService.class.getClassLoader().getResourceAsStream(name + ".sparql")) {
			if (in == null) {
				throw new FileNotFoundException("No query template " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
