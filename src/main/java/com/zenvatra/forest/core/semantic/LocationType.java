package com.zenvatra.forest.core.semantic;

/**
 * The kinds of location: a database server (local or remote), an Ontopic instance or a SPARQL
 * endpoint.
 */
public enum LocationType {
	GDB,
	ONTOPIC,
	SPARQL
}
