package com.zenvatra.forest.clustermanagement;

import java.util.Map;
import java.util.TreeMap;

/**
 * A cluster operation that did not succeed: the message for each node, by its RPC address, which
 * the exception's message shows.
 */
public class ClusterStateException extends Exception {

    private final Map<String, String> messages;

    public ClusterStateException(Map<String, String> messages) {
        this(messages, null);
    }

    public ClusterStateException(Map<String, String> messages, Throwable cause) {
        super(String.valueOf(new TreeMap<>(messages)), cause);
        this.messages = new TreeMap<>(messages);
    }

    public Map<String, String> getMessages() {
        return messages;
    }
}
