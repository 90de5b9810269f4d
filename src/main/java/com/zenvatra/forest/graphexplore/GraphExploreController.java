/*
 * Serves the REST API behind the visual graph explorer: it loads nodes, links between resources
 * and node properties from the current repository, validates user-supplied SPARQL, and manages
 * stored graph configs and saved graphs. Each data endpoint resolves the current repository and
 * the location header, works out the isOntop flag, and runs a loader inside an open repository
 * connection. The helpers in this class fill query templates by replacing {{...}} placeholders,
 * bind ?node or ?edge, and fold the query rows into Link objects. Links are keyed on their ordered
 * source and target pair, so every predicate between the same two values ends up on one link, and
 * labels are resolved afterwards in one pass.
 */
package com.zenvatra.forest.graphexplore;

import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.core.semantic.SparqlService;
import com.zenvatra.forest.core.semantic.repository.SemanticRepository;
import com.zenvatra.forest.core.service.URIPrefixService;
import com.zenvatra.forest.core.util.QueryUtils;
import com.zenvatra.forest.graphexplore.model.SavedGraph;
import com.zenvatra.forest.graphexplore.model.config.QueryValidator;
import com.zenvatra.forest.graphexplore.model.config.VisualGraphConfig;
import com.zenvatra.forest.graphexplore.model.config.VisualQuery;
import com.zenvatra.forest.graphexplore.model.explore.Link;
import com.zenvatra.forest.graphexplore.model.explore.Node;
import com.zenvatra.forest.graphexplore.service.SavedGraphService;
import com.zenvatra.forest.graphexplore.service.VisualGraphConfigService;
import com.zenvatra.forest.repositories.RepositoryUtils;
import com.zenvatra.trree.util.IRIUtil;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.validation.Valid;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Triple;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.MalformedQueryException;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.query.parser.ParsedDescribeQuery;
import org.eclipse.rdf4j.query.parser.ParsedGraphQuery;
import org.eclipse.rdf4j.query.parser.ParsedQuery;
import org.eclipse.rdf4j.query.parser.ParsedTupleQuery;
import org.eclipse.rdf4j.query.parser.QueryParserUtil;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = GraphExploreController.MAPPING)
@RestController
public class GraphExploreController {

    static final Logger LOG = LoggerFactory.getLogger(GraphExploreController.class);

    /**
     * In multiline mode this matches a whole line whose first non-blank character is '#' followed
     * by at least one more character and the newline; the leading whitespace is captured as group
     * 1.
     */
    public static final String LINE_COMMENTS_REGEX = "(?m)^(\\s*)\\#[^\\n]+[\\n]";

    public static final String MAPPING = "/rest/explore-graph";
    /**
     * Shared factory that builds the predicate IRIs and the quoted triples that getLinksFromQuery
     * creates from query results.
     */
    private final static  ValueFactory vf = SimpleValueFactory.getInstance();
    final SparqlService sparqlService;

    private final SemanticDataManagement semanticDataManagement;
    private final URIPrefixService uriPrefixService;

    /**
     * Field-injected, unlike the three constructor-injected collaborators; it is used only by the
     * /saved endpoints.
     */
    @Autowired
    private SavedGraphService savedGraphService;

    /**
     * Resolves a config id to a VisualGraphConfig for the node, properties, links and config
     * endpoints.
     */
    @Autowired
    VisualGraphConfigService graphConfigService;

    /**
     * Collects the name of every Var in a query's algebra tree, so validateQuery can tell whether
     * a parameter appears anywhere in the query, even if it is not projected.
     */
    private static class VarNamesVisitor extends AbstractQueryModelVisitor<RuntimeException> {
        Set<String> varNames = new HashSet<>();

        /**
         * The walk runs at construction, so varNames is complete as soon as the constructor
         * returns.
         */
        VarNamesVisitor(TupleExpr tupleExpr) {
            tupleExpr.visit(this);
        }

        @Override
        public void meet(Var node) throws RuntimeException {
            // Calling super keeps the default traversal into child nodes before the name is
            // recorded.
            super.meet(node);
            this.varNames.add(node.getName());
        }

        public boolean hasVarName(String varName) {
            return this.varNames.contains(varName);
        }
    }

    @Autowired
    public GraphExploreController(SparqlService sparqlService,SemanticDataManagement semanticDataManagement,URIPrefixService uriPrefixService) {
        this.sparqlService = sparqlService;
        this.uriPrefixService = uriPrefixService;
        this.semanticDataManagement = semanticDataManagement;
    }

    /**
     * Runs NodeLoader inside a connection to the current repository, passing the isOntop flag
     * worked out from the repository and the location header; a null result becomes a
     * GraphDBWorkbenchException naming the value.
     */
    private Node loadNode(Value iri, VisualGraphConfig config, List<String> languages, boolean includeInferred, boolean sameAsState) throws Exception {
        SemanticRepository semanticRepository = getRepository();
        final SemanticLocation location = semanticDataManagement.getLocationFromHeaderOrThrow();
        final boolean isOntop = RepositoryUtils.isOntopRepository(semanticRepository, location);
        Node node = semanticRepository.ensureOpenRepositoryConnection(connection -> new NodeLoader(connection, config, isOntop, languages, iri, includeInferred, sameAsState).run());
        if (node == null) throw new GraphDBWorkbenchException("Cannot load node data for " + iri);

        return node;

    }

    /**
     * When sameAs is disabled, adds the named graph below to the query's dataset, creating a new
     * dataset that holds only that graph if the query has none; when it is enabled the query is
     * left unchanged. Callers skip this call for isOntop repositories.
     */
    final void addSameAsGraph(Query query, boolean enableSameAs) {
        if (!enableSameAs) {
            IRI disableSameAs = SimpleValueFactory.getInstance().createIRI("http://www.zenvatra.com/disable-sameAs");
            if (query.getDataset() != null) {
                query.getDataset().getNamedGraphs().add(disableSameAs);
            } else {
                SimpleDataset dataset = new SimpleDataset();
                dataset.addNamedGraph(disableSameAs);
                query.setDataset(dataset);
            }
        }
    }

    /**
     * GET /node: looks up the config by id and returns the loaded node as JSON; failures from
     * loadNode propagate as exceptions.
     */
    @RequestMapping(value = "/node", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> describeNode(
            @RequestParam final Value iri, @RequestParam final String config,
            @RequestParam(required = false) final List<String> languages,
            @RequestParam(required = false, defaultValue = "true") final boolean includeInferred,
            @RequestParam(required = false, defaultValue = "false") final boolean sameAsState
    ) throws Exception {
        VisualGraphConfig visualGraphConfig = graphConfigService.getVisualGraphConfig(config);
        return new ResponseEntity<>(loadNode(iri, visualGraphConfig, languages, includeInferred, sameAsState), HttpStatus.OK);
    }

    /**
     * GET /graph: runs a user-supplied graph query and returns its links; linksLimit defaults to
     * 100 statements.
     */
    @RequestMapping(value = "/graph", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> graph(
            @RequestParam final String query,
            @RequestParam(required = false, defaultValue = "true") boolean includeInferred,
            @RequestParam(required = false) final List<String> languages,
            @RequestParam(required = false, defaultValue = "100") final Integer linksLimit,
            @RequestParam(required = false, defaultValue = "false") boolean sameAsState
    ) {
        SemanticRepository semanticRepository = getRepository();

        Collection<Link> returnLinks = getLinks(query, includeInferred, languages, linksLimit, sameAsState, semanticRepository);
        return new ResponseEntity<>(returnLinks, HttpStatus.OK);
    }

    /**
     * POST /graph takes the same options as the GET form in a VisualQuery body, so a long query
     * does not have to travel in the URL.
     */
    @RequestMapping(value = "/graph", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> graph(
            @RequestBody VisualQuery visualQuery
    ) {

        String query = visualQuery.getQuery();
        boolean includeInferred = visualQuery.getIncludeInferred();
        List<String> languages = visualQuery.getLanguages();
        int linksLimit = visualQuery.getLinksLimit();
        boolean sameAsState = visualQuery.getSameAsState();

        SemanticRepository semanticRepository = getRepository();

        Collection<Link> returnLinks = getLinks(query, includeInferred, languages, linksLimit, sameAsState, semanticRepository);
        return new ResponseEntity<>(returnLinks, HttpStatus.OK);
    }

    /**
     * Shared by both /graph endpoints: GraphLoader runs inside an open connection with the isOntop
     * flag for the current location.
     */
    private Collection<Link> getLinks(String query, boolean includeInferred, List<String> languages, int linksLimit, boolean sameAsState, SemanticRepository semanticRepository) {
        final SemanticLocation location = semanticDataManagement.getLocationFromHeaderOrThrow();
        final boolean isOntop = RepositoryUtils.isOntopRepository(semanticRepository, location);
        return semanticRepository.ensureOpenRepositoryConnection(connection -> new GraphLoader(connection, query, isOntop, includeInferred, sameAsState, linksLimit, languages).run());
    }

    /**
     * GET /properties: PropertiesLoader returns a map from a string key to lists of small string
     * maps, with rejectedPredicates passed through for filtering.
     */
    @RequestMapping(value = "/properties", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> properties(
            @RequestParam final Value iri, @RequestParam final String config,
            @RequestParam(required = false) final List<String> languages,
            @RequestParam(required = false, defaultValue = "true") final boolean includeInferred,
            @RequestParam(required = false, defaultValue = "false") final boolean sameAsState,
            @RequestParam(required = false) final List<String> rejectedPredicates
    ) {
        VisualGraphConfig visualGraphConfig = graphConfigService.getVisualGraphConfig(config);

        SemanticRepository semanticRepository = getRepository();
        final SemanticLocation location = semanticDataManagement.getLocationFromHeaderOrThrow();
        final boolean isOntop = RepositoryUtils.isOntopRepository(semanticRepository, location);
        Map<String, List<Map<String, String>>> properties = semanticRepository.ensureOpenRepositoryConnection(connection -> new PropertiesLoader(connection, visualGraphConfig, isOntop, languages, rejectedPredicates, includeInferred, sameAsState, iri).run());


        return new ResponseEntity<>(properties, HttpStatus.OK);
    }

    /**
     * Builds the compact two-key entry {"t": type, "v": value}; the capacity of 2 matches the two
     * keys.
     */
    final Map<String, String> makePropertyValue(String type, String value) {
        Map<String, String> map = new HashMap<>(2);
        map.put("t", type);
        map.put("v", value);
        return map;
    }

    /**
     * GET /links: when the config id resolves to a stored config, LinksLoader is used and the
     * preferred/rejected filters and includeSchema are not passed; otherwise
     * LinksLoaderVisualGraph gets all the filters along with a null config.
     */
    @RequestMapping(value = "/links", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> links(
            @RequestParam final IRI iri,@RequestParam final String config ,
            @RequestParam(required = false, defaultValue = "20") final Integer linksLimit,
            @RequestParam(required = false, defaultValue = "true") boolean includeInferred,
            @RequestParam(required = false) final List<String> preferredTypes,
            @RequestParam(required = false) final List<String> rejectedTypes,
            @RequestParam(required = false) final List<String> preferredPredicates,
            @RequestParam(required = false) final List<String> rejectedPredicates,
            @RequestParam(required = false, defaultValue = "false") boolean preferredTypesOnly,
            @RequestParam(required = false, defaultValue = "false") boolean preferredPredicatesOnly,
            @RequestParam(required = false) final List<String> languages,
            @RequestParam(required = false, defaultValue = "false") boolean sameAsState,
            @RequestParam(required = false, defaultValue = "true") boolean includeSchema
    ) {
        final Collection<Link> returnLinks;
        SemanticRepository semanticRepository = getRepository();
        final SemanticLocation location = semanticDataManagement.getLocationFromHeaderOrThrow();
        final boolean isOntop = RepositoryUtils.isOntopRepository(semanticRepository, location);
        VisualGraphConfig visualGraphConfig = graphConfigService.getVisualGraphConfig(config);
        if(visualGraphConfig!=null) {
            returnLinks = semanticRepository.ensureOpenRepositoryConnection(connection -> new LinksLoader(connection, visualGraphConfig, iri, isOntop, includeInferred, sameAsState, linksLimit, languages).run());
        }else{
            returnLinks = semanticRepository.ensureOpenRepositoryConnection(connection -> new LinksLoaderVisualGraph(connection, linksLimit, includeSchema,isOntop, rejectedTypes, preferredPredicates, rejectedPredicates, preferredTypes, preferredPredicatesOnly, preferredTypesOnly, iri, includeInferred, sameAsState, visualGraphConfig, languages).run());
        }
        // Orders links by the natural order of the first predicate each returns; a link that is
        // null or has no predicates compares equal to everything else.
        Collection<Link> finalReturnLinks = returnLinks.stream().sorted((o1, o2) -> {
            if (o1 != null && o2 != null && o1.getPredicates() != null && o2.getPredicates() != null
                    && o1.getPredicates().size() != 0 && o2.getPredicates().size() != 0) {
                return o1.getPredicates().iterator().next().compareTo(o2.getPredicates().iterator().next());
            }
            return 0;
        }).collect(Collectors.toList());

        return new ResponseEntity<>(finalReturnLinks, HttpStatus.OK);
    }

    /**
     * Turns CONSTRUCT/DESCRIBE statements into links. linksLimit caps the statements read, not the
     * links made: statements that are skipped and predicates merged into an existing link still
     * use up the count. For example, a limit of 100 reads at most 100 statements and may produce
     * fewer links.
     */
    final Collection<Link> getLinksFromGraphResult(RepositoryConnection connection, GraphQueryResult graphQueryResult, Boolean includeInferred, Boolean sameAsState, int linksLimit, VisualGraphConfig visualGraphConfig, List<String> languages, boolean isOntopRepo) {
        List<Link> links = new LinkedList<>();
        int limitCounter = 0;
        // hasNext is checked before the counter is incremented, so a limit of 0 reads nothing and
        // the counter only moves when a statement exists.
        while (graphQueryResult.hasNext() && limitCounter++ < linksLimit) {
            Statement next = graphQueryResult.next();
            Resource subject = next.getSubject();
            Value object = next.getObject();
            // Only statements whose subject and object are both IRIs or quoted triples become
            // edges; literals and blank nodes are dropped.
            if (!((subject instanceof IRI) || (subject instanceof Triple))
                    || !((object instanceof IRI) || (object instanceof Triple))) {
                continue;
            }
            Link l = new Link();
            l.setSource(subject);
            l.setTarget(object);
            // A quoted triple in either position also adds its own inner subject-to-object link,
            // so the statements inside it show up as edges.
            createLinkFromTriple(links, subject);
            createLinkFromTriple(links, object);
            addPredicate(links, next.getPredicate(), l);
        }
        // Closed explicitly here because the result is not opened in a try-with-resources block.
        graphQueryResult.close();

        // Labels are added only after all raw predicates are collected, so each link gets one
        // label per merged predicate.
        addLinksPredicateLabels(connection, includeInferred, sameAsState, visualGraphConfig, languages, links, isOntopRepo);
        return links;
    }

    /**
     * Resolves a display label for every raw predicate on every link and appends it to the link's
     * predicates. The map keyed by the predicate's string form makes all links share the first
     * label stored for each predicate.
     */
    final void addLinksPredicateLabels(RepositoryConnection connection, Boolean includeInferred, Boolean sameAsState, VisualGraphConfig visualGraphConfig, List<String> languages, List<Link> links, boolean isOntopRepo) {
        Map<String, String> predicateLabels = new HashMap<>();
        for (Link l : links) {
            for(IRI rawPredicate : l.getRawPredicates()) {
                String rawPredicateString = rawPredicate.stringValue();
                predicateLabels.putIfAbsent(rawPredicateString, getPredicateLabel(connection, includeInferred, sameAsState, rawPredicate, languages, visualGraphConfig, isOntopRepo));
                l.addPredicate(predicateLabels.get(rawPredicateString));
            }
        }
    }

    /**
     * POST /validate succeeds by returning normally; any failed check throws a
     * GraphDBWorkbenchException carrying a message that can be shown to the user.
     */
    @RequestMapping(value = "/validate", method = RequestMethod.POST)
    public void validateQuery(@RequestBody QueryValidator queryValidator) {
        // convert null fields to empty collections (so that we don't have to check against null everywhere)
        if (queryValidator.params == null) {
            queryValidator.params = Collections.emptyList();
        }
        if (queryValidator.all == null) {
            queryValidator.all = Collections.emptyList();
        }
        if (queryValidator.oneOf == null) {
            queryValidator.oneOf = Collections.emptyList();
        }
        try {
            // The query is parsed with a fixed base IRI, so relative IRIs in it can be resolved
            // without a real base.
            ParsedQuery parsedQuery = QueryParserUtil.parseQuery(QueryLanguage.SPARQL, queryValidator.query, "urn:base");
            if ("tuple".equals(queryValidator.queryType)) {
                if (!(parsedQuery instanceof ParsedTupleQuery)) {
                    throw new GraphDBWorkbenchException("Query must be a SELECT query.");
                }
            } else if ("graph".equals(queryValidator.queryType)) {
                // A DESCRIBE parses to ParsedDescribeQuery, which extends ParsedGraphQuery, so
                // "graph" accepts both CONSTRUCT and DESCRIBE.
                if (!(parsedQuery instanceof ParsedGraphQuery)) {
                    throw new GraphDBWorkbenchException("Query must be a CONSTRUCT or DESCRIBE query.");
                }
            } else if ("construct".equals(queryValidator.queryType)) {
                // The extra check on ParsedDescribeQuery is what tells a CONSTRUCT apart from a
                // DESCRIBE, since both are graph queries.
                if (!(parsedQuery instanceof ParsedGraphQuery) || (parsedQuery instanceof ParsedDescribeQuery)) {
                    throw new GraphDBWorkbenchException("Query must be a CONSTRUCT query.");
                }
            } else if ("describe".equals(queryValidator.queryType)) {
                if (!(parsedQuery instanceof ParsedDescribeQuery)) {
                    throw new GraphDBWorkbenchException("Query must be a DESCRIBE query.");
                }
            } else {
                // unknown query type: fail instead of skipping further validation
                throw new GraphDBWorkbenchException("Unsupported query type: " + queryValidator.queryType);
            }

            // params are checked against every variable in the tree, but all and oneOf are checked
            // against the binding names the query produces, so a variable can pass the first check
            // and fail the others.
            TupleExpr tupleExpr = parsedQuery.getTupleExpr();
            VarNamesVisitor varNamesVisitor = new VarNamesVisitor(tupleExpr);
            // check all params are used
            for (String b : queryValidator.params) {
                if (!varNamesVisitor.hasVarName(b)) {
                    throw new GraphDBWorkbenchException("The variable ?" + b + " must be used in the query.");
                }
            }
            Set<String> bindings = tupleExpr.getBindingNames();
            // check all are selected
            for (String b : queryValidator.all) {
                if (!bindings.contains(b)) {
                    throw new GraphDBWorkbenchException("The variable ?" + b + " must be selected.");
                }
            }

            boolean oneFound = false;
            // check one of is selected
            for (String b : queryValidator.oneOf) {
                if (bindings.contains(b)) {
                    // at least one is found
                    oneFound = true;
                    break;
                }
            }
            // An empty oneOf list imposes no requirement. Otherwise the error lists every
            // candidate, e.g. oneOf [a, b] gives "?a, ?b".
            if (!oneFound && !queryValidator.oneOf.isEmpty()) {
                String varList = queryValidator.oneOf
                    .stream()
                    .map(name -> "?".concat(name))
                    .collect(Collectors.joining(", "));
                throw new GraphDBWorkbenchException("At least one of the variables " + varList + " must be selected.");
            }

        } catch (IllegalArgumentException | MalformedQueryException iae) {
            throw new GraphDBWorkbenchException("Invalid query: " + iae.getMessage());
        }
    }

    /**
     * POST /config: an IllegalArgumentException from the service becomes a 400 carrying its
     * message. On success the id is read from the config after the create call and returned in the
     * X-Saved-Graph-Config-Id header.
     */
    @RequestMapping(value = "/config", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> createGraphConfig(@RequestBody VisualGraphConfig visualGraphConfig) {
        try {
            graphConfigService.createVisualGraphConfig(visualGraphConfig);
        } catch (IllegalArgumentException illegalArgumentException) {
            return new ResponseEntity<>(illegalArgumentException.getMessage(), HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>("Saved graph config", singletonHeader("X-Saved-Graph-Config-Id", visualGraphConfig.getId()), HttpStatus.OK);
    }

    /**
     * PUT /config/{id}: the config body is handed to the service as sent; the path id is not
     * copied into it.
     */
    @RequestMapping(value = "/config/{id}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> updateGraphConfig(@PathVariable("id") String id, @RequestBody VisualGraphConfig visualGraphConfig) {
        graphConfigService.updateVisualGraphConfig(visualGraphConfig);
        return new ResponseEntity<>("Saved graph config", HttpStatus.OK);
    }

    @RequestMapping(value = "/config", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getGraphConfigs() {
        return new ResponseEntity<>(graphConfigService.getAllConfigs(), HttpStatus.OK);
    }

    /**
     * DELETE /config/{id}: returns 200 with no body once the service call returns.
     */
    @RequestMapping(value = "/config/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> deleteGraphConfig(@PathVariable("id") String id) {
        graphConfigService.deleteConfig(id);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * GET /config/{id}: returns whatever the service resolves for the id, as a 200 response.
     */
    @RequestMapping(value = "/config/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getGraphConfig(@PathVariable("id") String id) {
        VisualGraphConfig visualGraphConfig = graphConfigService.getVisualGraphConfig(id);
        return new ResponseEntity<>(visualGraphConfig, HttpStatus.OK);
    }

    /**
     * Opens a graph from a stored config: a start graph query takes precedence over a start IRI.
     * The IRI path calls links with the config id, no languages or type/predicate filters, and
     * includeSchema false; a config with neither gives a 400.
     */
    @RequestMapping(value = "/config/graph/{config}", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> startGraphFromConfig(
            @PathVariable String config,
            @RequestParam(required = false, defaultValue = "true") boolean includeInferred,
            @RequestParam(required = false, defaultValue = "100") final Integer linksLimit,
            @RequestParam(required = false, defaultValue = "false") final boolean sameAsState
    ) {
        VisualGraphConfig visualGraphConfig = graphConfigService.getVisualGraphConfig(config);
        if (visualGraphConfig == null) {
            return new ResponseEntity<>("Graph config " + config + " not found.", HttpStatus.NOT_FOUND);
        }
        if (visualGraphConfig.getStartGraphQuery() != null) {
            return graph(visualGraphConfig.getStartGraphQuery(), includeInferred, null, linksLimit, sameAsState);
        } else if (visualGraphConfig.getStartIRI() != null) {
            return links(
                    visualGraphConfig.getStartIRI(), config, linksLimit, includeInferred, null, null, null, null, false, false, null, sameAsState, false
                    );

        }
        return new ResponseEntity<>("Cannot load graph config. No start IRI or graph query.", HttpStatus.BAD_REQUEST);
    }

    /**
     * Looks up a human-readable label for a predicate and falls back to one derived from the IRI
     * itself. Without a config, the bundled predicateLabel template is used and {{langMatches}} is
     * filled with "1" for isOntop or with language-matching expressions built from languages; with
     * a config, its own predicateLabel query is used as given.
     */
    private String getPredicateLabel(RepositoryConnection connection, final boolean includeInferred, final boolean sameAsState, final IRI predicate, List<String> languages, VisualGraphConfig visualGraphConfig, boolean isOntopRepo) {

        String resultLabel = null;

        try {
            String queryString;
            if(visualGraphConfig==null) {
                queryString = sparqlService.readQueryString("graph-explore-queries/predicateLabel");
                queryString = queryString.replaceAll(Pattern.quote("{{langMatches}}"), isOntopRepo ? "1" : QueryUtils.generateLangMatchesIfs("?langLabel", languages));
            }
            else {
                queryString = visualGraphConfig.getPredicateLabelQuery();
            }

            // A blank or null config query skips the lookup and goes straight to the IRI-derived
            // fallback.
            if(StringUtils.isNotBlank(queryString)) {
                TupleQuery tupleQuery = connection.prepareTupleQuery(queryString);
                if (!isOntopRepo) {
                    tupleQuery.setIncludeInferred(includeInferred);
                    addSameAsGraph(tupleQuery, sameAsState);
                }
                // The query must use ?edge as the predicate variable; only the first row is read,
                // and its ?label is used only when it is a literal.
                tupleQuery.setBinding("edge", predicate);

                try (TupleQueryResult tupleQueryResult = tupleQuery.evaluate()) {
                    if (tupleQueryResult.hasNext()) {
                        BindingSet bs = tupleQueryResult.next();
                        Literal label = getLiteralBindingOrNull(bs, "label");
                        if (label != null) {
                            resultLabel = label.stringValue();
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("Could not read edge label query", e);
        }

        if (resultLabel != null) return resultLabel;

        return IRIUtil.makeLabelFromValue(predicate);
    }

    final String replaceRejectedPredicates(String queryString, List<String> rejectedPredicates) {
        String rejectedPredicatesString = "";
        String rejectedPredicatesStringStartsWith = "";
        if (CollectionUtils.isNotEmpty(rejectedPredicates)) {
            List<String> rejectedPredicatesFullMatch = rejectedPredicates.stream()
                    .filter(rp -> !rp.endsWith("*"))
                    .map(GraphExploreController::iriRef).collect(Collectors.toList());
            if (!rejectedPredicatesFullMatch.isEmpty()) {
                rejectedPredicatesString = String.join(" , ", rejectedPredicatesFullMatch);
            }
            List<String> rejectedPredicatesStartsWith = rejectedPredicates.stream()
                    .filter(rp -> rp.endsWith("*"))
                    .map(rp -> "!strstarts(str(?p), " + stringLiteral(rp.substring(0, rp.length() - 1)) + ")").collect(Collectors.toList());
            if (!rejectedPredicatesStartsWith.isEmpty()) {
                rejectedPredicatesStringStartsWith = "FILTER(" + String.join(" && ", rejectedPredicatesStartsWith) + ")";
            }
        }
        // quoteReplacement is required because the inserted text can contain backslashes
        // (stringLiteral doubles them) and '$', which replaceAll would otherwise read as escapes
        // or group references.
        queryString = queryString.replaceAll(Pattern.quote("{{rejectedPredicates}}"), Matcher.quoteReplacement(rejectedPredicatesString));
        queryString = queryString.replaceAll(Pattern.quote("{{rejectedPredicatesStartsWith}}"), Matcher.quoteReplacement(rejectedPredicatesStringStartsWith));
        return queryString;
    }

    /**
     * Wraps a value in angle brackets after rejecting control characters, spaces and the
     * characters that may not appear inside a SPARQL IRI, so a value cannot close the IRI and add
     * query text.
     */
    private static String iriRef(String iri) {
        for (int i = 0; i < iri.length(); i++) {
            char c = iri.charAt(i);
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                throw new GraphDBWorkbenchException("Invalid IRI: " + iri);
            }
        }
        return "<" + iri + ">";
    }

    /**
     * Builds a double-quoted SPARQL string literal, escaping backslash, quote, newline, carriage
     * return and tab; e.g. a"b becomes "a\"b". Other characters are copied unchanged.
     */
    private static String stringLiteral(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Fills every ranking and filter placeholder of a links query. Preferred predicates use ?p and
     * preferred types add a ?peer a ?type pattern; each rejected type becomes "( <iri> )", and
     * these are joined with no separator to serve as VALUES rows. A null rejectedTypes leaves that
     * placeholder empty.
     */
    final String getReplacePreferredRejectedTypes(String queryString, List<String> preferredPredicates, List<String> rejectedPredicates, List<String> preferredTypes, List<String> rejectedTypes, boolean onlyPreferredPredicates, boolean onlyPreferredTypes) {

        queryString = replacePreferredString(preferredPredicates, queryString, "{{preferredPredicates}}", "VALUES ( ?p ?preferredPredicates )", "?preferredPredicates", onlyPreferredPredicates);

        queryString = replaceRejectedPredicates(queryString, rejectedPredicates);
        queryString = replacePreferredString(preferredTypes, queryString, "{{preferredTypes}}", "?peer a ?type. VALUES ( ?type ?preferredTypes ) ", "?preferredTypes", onlyPreferredTypes);

        if (rejectedTypes != null) {
            String rejectedTypesString = rejectedTypes.stream().
                    map(rt -> "( " + iriRef(rt) + " )").
                    collect(Collectors.joining());
            queryString = queryString.replaceAll(Pattern.quote("{{rejectedTypes}}"), Matcher.quoteReplacement(rejectedTypesString));
        } else {
            queryString = queryString.replaceAll(Pattern.quote("{{rejectedTypes}}"), "");
        }
        return queryString;
    }

    /**
     * Produces a rank variable named after the given variable with a Norm suffix. For example,
     * types [A, B] with onlyPreferred false give OPTIONAL { ... VALUES (?type ?preferredTypes) {
     * (<A> 0)(<B> 1)} } and then BIND the position or 10000000 to ?preferredTypesNorm. So the list
     * order sets the rank and unmatched rows get 10000000. With onlyPreferred the OPTIONAL is
     * dropped, so unmatched rows are removed by the VALUES join.
     */
    private static String replacePreferredString(List<String> preferredCollection, String queryString, String mainPlaceHolder, String valuesClause, String variable, boolean onlyPreferred) {
        if (preferredCollection != null && !preferredCollection.isEmpty()) {

            String preferredString = (onlyPreferred ? "" : "OPTIONAL { ") +
                    valuesClause +
                    " { " + IntStream.range(0, preferredCollection.size()).mapToObj(i -> "(" + iriRef(preferredCollection.get(i)) + " " + i + ")").
                    collect(Collectors.joining()) +
                    "}" + (onlyPreferred ? "" : " } ")
                    + " BIND (IF(BOUND(" + variable + "), " + variable + ", 10000000 ) AS " + variable + "Norm)";
            queryString = queryString.replaceAll(Pattern.quote(mainPlaceHolder), Matcher.quoteReplacement(preferredString));
        } else {
            // An empty or null list still defines the Norm variable as 10000000, so templates can
            // always sort on it.
            queryString = queryString.replaceAll(Pattern.quote(mainPlaceHolder), "BIND(10000000 AS " + variable + "Norm)");
        }
        return queryString;
    }

    /**
     * GET /saved/{id}: returns the saved graph, or 404 when the service returns null.
     */
    @Hidden
    @RequestMapping(value = "/saved/{id}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<SavedGraph> getSavedGraph(@PathVariable String id) {
        SavedGraph savedGraph = savedGraphService.getSavedGraph(id);
        if(savedGraph!=null){
            return new ResponseEntity<>(savedGraph, HttpStatus.OK);
        }
        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    /**
     * GET /saved: lists all saved graphs as the service returns them.
     */
    @Hidden
    @RequestMapping(value = "/saved", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<List<SavedGraph>> getSavedGraphs() {
        return new ResponseEntity<>(savedGraphService.getSavedGraphs(), HttpStatus.OK);
    }

    /**
     * Names are kept unique by a lookup before creating. A new graph returns 201 with its id in
     * X-Saved-Graph-Id; a name that is already taken returns 422 with the existing graph's id in
     * the same header.
     */
    @Hidden
    @RequestMapping(value = "/saved", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> createSavedGraph(@Valid @RequestBody SavedGraph savedGraph) {
        SavedGraph existing = savedGraphService.getSavedGraphByName(savedGraph.getName());
        if (existing == null) {
            SavedGraph saved = savedGraphService.createSavedGraph(savedGraph);
            return new ResponseEntity<>(singletonHeader("X-Saved-Graph-Id", saved.getId()), HttpStatus.CREATED);
        }
        return new ResponseEntity<>("Saved graph with that name already exists.", singletonHeader("X-Saved-Graph-Id", existing.getId()), HttpStatus.UNPROCESSABLE_ENTITY);
    }

    /**
     * PUT /saved/{id}: the path id overwrites any id in the body before the edit, so the path
     * decides which graph is changed.
     */
    @Hidden
    @RequestMapping(value = "/saved/{id}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseEntity<?> editSavedGraph(@PathVariable String id, @Valid @RequestBody SavedGraph savedGraph) {
        savedGraph.setId(id);
        savedGraphService.editSavedGraph(savedGraph);
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    /**
     * DELETE /saved/{id}: returns 204 once the service call returns.
     */
    @Hidden
    @RequestMapping(value = "/saved/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity<?> deleteSavedGraph(@PathVariable String id) {
        savedGraphService.deleteSavedGraph(id);
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    /**
     * The two built-in samples always come first, bare minimum and then advanced, followed by
     * every stored config.
     */
    @Hidden
    @RequestMapping(value = "/samples", method = RequestMethod.GET)
    public ResponseEntity<List<VisualGraphConfig>> getSampleConfigs() {
        List<VisualGraphConfig> samples = new ArrayList<>();
        samples.add(graphConfigService.getBareMinimumConfig());
        samples.add(graphConfigService.getAdvancedConfig());
        samples.addAll(graphConfigService.getAllConfigs());
        return new ResponseEntity<>(samples, HttpStatus.OK);
    }


    /**
     * Throws through getCurrentRepositoryOrThrow when no current repository can be resolved, so
     * callers never get a null repository.
     */
    private SemanticRepository getRepository() {
        return semanticDataManagement.getCurrentRepositoryOrThrow();
    }

    /**
     * Builds a header map with a single key and one value, for use as ResponseEntity headers.
     */
    private static MultiValueMap<String, String> singletonHeader(String key, String value) {
        return new LinkedMultiValueMap<>(Collections.singletonMap(key, Collections.singletonList(value)));
    }

    /**
     * Returns null both when the binding is absent and when it holds a non-literal value such as
     * an IRI.
     */
    final Literal getLiteralBindingOrNull(BindingSet bs, String name) {
        Binding b = bs.getBinding(name);
        if (b != null) {
            Value v = b.getValue();
            if (v instanceof Literal) {
                return (Literal) v;
            }
        }
        return null;
    }
    /**
     * Runs a tuple query with ?node bound to the resource; each row needs ?peer and ?preds, and
     * rows without ?peer are skipped. ?preds holds entries separated by "<>". In each entry the
     * first character gives the direction ('L' means the resource is the source, anything else
     * means it is the target), the second character is 'Y' when the statement is a quoted triple,
     * and the third character and the last character are dropped to get the predicate IRI.
     */
    final void getLinksFromQuery(List<Link> links, RepositoryConnection connection, String queryString, Resource resource, boolean isOntopRepo, boolean includeInferred,
            boolean sameAsState) {

        TupleQuery query = connection.prepareTupleQuery(QueryLanguage.SPARQL, queryString);
        query.setBinding("node", resource);
        if (!isOntopRepo) {
            query.setIncludeInferred(includeInferred);
            addSameAsGraph(query, sameAsState);
        }

        try (TupleQueryResult tupleQueryResult = query.evaluate()) {
            while (tupleQueryResult.hasNext()) {
                BindingSet next = tupleQueryResult.next();
                if (!next.hasBinding("peer")) {
                    continue;
                }
                String[] predicates = next.getValue("preds").stringValue().split("<>");
                Value peer = next.getValue("peer");
                // A peer that is itself a quoted triple contributes its own inner link before the
                // edges to it are added.
                createLinkFromTriple(links, peer);
                for (String predicate : predicates) {
                    char direction = predicate.charAt(0);
                    char isTriple = predicate.charAt(1);

                    predicate = predicate.substring(3, predicate.length() - 1);
                    IRI predIRI = vf.createIRI(predicate);
                    Link l = new Link();
                    if (direction == 'L') {
                        l.setSource(resource);
                        l.setTarget(peer);
                        if (isTriple == 'Y') {
                            // For a quoted statement the same query runs again with the triple as
                            // ?node, so edges attached to the statement are gathered too; the
                            // recursion only goes as deep as the triples are nested.
                            getLinksFromQuery(links, connection, queryString, vf.createTriple(resource, predIRI, peer),
                                    isOntopRepo, includeInferred, sameAsState);
                        }
                    } else {
                        l.setSource(peer);
                        l.setTarget(resource);
                        if (isTriple == 'Y') {
                            // In this direction the peer is the subject of the quoted triple, so
                            // it must be a Resource for the cast to succeed.
                            getLinksFromQuery(links, connection, queryString, vf.createTriple((Resource) peer, predIRI,
                                    resource), isOntopRepo, includeInferred, sameAsState);
                        }
                    }
                    addPredicate(links, predIRI, l);
                }
            }
        }
    }

    /**
     * Adds the link from a quoted triple's subject to its object under the triple's predicate; any
     * other kind of value is ignored.
     */
    private void createLinkFromTriple(List<Link> links, Value value) {
        if (value instanceof Triple) {
            Link link = new Link();
            link.setSource(((Triple)value).getSubject());
            link.setTarget(((Triple)value).getObject());
            addPredicate(links, ((Triple) value).getPredicate(), link);
        }
    }

    /**
     * Merges by ordered source and target: a link A→B with a new predicate gains it as another raw
     * predicate, while B→A remains a separate link. The search is linear over all links, so each
     * call costs time in proportion to the list size.
     */
    private void addPredicate(List<Link> links, IRI predIRI, Link l) {
        Link foundLink = links.stream().filter(
                link -> link.getSource().equals(l.getSource()) && link.getTarget().equals(l.getTarget())
        ).findFirst().orElse(null);

        if(foundLink!=null){
            foundLink.addRawPredicate(predIRI);
        }else{
            l.addRawPredicate(predIRI);
            links.add(l);
        }
    }

    /**
     * Predicate prefixes left out of /links when includeSchema is false: the RDF, RDFS and OWL
     * vocabularies, which link resources to their classes and describe the schema.
     */
    private static final List<String> SCHEMA_PREDICATES = List.of("http://www.w3.org/1999/02/22-rdf-syntax-ns#*",
            "http://www.w3.org/2000/01/rdf-schema#*", "http://www.w3.org/2002/07/owl#*");

    /**
     * The options every loader passes on to its queries. A query that does not parse, or is of the
     * wrong kind, becomes a GraphDBWorkbenchException.
     */
    private abstract class Loader<T> {
        final RepositoryConnection connection;
        final boolean isOntop;
        final boolean includeInferred;
        final boolean sameAsState;

        Loader(RepositoryConnection connection, boolean isOntop, boolean includeInferred, boolean sameAsState) {
            this.connection = connection;
            this.isOntop = isOntop;
            this.includeInferred = includeInferred;
            this.sameAsState = sameAsState;
        }

        abstract T run();

        /**
         * Reads the bundled template graph-explore-queries/name and fills {{langMatches}} with the
         * ranking of langVariable by the languages, or with "1" for isOntop.
         */
        String template(String name, String langVariable, List<String> languages) {
            try {
                return sparqlService.readQueryString("graph-explore-queries/" + name).replace("{{langMatches}}",
                        isOntop ? "1" : QueryUtils.generateLangMatchesIfs(langVariable, languages));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        TupleQuery tupleQuery(String queryString, Value node) {
            try {
                return prepare(connection.prepareTupleQuery(queryString), node);
            } catch (IllegalArgumentException | MalformedQueryException e) {
                throw new GraphDBWorkbenchException("Invalid query: " + e.getMessage());
            }
        }

        GraphQuery graphQuery(String queryString, Value node) {
            try {
                return prepare(connection.prepareGraphQuery(queryString), node);
            } catch (IllegalArgumentException | MalformedQueryException e) {
                throw new GraphDBWorkbenchException("Invalid query: " + e.getMessage());
            }
        }

        private <Q extends Query> Q prepare(Q query, Value node) {
            if (node != null) {
                query.setBinding("node", node);
            }
            if (!isOntop) {
                query.setIncludeInferred(includeInferred);
                addSameAsGraph(query, sameAsState);
            }
            return query;
        }
    }

    /**
     * Loads a node's label and comment, in the best language, and its types, with the config's
     * resource query or, without a config, the bundled node template; a node without a label gets
     * one made from its IRI.
     */
    private class NodeLoader extends Loader<Node> {
        private final VisualGraphConfig config;
        private final List<String> languages;
        private final Value iri;

        NodeLoader(RepositoryConnection connection, VisualGraphConfig config, boolean isOntop, List<String> languages, Value iri, boolean includeInferred, boolean sameAsState) {
            super(connection, isOntop, includeInferred, sameAsState);
            this.config = config;
            this.languages = languages;
            this.iri = iri;
        }

        @Override
        Node run() {
            Node node = new Node(iri);
            String queryString = config == null ? template("node", "?langLabel", languages) : config.getResourceQuery();
            if (StringUtils.isNotBlank(queryString)) {
                try (TupleQueryResult result = tupleQuery(queryString, iri).evaluate()) {
                    for (BindingSet bs : result) {
                        Literal label = getLiteralBindingOrNull(bs, "label");
                        Literal comment = getLiteralBindingOrNull(bs, "comment");
                        Value type = bs.getValue("type");
                        if (label != null && node.getLabel() == null) {
                            node.setLabel(label.stringValue());
                        }
                        if (comment != null && node.getComment() == null) {
                            node.setComment(comment.stringValue());
                        }
                        if (type != null && !node.getTypes().contains(type)) {
                            node.getTypes().add(type);
                        }
                    }
                }
            }
            if (node.getLabel() == null) {
                node.setLabel(IRIUtil.makeLabelFromValue(iri));
            }
            return node;
        }
    }

    /**
     * Runs a user's graph query and turns the statements into links.
     */
    private class GraphLoader extends Loader<Collection<Link>> {
        private final String query;
        private final int linksLimit;
        private final List<String> languages;

        GraphLoader(RepositoryConnection connection, String query, boolean isOntop, boolean includeInferred, boolean sameAsState, int linksLimit, List<String> languages) {
            super(connection, isOntop, includeInferred, sameAsState);
            this.query = query;
            this.linksLimit = linksLimit;
            this.languages = languages;
        }

        @Override
        Collection<Link> run() {
            return getLinksFromGraphResult(connection, graphQuery(query, null).evaluate(), includeInferred, sameAsState, linksLimit, null, languages, isOntop);
        }
    }

    /**
     * Expands a node with the config's expand query, a graph query with ?node; the config's
     * predicate label query names the links. A null linksLimit leaves the size to the query.
     */
    private class LinksLoader extends Loader<Collection<Link>> {
        private final VisualGraphConfig config;
        private final IRI iri;
        private final int linksLimit;
        private final List<String> languages;

        LinksLoader(RepositoryConnection connection, VisualGraphConfig config, IRI iri, boolean isOntop, boolean includeInferred, boolean sameAsState, Integer linksLimit, List<String> languages) {
            super(connection, isOntop, includeInferred, sameAsState);
            this.config = config;
            this.iri = iri;
            this.linksLimit = linksLimit == null ? Integer.MAX_VALUE : linksLimit;
            this.languages = languages;
        }

        @Override
        Collection<Link> run() {
            if (StringUtils.isBlank(config.getExpandQuery())) {
                return Collections.emptyList();
            }
            return getLinksFromGraphResult(connection, graphQuery(config.getExpandQuery(), iri).evaluate(), includeInferred, sameAsState, linksLimit, config, languages, isOntop);
        }
    }

    /**
     * Expands a node with the bundled links template: at most linksLimit peers, preferred types and
     * predicates first (or only), rejected types and predicates left out, and, without
     * includeSchema, the schema predicates too.
     */
    private class LinksLoaderVisualGraph extends Loader<Collection<Link>> {
        private final int linksLimit;
        private final boolean includeSchema;
        private final List<String> rejectedTypes;
        private final List<String> preferredPredicates;
        private final List<String> rejectedPredicates;
        private final List<String> preferredTypes;
        private final boolean preferredPredicatesOnly;
        private final boolean preferredTypesOnly;
        private final IRI iri;
        private final VisualGraphConfig config;
        private final List<String> languages;

        LinksLoaderVisualGraph(RepositoryConnection connection, int linksLimit, boolean includeSchema, boolean isOntop, List<String> rejectedTypes, List<String> preferredPredicates, List<String> rejectedPredicates, List<String> preferredTypes,
                boolean preferredPredicatesOnly, boolean preferredTypesOnly, IRI iri, boolean includeInferred, boolean sameAsState, VisualGraphConfig config, List<String> languages) {
            super(connection, isOntop, includeInferred, sameAsState);
            this.linksLimit = linksLimit;
            this.includeSchema = includeSchema;
            this.rejectedTypes = rejectedTypes;
            this.preferredPredicates = preferredPredicates;
            this.rejectedPredicates = rejectedPredicates;
            this.preferredTypes = preferredTypes;
            this.preferredPredicatesOnly = preferredPredicatesOnly;
            this.preferredTypesOnly = preferredTypesOnly;
            this.iri = iri;
            this.config = config;
            this.languages = languages;
        }

        @Override
        Collection<Link> run() {
            List<String> rejected = new ArrayList<>(rejectedPredicates == null ? Collections.emptyList() : rejectedPredicates);
            if (!includeSchema) {
                rejected.addAll(SCHEMA_PREDICATES);
            }
            String queryString = getReplacePreferredRejectedTypes(template("links", null, null), preferredPredicates, rejected, preferredTypes, rejectedTypes, preferredPredicatesOnly, preferredTypesOnly)
                    .replace("{{linksLimit}}", String.valueOf(linksLimit));
            List<Link> links = new ArrayList<>();
            getLinksFromQuery(links, connection, queryString, iri, isOntop, includeInferred, sameAsState);
            addLinksPredicateLabels(connection, includeInferred, sameAsState, config, languages, links, isOntop);
            return links;
        }
    }

    /**
     * Loads a node's literal values grouped by predicate, the predicate written short, each value
     * as {"t": its language or datatype, "v": its text}, with the config's resource properties
     * query or, without a config, the bundled properties template without the rejected
     * predicates; values in the best language come first.
     */
    private class PropertiesLoader extends Loader<Map<String, List<Map<String, String>>>> {
        private final VisualGraphConfig config;
        private final List<String> languages;
        private final List<String> rejectedPredicates;
        private final Value iri;

        PropertiesLoader(RepositoryConnection connection, VisualGraphConfig config, boolean isOntop, List<String> languages, List<String> rejectedPredicates, boolean includeInferred, boolean sameAsState, Value iri) {
            super(connection, isOntop, includeInferred, sameAsState);
            this.config = config;
            this.languages = languages;
            this.rejectedPredicates = rejectedPredicates;
            this.iri = iri;
        }

        @Override
        Map<String, List<Map<String, String>>> run() {
            Map<String, List<Map<String, String>>> properties = new LinkedHashMap<>();
            String queryString = config == null ? replaceRejectedPredicates(template("properties", "?value", languages), rejectedPredicates) : config.getResourcePropertiesQuery();
            if (StringUtils.isBlank(queryString)) {
                return properties;
            }
            try (TupleQueryResult result = tupleQuery(queryString, iri).evaluate()) {
                for (BindingSet bs : result) {
                    Value property = bs.getValue("property");
                    Literal value = getLiteralBindingOrNull(bs, "value");
                    if (property == null || value == null) {
                        continue;
                    }
                    String key = property instanceof IRI ? uriPrefixService.getShortIri(connection, (IRI) property) : property.stringValue();
                    String type = value.getLanguage().orElseGet(() -> uriPrefixService.getShortIri(connection, value.getDatatype()));
                    properties.computeIfAbsent(key, k -> new ArrayList<>()).add(makePropertyValue(type, value.stringValue()));
                }
            }
            return properties;
        }
    }
}
