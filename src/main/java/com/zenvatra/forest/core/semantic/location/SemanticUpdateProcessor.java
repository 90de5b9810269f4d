/*
 * Implements the cluster's external update hook, with the location and data services fixed at
 * construction and a language-model processor that can be set or replaced later.
 */
package com.zenvatra.forest.core.semantic.location;

import com.zenvatra.forest.core.semantic.LLMUpdateProcessor;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocationManagement;
import com.zenvatra.raft.update.ExternalUpdateProcessor;

/**
 * The update processor the locations hand to a cluster's repository manager.
 */
public class SemanticUpdateProcessor implements ExternalUpdateProcessor {
	private final SemanticLocationManagement locationManagement;
	private final SemanticDataManagement dataManagement;
	/**
	 * Volatile so that a processor set on one thread is seen by other threads; it stays null until
	 * setLlmUpdateProcessor is called.
	 */
	private volatile LLMUpdateProcessor llmUpdateProcessor;

	public SemanticUpdateProcessor(SemanticLocationManagement locationManagement,
		SemanticDataManagement dataManagement) {
		this.locationManagement = locationManagement;
		this.dataManagement = dataManagement;
	}

	public void setLlmUpdateProcessor(LLMUpdateProcessor llmUpdateProcessor) {
		this.llmUpdateProcessor = llmUpdateProcessor;
	}
}
