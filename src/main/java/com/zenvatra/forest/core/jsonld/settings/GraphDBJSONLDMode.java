package com.zenvatra.forest.core.jsonld.settings;

/**
 * The forms GraphDBJSONLD11Writer can give its output, as named by the JSON-LD profiles.
 */
public enum GraphDBJSONLDMode {
    EXPANDED,
    COMPACTED,
    FLATTENED,
    FRAME
}
