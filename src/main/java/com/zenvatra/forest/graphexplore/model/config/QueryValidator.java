package com.zenvatra.forest.graphexplore.model.config;

import java.util.List;

/**
 * A query to check: its type ("tuple", "graph", "construct" or "describe"), the variables it must
 * use (params), all of which it must select (all) and one of which it must select (oneOf).
 */
public class QueryValidator {
    public String query;
    public String queryType;
    public List<String> params;
    public List<String> all;
    public List<String> oneOf;
}
