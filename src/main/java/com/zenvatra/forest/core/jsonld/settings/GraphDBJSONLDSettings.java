/*
 * Holds only constant settings, each with a key under "graphdb.jsonld.", a description and a
 * default. The parser or writer reads them from its Rio config, where an unset setting yields its
 * default. A null default, as for the expand context, frame location, RDF direction and omitGraph,
 * means the value is unset. JSONLD_MODE converts text with its own code. The private constructor
 * prevents instances.
 */
package com.zenvatra.forest.core.jsonld.settings;

import com.apicatalog.jsonld.JsonLdEmbed;
import com.apicatalog.jsonld.JsonLdOptions;
import com.apicatalog.jsonld.JsonLdVersion;

import java.net.URI;
import java.util.Locale;

import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.helpers.AbstractRioSetting;
import org.eclipse.rdf4j.rio.helpers.BooleanRioSetting;
import org.eclipse.rdf4j.rio.helpers.RioSettingImpl;

/**
 * Rio settings of GraphDBJSONLD11Parser and GraphDBJSONLD11Writer. Each default is the one the
 * JSON-LD processor itself starts with.
 */
public final class GraphDBJSONLDSettings {

    /**
     * Accepts the profile names: expanded, compacted, flattened, frame or framed.
     */
    public static final RioSetting<GraphDBJSONLDMode> JSONLD_MODE = new AbstractRioSetting<>(
            "graphdb.jsonld.mode", "JSON-LD output form", GraphDBJSONLDMode.EXPANDED) {
        @Override
        public GraphDBJSONLDMode convert(String value) {
            // Trims and upper-cases in Locale.ROOT, so " Compacted " becomes COMPACTED whatever
            // the JVM locale. "framed" becomes "FRAMED" and maps to FRAME. The other names go
            // through valueOf, which throws IllegalArgumentException for any name that is not a
            // constant.
            String mode = value.trim().toUpperCase(Locale.ROOT);
            return "FRAMED".equals(mode) ? GraphDBJSONLDMode.FRAME : GraphDBJSONLDMode.valueOf(mode);
        }
    };

    /**
     * A URI for the context; with the null default, no context is set unless one is configured.
     */
    public static final RioSetting<URI> EXPAND_CONTEXT = new RioSettingImpl<>(
            "graphdb.jsonld.expand_context", "Context to expand or compact with", null);

    /**
     * The frame document location, also null unless configured; framing needs a frame.
     */
    public static final RioSetting<URI> FRAME_LOCATION = new RioSettingImpl<>(
            "graphdb.jsonld.frame_location", "Frame document to frame with", null);

    /**
     * Defaults to JSON-LD 1.1 processing.
     */
    public static final RioSetting<JsonLdVersion> JSONLD_PROCESSING_MODE = new RioSettingImpl<>(
            "graphdb.jsonld.processing_mode", "JSON-LD processing mode", JsonLdVersion.V1_1);

    public static final RioSetting<JsonLdOptions.RdfDirection> JSONLD_RDF_DIRECTION = new RioSettingImpl<>(
            "graphdb.jsonld.rdf_direction", "How the base direction of a string is expressed in RDF", null);

    public static final RioSetting<JsonLdEmbed> JSONLD_EMBED = new RioSettingImpl<>(
            "graphdb.jsonld.embed", "Framing @embed default", JsonLdEmbed.ONCE);

    public static final BooleanRioSetting JSONLD_URL_VALIDATION = new BooleanRioSetting(
            "graphdb.jsonld.url_validation", "Validate IRIs", Boolean.TRUE);

    public static final BooleanRioSetting COMPACT_TO_RELATIVE = new BooleanRioSetting(
            "graphdb.jsonld.compact_to_relative", "Compact IRIs relative to the base", Boolean.TRUE);

    public static final BooleanRioSetting EXTRACT_ALL_SCRIPTS = new BooleanRioSetting(
            "graphdb.jsonld.extract_all_scripts", "Extract all JSON-LD script elements of HTML", Boolean.FALSE);

    public static final BooleanRioSetting JSONLD_ORDERED = new BooleanRioSetting(
            "graphdb.jsonld.ordered", "Process keys in order", Boolean.FALSE);

    public static final BooleanRioSetting JSONLD_EXPLICIT = new BooleanRioSetting(
            "graphdb.jsonld.explicit", "Framing @explicit default", Boolean.FALSE);

    public static final BooleanRioSetting JSONLD_OMIT_DEFAULT = new BooleanRioSetting(
            "graphdb.jsonld.omit_default", "Framing @omitDefault default", Boolean.FALSE);

    /**
     * Unset lets the processing mode decide.
     */
    public static final BooleanRioSetting JSONLD_OMIT_GRAPH = new BooleanRioSetting(
            "graphdb.jsonld.omit_graph", "Framing omitGraph", null);

    public static final BooleanRioSetting JSONLD_REQUIRE_ALL = new BooleanRioSetting(
            "graphdb.jsonld.require_all", "Framing @requireAll default", Boolean.FALSE);

    /**
     * Off by default, so quoted triples are not read or written unless this is enabled.
     */
    public static final BooleanRioSetting JSONLD_RDF_STAR = new BooleanRioSetting(
            "graphdb.jsonld.rdf_star", "Allow JSON-LD-star", Boolean.FALSE);

    /**
     * Off by default; when enabled, blank nodes are numbered instead of keeping their names.
     */
    public static final BooleanRioSetting JSONLD_NUMERIC_ID = new BooleanRioSetting(
            "graphdb.jsonld.numeric_id", "Number blank nodes instead of naming them", Boolean.FALSE);

    private GraphDBJSONLDSettings() {
    }
}
