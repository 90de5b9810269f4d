/*
 * Collects RDF statements as a JSON-LD 1.1 dataset and writes them out as one JSON-LD document
 * once the stream ends. startRDF creates the dataset and loads any repository namespaces.
 * consumeStatement converts each RDF4J statement into the library's terms, and handleNamespace
 * records prefixes in a model. endRDF turns the dataset into expanded JSON-LD under "@graph",
 * reshapes it by the configured mode (frame, compact, flatten or expand), and writes the JSON to
 * the writer. setRepoConnection must come before startRDF and setProfile before endRDF, since
 * those are the points where their values are read.
 */
package com.zenvatra.forest.core.jsonld;

import com.apicatalog.jsonld.JsonLd;
import com.apicatalog.jsonld.JsonLdOptions;
import com.apicatalog.jsonld.api.CompactionApi;
import com.apicatalog.jsonld.api.ExpansionApi;
import com.apicatalog.jsonld.api.FlatteningApi;
import com.apicatalog.jsonld.api.FramingApi;
import com.apicatalog.jsonld.document.Document;
import com.apicatalog.jsonld.document.JsonDocument;
import com.apicatalog.jsonld.document.RdfDocument;
import com.apicatalog.jsonld.loader.DocumentLoaderOptions;
import com.apicatalog.jsonld.processor.FromRdfProcessor;
import com.apicatalog.rdf.RdfDataset;
import com.apicatalog.rdf.RdfResource;
import com.apicatalog.rdf.RdfValue;
import com.apicatalog.rdf.impl.DefaultRdfProvider;
import com.apicatalog.rdf.spi.RdfProvider;
import com.zenvatra.forest.core.jsonld.settings.GraphDBJSONLDMode;
import com.zenvatra.forest.core.jsonld.settings.GraphDBJSONLDSettings;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.common.io.CharSink;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.WriterConfig;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFWriter;
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings;
import org.eclipse.rdf4j.rio.helpers.JSONLDSettings;

public class GraphDBJSONLD11Writer extends AbstractRDFWriter implements CharSink {

    /**
     * May be null; endRDF sets a base on the options only when this is non-empty.
     */
    private final String baseIRI;
    /**
     * Closed together with the JsonWriter at the end of endRDF, so each instance produces a single
     * document.
     */
    private final Writer writer;

    /**
     * Shared by all instances to build datasets, IRIs, blank nodes, literals, triples and quads in
     * the JSON-LD library's model.
     */
    private static final RdfProvider rdfProvider = DefaultRdfProvider.INSTANCE;

    /**
     * Used to keep track of the namespaces by storing them in a Set.
     */
    private final Model model = new LinkedHashModel();

    /**
     * Holds the statements received between startRDF and endRDF; it is created in startRDF, so
     * consumeStatement depends on startRDF having run first.
     */
    private RdfDataset rdfDatasetCollector;

    /**
     * When set, the repository's namespaces join the compaction context.
     */
    private RepositoryConnection repoConnection;

    /**
     * Creates a JSONLD11Writer based on the supplied OutputStream, using no default base URI.
     * @param outputStream to write JSONLD to.
     */
    public GraphDBJSONLD11Writer(OutputStream outputStream) {
        // Delegates with a null base, so no base is applied when the options are built.
        this(outputStream, null);
    }

    /**
     * Creates a JSONLDWriter based on the supplied OutputStream, using the supplied default base URI.
     * @param outputStream to write JSONLD to.
     * @param baseIRI for resolving relative URIs as defined in RFC 2396.
     */
    public GraphDBJSONLD11Writer(OutputStream outputStream, String baseIRI) {
        this.baseIRI = baseIRI;
        // Encodes as UTF-8 and buffers, so bytes reach the stream only when the writer is flushed
        // or closed in endRDF.
        writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    /**
     * Creates a JSONLD11Writer based on the supplied Writer, using no default base URI.
     * @param writer to write JSONLD to.
     */
    public GraphDBJSONLD11Writer(Writer writer) {
        this(writer, null);
    }

    /**
     * Creates a JSONLD11Writer based on the supplied Writer using the supplied default base URI.
     * @param writer to write JSONLD to.
     * @param baseIRI for resolving relative URIs as defined in RFC 2396.
     */
    public GraphDBJSONLD11Writer(Writer writer, String baseIRI) {
        this.baseIRI = baseIRI;
        // The caller's writer is used directly and is closed when endRDF finishes writing.
        this.writer = writer;
    }

    public Writer getWriter() {
        return writer;
    }

    @Override
    public RDFFormat getRDFFormat() {
        return RDFFormat.JSONLD;
    }

    // This method is required for getting the namespaces in order to set the context
    @Override
    public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
        // Namespaces are accepted only after startRDF; a later prefix replaces an earlier one with
        // the same name, including one loaded from the repository.
        checkWritingStarted();
        model.setNamespace(prefix, uri);
    }

    @Override
    public void startRDF() throws RDFHandlerException {
        // Marks writing as started, which checkWritingStarted in the other handlers requires.
        super.startRDF();
        // A fresh dataset per document, so statements from an earlier run are not carried into
        // this one.
        rdfDatasetCollector = rdfProvider.createDataset();
        model.clear();
        if (repoConnection != null) {
            // Repository namespaces are loaded before any handleNamespace call, so prefixes sent
            // in the stream take precedence; try-with-resources closes the result.
            try (RepositoryResult<Namespace> namespaces = repoConnection.getNamespaces()) {
                namespaces.forEach(model::setNamespace);
            }
        }
    }

    @Override
    public void endRDF() throws RDFHandlerException {
        checkWritingStarted();

        try {
            // Determine options
            final JsonLdOptions opts = new JsonLdOptions();
            final WriterConfig writerConfig = getWriterConfig();

            // An empty string is treated like null; a malformed IRI throws URISyntaxException,
            // which is rethrown as RDFHandlerException below.
            if (StringUtils.isNotEmpty(baseIRI)) {
                opts.setBase(new URI(baseIRI));
            }
            opts.setCompactArrays(writerConfig.get(JSONLDSettings.COMPACT_ARRAYS));
            opts.setProduceGeneralizedRdf(writerConfig.get(JSONLDSettings.PRODUCE_GENERALIZED_RDF));
            opts.setUseRdfType(writerConfig.get(JSONLDSettings.USE_RDF_TYPE));
            opts.setUseNativeTypes(writerConfig.get(JSONLDSettings.USE_NATIVE_TYPES));

            opts.setRdfDirection(writerConfig.get(GraphDBJSONLDSettings.JSONLD_RDF_DIRECTION));
            opts.setCompactToRelative(writerConfig.get(GraphDBJSONLDSettings.COMPACT_TO_RELATIVE));
            opts.setExtractAllScripts(writerConfig.get(GraphDBJSONLDSettings.EXTRACT_ALL_SCRIPTS));
            opts.setOrdered(writerConfig.get(GraphDBJSONLDSettings.JSONLD_ORDERED));
            opts.setProcessingMode(writerConfig.get(GraphDBJSONLDSettings.JSONLD_PROCESSING_MODE));
            opts.setEmbed(writerConfig.get(GraphDBJSONLDSettings.JSONLD_EMBED));
            opts.setExplicit(writerConfig.get(GraphDBJSONLDSettings.JSONLD_EXPLICIT));
            opts.setOmitDefault(writerConfig.get(GraphDBJSONLDSettings.JSONLD_OMIT_DEFAULT));
            opts.setOmitGraph(writerConfig.get(GraphDBJSONLDSettings.JSONLD_OMIT_GRAPH));
            opts.setRequiredAll(writerConfig.get(GraphDBJSONLDSettings.JSONLD_REQUIRE_ALL));
            opts.setRdfStar(writerConfig.get(GraphDBJSONLDSettings.JSONLD_RDF_STAR));
            opts.setNumericId(writerConfig.get(GraphDBJSONLDSettings.JSONLD_NUMERIC_ID));
            opts.setUriValidation(writerConfig.get(GraphDBJSONLDSettings.JSONLD_URL_VALIDATION));

            // Run the conversion: first convert to expanded JSONLD11
            final JsonArray jsonArray = FromRdfProcessor.fromRdf(RdfDocument.of(rdfDatasetCollector), opts);

            // The value may be null.
            final URI contextURI = writerConfig.get(GraphDBJSONLDSettings.EXPAND_CONTEXT);

            // Wrapping the expanded array under "@graph" gives a single JSON object that the
            // framing, compaction, flattening and expansion calls all accept as input.
            final JsonObject jsonObject = Json.createObjectBuilder().add("@graph", jsonArray).build();

            final GraphDBJSONLDMode mode = writerConfig.get(GraphDBJSONLDSettings.JSONLD_MODE);
            // Built on every run, but read only in COMPACTED mode when no context URI is
            // configured.
            final Document namespacesContextDoc = convertNamespacesToContext();

            final JsonDocument jsonDocument = JsonDocument.of(jsonObject);

            final Object result;

            // Convert further taking into consideration the required mode and the provided context
            switch (mode) {
                case FRAME:
                    // With no frame location set, the frame is an empty JSON object.
                    Document definedFrame = JsonDocument.of(JsonValue.EMPTY_JSON_OBJECT);
                    final URI frameLocation = writerConfig.get(GraphDBJSONLDSettings.FRAME_LOCATION);
                    if (frameLocation != null) {
                        // Fetches the frame with the options' document loader; a load failure ends
                        // up as RDFHandlerException.
                        definedFrame = opts.getDocumentLoader().loadDocument(frameLocation, new DocumentLoaderOptions());
                    }
                    // contextURI may be null here and is passed on unchanged; the same holds for
                    // flattening and expansion.
                    final FramingApi framingApi = JsonLd.frame(jsonDocument, definedFrame).options(opts).context(contextURI);
                    result = framingApi.get();
                    break;
                case COMPACTED:
                    final CompactionApi compactionApi;
                    // An explicit context URI takes priority over the namespace-derived context.
                    if (contextURI != null) {
                        compactionApi = JsonLd.compact(jsonDocument, contextURI).options(opts);
                    } else {
                        compactionApi = JsonLd.compact(jsonDocument, namespacesContextDoc).options(opts);
                    }
                    result = compactionApi.get();
                    break;
                case FLATTENED:
                    final FlatteningApi flatteningApi = JsonLd.flatten(jsonDocument).options(opts).context(contextURI);
                    result = flatteningApi.get();
                    break;
                case EXPANDED:
                    final ExpansionApi expansionApi = JsonLd.expand(jsonDocument).options(opts).context(contextURI);
                    result = expansionApi.get();
                    break;
                default:
                    // Reached for any mode value that has no case above.
                    throw new RDFHandlerException("Unknown JSONLD mode requested");
            }

            // Write result
            Map<String, Boolean> config = null;

            // Boolean.TRUE.equals treats an unset (null) value as false, which leaves config null.
            if (Boolean.TRUE.equals(writerConfig.get(BasicWriterSettings.PRETTY_PRINT))) {
                config = new HashMap<>();
                // The standard Jakarta JSON generator property that turns on indented output.
                config.put("jakarta.json.stream.JsonGenerator.prettyPrinting", true);
            }

            // A null config gives the factory's default output without indentation.
            final JsonWriterFactory jwf = Json.createWriterFactory(config);

            // Closing the JsonWriter also closes the underlying writer, so nothing more can be
            // written after endRDF.
            try (JsonWriter jsonWriter = jwf.createWriter(writer)) {
                jsonWriter.write((JsonStructure) result);
            }

        } catch (Exception e) {
            // Every failure is wrapped, including URI parsing, document loading, JSON-LD
            // processing and write errors, so callers see only RDFHandlerException.
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public void consumeStatement(Statement st) throws RDFHandlerException {
        // Add a statement to the collector to be published on endRDF()
        final RdfResource subject = convertToRdfResource(st.getSubject());
        final RdfResource predicate = convertToRdfResource(st.getPredicate());
        final RdfValue object = convertToRdfValue(st.getObject());
        // A statement with no context converts to null here and goes to the default graph.
        final RdfResource graphName = convertToRdfResource(st.getContext());

        // No named graph means a triple in the default graph; otherwise a quad in the named graph.
        if (graphName == null) {
            rdfDatasetCollector.add(rdfProvider.createTriple(subject, predicate, object));
        } else {
            rdfDatasetCollector.add(rdfProvider.createNQuad(subject, predicate, object, graphName));
        }
    }

    @Override
    public void handleComment(String comment) throws RDFHandlerException {
        // Comments are not supported in JSON-LD11
        checkWritingStarted();
    }

    @Override
    public Collection<RioSetting<?>> getSupportedSettings() {
        // Copied into a new HashSet, so adding settings here leaves the superclass collection
        // unchanged.
        Collection<RioSetting<?>> result = new HashSet<>(super.getSupportedSettings());
        result.add(BasicWriterSettings.PRETTY_PRINT);
        result.add(BasicWriterSettings.BASE_DIRECTIVE);
        result.add(JSONLDSettings.COMPACT_ARRAYS);

        result.add(GraphDBJSONLDSettings.JSONLD_MODE);
        result.add(JSONLDSettings.PRODUCE_GENERALIZED_RDF);
        result.add(JSONLDSettings.USE_RDF_TYPE);
        result.add(JSONLDSettings.USE_NATIVE_TYPES);
        result.add(GraphDBJSONLDSettings.FRAME_LOCATION);
        result.add(GraphDBJSONLDSettings.JSONLD_RDF_DIRECTION);
        result.add(GraphDBJSONLDSettings.COMPACT_TO_RELATIVE);
        result.add(GraphDBJSONLDSettings.EXPAND_CONTEXT);
        result.add(GraphDBJSONLDSettings.EXTRACT_ALL_SCRIPTS);
        result.add(GraphDBJSONLDSettings.JSONLD_ORDERED);
        result.add(GraphDBJSONLDSettings.JSONLD_PROCESSING_MODE);
        result.add(GraphDBJSONLDSettings.JSONLD_EMBED);
        result.add(GraphDBJSONLDSettings.JSONLD_EXPLICIT);
        result.add(GraphDBJSONLDSettings.JSONLD_OMIT_DEFAULT);
        result.add(GraphDBJSONLDSettings.JSONLD_OMIT_GRAPH);
        result.add(GraphDBJSONLDSettings.JSONLD_REQUIRE_ALL);
        result.add(GraphDBJSONLDSettings.JSONLD_RDF_STAR);
        result.add(GraphDBJSONLDSettings.JSONLD_NUMERIC_ID);
        result.add(GraphDBJSONLDSettings.JSONLD_URL_VALIDATION);

        return result;
    }

    private RdfResource convertToRdfResource(final Value resource) {
        // The cast holds for IRIs and blank nodes, which are what subjects, predicates and
        // contexts carry here; a null context stays null.
        return (RdfResource) convertToRdfValue(resource);
    }

    private RdfValue convertToRdfValue(final Value value) {
        // Null passes through so that a statement without a context can be recognised as belonging
        // to the default graph.
        if (value == null) {
            return null;
        } else if (value.isIRI()) {
            return rdfProvider.createIRI(value.stringValue());
        } else if (value.isBNode()) {
            return rdfProvider.createBlankNode(value.stringValue());
        } else if (value.isLiteral()) {
            final Literal literal = (Literal) value;
            final String label = literal.getLabel();
            // RDF4J gives every literal a datatype, so this is non-null even for language-tagged
            // literals.
            final String datatype = literal.getDatatype().stringValue();
            // A language tag selects a language string and drops the datatype; otherwise the
            // literal keeps its label and datatype IRI.
            if (literal.getLanguage().isEmpty()) {
                return rdfProvider.createTypedString(label, datatype);
            } else {
                return rdfProvider.createLangString(label, literal.getLanguage().get());
            }
        } else {
            // Any value that is not an IRI, blank node or literal stops here, and the statement is
            // not added.
            throw new IllegalStateException("Did not recognise resource type: " + value.getClass().getName());
        }
    }

    /**
     * A null profile leaves the current settings as they are.
     */
    public void setProfile(JsonLDUtils.JsonLDProfile profile) {
        if (profile != null) {
            this.set(GraphDBJSONLDSettings.JSONLD_MODE, profile.mode);
            // The mode just set decides where the link goes: FRAME_LOCATION for framing,
            // EXPAND_CONTEXT otherwise, which compaction then uses instead of the namespaces.
            if (getWriterConfig().get(GraphDBJSONLDSettings.JSONLD_MODE) == GraphDBJSONLDMode.FRAME) {
                this.set(GraphDBJSONLDSettings.FRAME_LOCATION, profile.link);
            } else {
                this.set(GraphDBJSONLDSettings.EXPAND_CONTEXT, profile.link);
            }
        }
    }

    public void setRepoConnection(RepositoryConnection repoConnection) {
        // Must be set before startRDF, because that is the only place where repository namespaces
        // are read.
        this.repoConnection = repoConnection;
    }

    /**
     * Utility method to convert namespaces to context
     * @return generated context as {@link Document} - the empty prefix, if present in the model, becomes the {@code @vocab}
     */
    private Document convertNamespacesToContext() {
        final JsonObjectBuilder cxt = Json.createObjectBuilder();

        model.getNamespaces().forEach(namespace -> {
            // The empty prefix becomes "@vocab", so terms in that namespace compact to bare names;
            // every other prefix becomes a term definition.
            if (namespace.getPrefix().isEmpty()) {
                cxt.add("@vocab", namespace.getName());
            } else {
                cxt.add(namespace.getPrefix(), namespace.getName());
            }
        });

        // Marks the generated context as JSON-LD 1.1.
        cxt.add("@version", 1.1);
        final JsonObject jsonObject = Json.createObjectBuilder().add("@context", cxt).build();

        return JsonDocument.of(jsonObject);
    }
}
