package com.zenvatra.forest.core.jsonld;

/**
 * A context or frame link was given while graphdb.jsonld.whitelist is not set.
 */
public class NoWhitelistPatternsException extends RuntimeException {

    public NoWhitelistPatternsException() {
        super("No whitelist patterns are set for JSON-LD links (graphdb.jsonld.whitelist).");
    }
}
