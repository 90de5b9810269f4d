package com.zenvatra.forest.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Triple;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * RDF4J values on the web: a request parameter of type Value is an IRI or a quoted triple in
 * N-Triples form (<<<s> <p> <o>>>), one of type IRI an IRI; in JSON answers a value is written as
 * its string, a quoted triple in the same N-Triples form, so it can be sent back as a parameter.
 */
@Configuration
public class RdfValueWebConfig implements WebMvcConfigurer {
	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	@Override
	public void addFormatters(FormatterRegistry registry) {
		registry.addConverter(String.class, IRI.class, VF::createIRI);
		registry.addConverter(String.class, Value.class, value -> {
			if (!value.startsWith("<<")) {
				return VF.createIRI(value);
			}
			Triple triple = NTriplesUtil.parseTriple(value, VF);
			if (triple == null) {
				throw new IllegalArgumentException("Not a quoted triple: " + value);
			}
			return triple;
		});
	}

	@Bean
	public Module rdfValueModule() {
		return new SimpleModule().addSerializer(Value.class, new JsonSerializer<>() {
			@Override
			public void serialize(Value value, JsonGenerator generator, SerializerProvider provider) throws IOException {
				generator.writeString(value instanceof Triple triple ? NTriplesUtil.toNTriplesString(triple) : value.stringValue());
			}
		});
	}
}
