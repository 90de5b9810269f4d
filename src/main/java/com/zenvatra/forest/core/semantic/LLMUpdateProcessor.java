package com.zenvatra.forest.core.semantic;

/**
 * Processes the updates that a language-model integration makes; handed to the locations'
 * update processor.
 */
public interface LLMUpdateProcessor {
}
