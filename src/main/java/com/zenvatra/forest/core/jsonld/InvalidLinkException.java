package com.zenvatra.forest.core.jsonld;

/**
 * A context or frame link that matches none of the whitelisted patterns.
 */
public class InvalidLinkException extends RuntimeException {

    public InvalidLinkException(String message) {
        super(message);
    }
}
