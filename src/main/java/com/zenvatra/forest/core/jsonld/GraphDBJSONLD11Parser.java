/*
 * Turns a JSON-LD document into RDF4J statements using the com.apicatalog JSON-LD library. Every
 * public parse overload funnels into one private parse, which resets parser state, builds
 * JsonLdOptions from the parser config and reads the JSON. It then sends startRDF and the
 * document's namespace prefixes to the handler, converts the document to an RDF dataset, and emits
 * each quad as a statement before calling endRDF. Handler failures inside the helper methods
 * travel out wrapped in RuntimeException, and parse's catch unwraps them back to RDFParseException
 * or RDFHandlerException.
 */
package com.zenvatra.forest.core.jsonld;

import com.apicatalog.jsonld.JsonLd;
import com.apicatalog.jsonld.JsonLdError;
import com.apicatalog.jsonld.JsonLdOptions;
import com.apicatalog.jsonld.api.ToRdfApi;
import com.apicatalog.jsonld.document.Document;
import com.apicatalog.jsonld.document.JsonDocument;
import com.apicatalog.rdf.RdfDataset;
import com.apicatalog.rdf.RdfLiteral;
import com.apicatalog.rdf.RdfNQuad;
import com.apicatalog.rdf.RdfResource;
import com.apicatalog.rdf.RdfValue;
import com.google.common.annotations.VisibleForTesting;
import com.zenvatra.forest.core.jsonld.settings.GraphDBJSONLDSettings;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RioSetting;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFParser;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;
import org.eclipse.rdf4j.rio.helpers.JSONLDSettings;
import org.eclipse.rdf4j.rio.helpers.JSONSettings;
import org.eclipse.rdf4j.rio.helpers.RDFParserHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inherited AbstractRDFParser supplies valueFactory, rdfHandler, the parser config and the
 * blank-node and namespace bookkeeping used below.
 */
public class GraphDBJSONLD11Parser extends AbstractRDFParser{

    private static final Logger LOG = LoggerFactory.getLogger(GraphDBJSONLD11Parser.class);
    @Override
    public RDFFormat getRDFFormat() {
        return RDFFormat.JSONLD;
    }

    @Override
    public void parse(InputStream in) throws IOException, RDFParseException, RDFHandlerException {
        this.parse(in, null);
    }

    @Override
    public void parse(InputStream in, String baseURI) throws IOException, RDFParseException, RDFHandlerException {
        this.parse(in, null, baseURI);
    }

    public void parse(Reader reader) throws IOException, RDFParseException, RDFHandlerException {
        this.parse(reader, null);
    }

    public void parse(Reader reader, String baseURI) throws IOException, RDFParseException, RDFHandlerException {
        this.parse(null, reader, baseURI);
    }

    private void parse(InputStream in, Reader reader, String baseURI) throws RDFParseException, RDFHandlerException {
        // Clears state left by any earlier parse; the finally block clears again, so blank-node
        // and namespace maps never carry over between documents.
        this.clear();

        try {
            this.setPreserveBNodeIDs(this.getParserConfig().isPreserveBNodeIDs());

            JsonLdOptions options = new JsonLdOptions();


            // A null or empty base sets nothing, so the JSON-LD processor runs with its default
            // base.
            if (StringUtils.isNotEmpty(baseURI)) {
                // The base is normalized through ParsedIRI first; a malformed base fails there
                // with a runtime exception, which the catch below rethrows unchanged because its
                // cause is not an RDF4J exception.
                options.setBase(URI.create(getParsedIRIString(baseURI)));
                this.setBaseURI(baseURI);
            }

            ParserConfig parserConfig = this.getParserConfig();
            options.setProcessingMode(parserConfig.get(GraphDBJSONLDSettings.JSONLD_PROCESSING_MODE));
            options.setProduceGeneralizedRdf(parserConfig.get(JSONLDSettings.PRODUCE_GENERALIZED_RDF));
            options.setRdfDirection(parserConfig.get(GraphDBJSONLDSettings.JSONLD_RDF_DIRECTION));
            options.setUriValidation(parserConfig.get(GraphDBJSONLDSettings.JSONLD_URL_VALIDATION));

            Document extractedDocument = extractDocument(in, reader);

            // This must run before conversion because it sends startRDF and the namespace events,
            // which the handler has to receive before any statement.
            handleNamespaces(extractedDocument);

            URI contextURI = parserConfig.get(GraphDBJSONLDSettings.EXPAND_CONTEXT);

            ToRdfApi toRdfApi = JsonLd.toRdf(extractedDocument).options(options);
            // A configured expand context replaces the document's own one; otherwise getContext
            // supplies an object, an empty object or null.
            if (contextURI != null) {
                toRdfApi.context(contextURI);
            }else {
                toRdfApi.context(getContext(extractedDocument));
            }

            // Expansion and RDF conversion happen here, and any JsonLdError they raise becomes an
            // RDFParseException below.
            RdfDataset dataset = toRdfApi.get();

            for (RdfNQuad rdfQuad : dataset.toList()) {
                Optional<RdfResource> graphName = rdfQuad.getGraphName();
                RdfResource subj = rdfQuad.getSubject();
                RdfResource pred = rdfQuad.getPredicate();
                RdfValue obj = rdfQuad.getObject();

                handleRdfNQuad(subj, pred, obj, graphName);
            }

            // endRDF is sent only after every quad has been handled, and it is skipped if any step
            // above throws.
            endRDF();

        } catch (JsonLdError e) {
            throw new RDFParseException("Could not parse JSONLD", e);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof RDFParseException) {
                throw (RDFParseException) e.getCause();
            } else if (e.getCause() instanceof RDFHandlerException) {
                throw (RDFHandlerException) e.getCause();
            }else {
                throw e;
            }
        } finally {
            this.clear();
        }
    }

    protected Document extractDocument(InputStream in, Reader reader) throws JsonLdError {
        // When both arguments are given, the stream wins and the reader is ignored.
        return in != null ? JsonDocument.of(in) : JsonDocument.of(reader);
    }

    @Override
    public Collection<RioSetting<?>> getSupportedSettings() {
        // The collection returned by the superclass is extended in place with the JSON, JSON-LD
        // and GraphDB keys.
        Collection<RioSetting<?>> result = super.getSupportedSettings();

        // parser specific settings
        result.add(JSONSettings.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
        result.add(JSONSettings.ALLOW_COMMENTS);
        result.add(JSONSettings.ALLOW_NON_NUMERIC_NUMBERS);
        result.add(JSONSettings.ALLOW_NUMERIC_LEADING_ZEROS);
        result.add(JSONSettings.ALLOW_SINGLE_QUOTES);
        result.add(JSONSettings.ALLOW_UNQUOTED_CONTROL_CHARS);
        result.add(JSONSettings.ALLOW_UNQUOTED_FIELD_NAMES);
        result.add(JSONSettings.ALLOW_YAML_COMMENTS);
        result.add(JSONSettings.ALLOW_TRAILING_COMMA);
        result.add(JSONSettings.INCLUDE_SOURCE_IN_LOCATION);
        result.add(JSONSettings.STRICT_DUPLICATE_DETECTION);
        result.add(BasicParserSettings.PRESERVE_BNODE_IDS);
        result.add(JSONLDSettings.DOCUMENT_LOADER);

        // graphdb settings
        result.add(GraphDBJSONLDSettings.JSONLD_PROCESSING_MODE);
        result.add(GraphDBJSONLDSettings.EXPAND_CONTEXT);
        result.add(JSONLDSettings.PRODUCE_GENERALIZED_RDF);
        result.add(GraphDBJSONLDSettings.JSONLD_RDF_DIRECTION);
        result.add(GraphDBJSONLDSettings.JSONLD_URL_VALIDATION);

        return result;
    }

    private void handleRdfNQuad(RdfResource s, RdfResource p, RdfValue value, Optional<RdfResource> graph) {
        // A quad missing its subject, predicate or object is dropped without any error.
        if (s == null || p == null || value == null) {
            return;
        }

        Resource subject = createResource(s);

        IRI predicate = (IRI)createResource(p);

        Value object = createValue(value);

        Statement result;
        // An absent graph name yields a default-graph triple; a present one becomes the fourth,
        // context position.
        if (graph.isEmpty()) {
            result = valueFactory.createStatement(subject, predicate, object);
        }else {
            result= valueFactory.createStatement(subject, predicate, object, createResource(graph.get()));
        }

        // Without a handler, the statement is built and then discarded.
        if (rdfHandler != null) {
            try {
                rdfHandler.handleStatement(result);
            } catch (RDFHandlerException e) {
                // The handler's checked exception is wrapped because this method declares none.
                // The catch in parse() unwraps it again.
                throw new RuntimeException(e);
            }
        }

    }

    private Resource createResource(RdfResource resource) {
        if (resource.isBlankNode()) {
            // Drops the "_:" label prefix, so "_:b0" is created as node "b0". Without preservation,
            // createNode gives each label of the document one fresh node.
            return createNode(resource.getValue().substring("_:".length()));
        }else{
            // Non-blank resources carry their IRI text, which is handed to the superclass's
            // createURI.
            return createURI(resource.getValue());
        }
    }

    private Value createValue(RdfValue value) {
        if (value.isLiteral()) {
            RdfLiteral literal = (RdfLiteral) value;

            String lex = literal.getValue();
            // A null or empty datatype becomes a null datatype IRI, leaving RDFParserHelper to
            // choose between a plain and a language-tagged literal.
            IRI datatypeURI = StringUtils.isNotEmpty(literal.getDatatype()) ? this.valueFactory.createIRI(literal.getDatatype()) : null;
            String lg = literal.getLanguage().orElse(null);

            // The helper applies the config's datatype and language checks and reports problems
            // through the parse error listener.
            return RDFParserHelper.createLiteral(lex, lg, datatypeURI,
                    this.getParserConfig(), this.getParseErrorListener(), this.valueFactory);
        }else {
            return createResource((RdfResource)value);
        }
    }


    private void handleNamespaces(Document document) {
        // With no handler, neither startRDF nor any namespace is reported.
        if (rdfHandler != null) {
            try {
                rdfHandler.startRDF();
                extractPrefixes(document);
            } catch (RDFHandlerException e) {
                throw new RuntimeException("Could not handle start of RDF", e);
            }
        }
    }


    private void extractPrefixes(Document document) {
        // A top-level array is passed whole to the value overload, so each element object's own
        // keys are read as prefix definitions. A top-level object contributes only its "@context"
        // member.
        if (document.getJsonContent().isPresent()) {
            try {
                JsonStructure jsonStructure = document.getJsonContent().get();

                switch (jsonStructure.getValueType()) {
                    case ARRAY -> extractPrefixes(jsonStructure);

                    case OBJECT -> {
                        JsonValue jsonValue = jsonStructure.asJsonObject().get("@context");
                        extractPrefixes(jsonValue);
                    }
                    default -> {
                        // ignore rest
                    }
                }
            }catch (Exception ex){

                LOG.warn("Unexpected problem while extracting prefixes: " + ex.getMessage(), ex);
                // not interested in this- ignore
            }
        }
    }

    private void extractPrefixes(JsonValue jsonValue) {
        if (jsonValue == null) {
            return;
        }

        switch (jsonValue.getValueType()) {
            // Arrays are walked recursively, so nested lists of contexts are handled too; strings
            // such as remote context URLs are skipped.
            case ARRAY -> jsonValue.asJsonArray().forEach(this::extractPrefixes);

            case OBJECT -> getPrefixesFromContext(jsonValue.asJsonObject());
            default -> {
                // ignore rest
            }
        }
    }

    private void getPrefixesFromContext(JsonObject jsonContext) {
        Set<String> keys = jsonContext.keySet();
        keys.forEach(k -> {
            JsonValue value = jsonContext.get(k);
            // Only string-valued entries count; expanded term definitions given as objects are
            // skipped.
            if (JsonValue.ValueType.STRING != value.getValueType()) {
                return;
            }

            String prefix = k;
            if ("@vocab".equals(k)) {
                prefix = "";
            } else if (k.startsWith("@")) {
                return;
            }

            String uri = ((JsonString) value).getString();
            if (uri.endsWith("#") || uri.endsWith("/") || uri.endsWith(":")) {
                setNamespace(prefix, uri);
                // The handler is non-null here because this path is reached only through
                // handleNamespaces' guard.
                rdfHandler.handleNamespace(prefix, uri);
            }
        });
    }

    private void endRDF() {
        if (rdfHandler != null) {
            try {
                rdfHandler.endRDF();
            } catch (RDFHandlerException e) {
                // The wrapped cause is unwrapped again by parse's catch.
                throw new RuntimeException("Could not handle end of RDF", e);
            }
        }
    }

    @VisibleForTesting
    JsonStructure getContext(Document document) {
        if (document != null && document.getJsonContent().isPresent()) {
            JsonStructure jsonStructure = document.getJsonContent().get();

            switch (jsonStructure.getValueType()) {


                case ARRAY -> {
                    // Elements are scanned in order and the search stops at the first element with
                    // a non-null "@context", even when that value is a string and so yields an
                    // empty object.
                    Optional<JsonStructure> context = jsonStructure.asJsonArray()
                            .stream()
                            .filter(jsonValue -> jsonValue.asJsonObject().get("@context") != null)
                            .findFirst()
                            .map(jsonValue -> jsonValue.asJsonObject().get("@context"))
                            .filter(JsonStructure.class::isInstance).map(JsonStructure.class::cast);

                    return context.orElse(JsonValue.EMPTY_JSON_OBJECT);
                }
                case OBJECT -> {
                    // A context given as a URL string is left to the expansion, which loads it.
                    Optional<JsonStructure> context = Optional.ofNullable(jsonStructure.asJsonObject().get("@context"))
                            .filter(JsonStructure.class::isInstance).map(JsonStructure.class::cast);
                    return context.orElse(JsonValue.EMPTY_JSON_OBJECT);
                }
                default -> {
                    // ignore rest
                }
            }
        }

        // Null reaches toRdfApi.context unchanged when no case above matched.
        return null;
    }

    /**
     * Round-trips the base through ParsedIRI, so the string handed to URI.create is the parsed and
     * re-serialized form rather than the raw input.
     */
    @VisibleForTesting
    String getParsedIRIString(String baseURI) {
        return ParsedIRI.create(baseURI).toString();
    }
}
