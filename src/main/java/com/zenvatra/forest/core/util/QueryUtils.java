package com.zenvatra.forest.core.util;

import com.zenvatra.forest.core.error.GraphDBWorkbenchException;

import java.util.List;

/**
 * Pieces of SPARQL that the query templates are filled with.
 */
public final class QueryUtils {
	private QueryUtils() {
	}

	/**
	 * A SPARQL expression that ranks a literal by its language, higher first: the languages in
	 * their order, then a literal with no language (1), then any other language (0). For example
	 * [en, de] gives IF(langMatches(lang(?l), "en"), 3, IF(langMatches(lang(?l), "de"), 2,
	 * IF(lang(?l) = "", 1, 0))).
	 *
	 * @throws GraphDBWorkbenchException for a language that is not a language tag or range
	 */
	public static String generateLangMatchesIfs(String variable, List<String> languages) {
		String expression = "IF(lang(" + variable + ") = \"\", 1, 0)";
		int size = languages == null ? 0 : languages.size();
		for (int i = size - 1; i >= 0; i--) {
			if (!languages.get(i).matches("[A-Za-z0-9*-]+")) {
				throw new GraphDBWorkbenchException("Invalid language: " + languages.get(i));
			}
			expression = "IF(langMatches(lang(" + variable + "), \"" + languages.get(i) + "\"), " + (size - i + 1) + ", "
				+ expression + ")";
		}
		return expression;
	}
}
