/*
 * Checks the graph-explore REST endpoints against a repository named "explore", which is created
 * and seeded only when the current location lacks it. Every request goes through call, which adds
 * the repository header and a JSON content type. Reads go through json, which also requires status
 * 200. links turns a link array into one text line per link so whole results compare as strings.
 * The tests cover node and property lookup, link expansion with language, type and limit options,
 * CONSTRUCT graph queries, query validation, stored graph configs and saved graphs.
 */
package com.zenvatra.forest.graphexplore;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.forest.core.WorkbenchTestBase;
import com.zenvatra.forest.core.semantic.SemanticDataManagement;
import com.zenvatra.forest.core.semantic.SemanticLocation;
import com.zenvatra.forest.graphexplore.service.SavedGraphService;
import com.zenvatra.forest.persistence.PersistedConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class GraphExploreControllerTest extends WorkbenchTestBase {
    static final String EX = "http://ex.com/";
    static final HttpMethod GET = HttpMethod.GET, POST = HttpMethod.POST, PUT = HttpMethod.PUT, DELETE = HttpMethod.DELETE;

    @Autowired
    SemanticDataManagement dataManagement;

    /**
     * Runs before every test, but the early return skips seeding once "explore" exists, so the
     * triples are inserted a single time per location.
     */
    @BeforeEach
    void repository() throws Exception {
        SemanticLocation location = dataManagement.getCurrentLocationOrThrow();
        if (location.getRepositoryIDs().contains("explore")) {
            return;
        }
        // The repository config is Turtle that gives the id "explore" and a sail-backed repository
        // implementation.
        location.createRepository(new ByteArrayInputStream(("@prefix config: <tag:rdf4j.org,2023:config/> . [] a config:Repository ; "
                + "config:rep.id \"explore\" ; config:rep.impl [ config:rep.type \"graphdb:SailRepository\" ; "
                + "config:sail.impl [ config:sail.type \"graphdb:Sail\" ] ] .").getBytes(StandardCharsets.UTF_8)));
        try (RepositoryConnection connection = location.getRepository("explore").getConnection()) {
            // The properties test expects prefixed names such as "ex:age", so the ex prefix is
            // registered on the repository.
            connection.setNamespace("ex", EX);
            // The link tests depend on this data. Alice has an English and a Spanish label, bob
            // works for acme, the ex:knows predicate has labels in both languages, and an RDF-star
            // triple says alice met carol since y2020.
            connection.prepareUpdate("PREFIX ex: <" + EX + "> PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> INSERT DATA { "
                    + "ex:alice a ex:Person ; rdfs:label \"Alice\"@en , \"Alicia\"@es ; rdfs:comment \"A person\"@en ; ex:age 30 ; ex:knows ex:bob . "
                    + "ex:bob a ex:Person ; ex:worksFor ex:acme . ex:acme a ex:Company . ex:knows rdfs:label \"knows\"@en , \"conoce\"@es . "
                    + "<< ex:alice ex:met ex:carol >> ex:since ex:y2020 . }").execute();
        }
    }

    /** Calls /rest/explore-graph/path on the repository "explore"; {0}, {1}… in path are the values. */
    ResponseEntity<String> call(HttpMethod method, String path, Object body, Object... values) {
        // The values fill the {0}, {1} placeholders by URI-template expansion, which encodes them.
        // That is why IRIs with angle brackets and whole SPARQL queries are passed as values
        // rather than concatenated into the path.
        HttpHeaders headers = new HttpHeaders();
        headers.set(SemanticDataManagement.REPOSITORY_HEADER, "explore");
        headers.set("Content-Type", "application/json");
        return http.exchange("/rest/explore-graph/" + path, method, new HttpEntity<>(body, headers), String.class, values);
    }

    JsonNode json(String path, Object... values) throws Exception {
        ResponseEntity<String> response = call(GET, path, null, values);
        // The response body serves as the assertion description, so a failed status shows the
        // server's error text.
        assertThat(response.getStatusCode().value()).as(response.getBody()).isEqualTo(200);
        return new ObjectMapper().readTree(response.getBody());
    }

    /** The links as "source predicates target" lines. */
    static String links(JsonNode links) {
        StringBuilder text = new StringBuilder();
        // Each link prints as "source predicates target", with the predicates as their JSON array
        // text, e.g. alice ["conoce"] bob.
        links.forEach(link -> text.append(link.get("source").asText().replace(EX, "")).append(' ').append(link.get("predicates"))
                .append(' ').append(link.get("target").asText().replace(EX, "")).append('\n'));
        return text.toString();
    }

    @Test
    void nodesAndProperties() throws Exception {
        // With languages=es,en the Spanish label "Alicia" wins over "Alice". The comment has only
        // an English value, so it is still returned.
        assertThat(json("node?config=default&languages=es,en&iri=" + EX + "alice").toString()).isEqualTo(
                "{\"iri\":\"http://ex.com/alice\",\"label\":\"Alicia\",\"comment\":\"A person\",\"types\":[\"http://ex.com/Person\"]}");
        // A resource with no label falls back to its local name.
        assertThat(json("node?config=default&iri=" + EX + "nobody").get("label").asText()).isEqualTo("nobody");
        // The quoted triple is passed as a value so its brackets are encoded. Its label joins the
        // local names of subject, predicate and object.
        assertThat(json("node?config=default&iri={0}", "<<<" + EX + "alice> <" + EX + "met> <" + EX + "carol>>>").get("label").asText())
                .isEqualTo("<<alice met carol>>");
        // Rejecting every rdfs predicate by wildcard leaves only ex:age, whose datatype comes back
        // in prefixed form.
        assertThat(json("properties?config=default&iri=" + EX + "alice&rejectedPredicates={0}", "http://www.w3.org/2000/01/rdf-schema#*").toString())
                .isEqualTo("{\"ex:age\":[{\"t\":\"xsd:integer\",\"v\":\"30\"}]}");
    }

    @Test
    void links() throws Exception {
        // languages=es shows ex:knows as "conoce". Predicates without labels show their local
        // name, and the quoted triple appears as a node linked to y2020.
        String alice = links(json("links?config=default&languages=es&iri=" + EX + "alice"));
        assertThat(alice).isEqualTo("alice [\"conoce\"] bob\nalice [\"met\"] carol\n<<<alice> <met> <carol>>> [\"since\"] y2020\n"
                + "alice [\"type\"] Person\n");
        // For this data, turning on sameAsState and off inferred statements gives exactly the same
        // links.
        assertThat(links(json("links?config=default&sameAsState=true&includeInferred=false&languages=es&iri=" + EX + "alice"))).isEqualTo(alice);
        assertThat(links(json("links?config=default&iri=" + EX + "carol"))).contains("alice [\"met\"] carol", "[\"since\"] y2020");
        // Rejecting Company drops bob's worksFor link to acme. No type link is listed. Without
        // languages, ex:knows shows its English label.
        assertThat(links(json("links?config=default&iri=" + EX + "bob&rejectedTypes=" + EX + "Company&includeSchema=false")))
                .isEqualTo("alice [\"knows\"] bob\n");
        // Preferring Company ranks acme first, and linksLimit=1 keeps only that one link.
        assertThat(links(json("links?config=default&iri=" + EX + "bob&preferredTypes=" + EX + "Company&linksLimit=1")))
                .isEqualTo("bob [\"worksFor\"] acme\n");
    }

    @Test
    void graphQueries() throws Exception {
        String construct = "CONSTRUCT WHERE { ?s <" + EX + "worksFor> ?o }";
        assertThat(links(json("graph?query={0}", construct))).isEqualTo("bob [\"worksFor\"] acme\n");
        // POST takes the same parameters as a JSON body; linksLimit 0 yields an empty array.
        assertThat(call(POST, "graph", Map.of("query", construct, "linksLimit", 0)).getBody()).isEqualTo("[]");
        // Only graph-producing queries are accepted, so a SELECT gets 400 with the parser-style
        // prefix.
        ResponseEntity<String> select = call(GET, "graph?query={0}", null, "SELECT * { ?s ?p ?o }");
        assertThat(select.getStatusCode().value()).isEqualTo(400);
        assertThat(select.getBody()).startsWith("Invalid query: ");
    }

    @Test
    void queriesAreValidated() {
        // params names variables the query must bind, here ?node; this config passes.
        Map<String, Object> valid = Map.of("query", "SELECT ?label { ?node ?p ?label }", "queryType", "tuple", "params", List.of("node"), "all", List.of("label"));
        assertThat(call(POST, "validate", valid).getStatusCode().value()).isEqualTo(200);
        // Each row holds a query, a queryType and an expected message prefix: a missing ?node, a
        // SELECT offered as graph type, and a syntax error from the missing brace.
        for (String[] invalid : new String[][] {{"SELECT ?label { ?x ?p ?label }", "tuple", "The variable ?node must be used in the query."},
                {"SELECT ?label { ?node ?p ?label }", "graph", "Query must be a CONSTRUCT or DESCRIBE query."},
                {"SELECT ?label { ?node ?p ?label", "tuple", "Invalid query: "}}) {
            ResponseEntity<String> response = call(POST, "validate", Map.of("query", invalid[0], "queryType", invalid[1], "params", List.of("node")));
            assertThat(response.getStatusCode().value()).isEqualTo(400);
            assertThat(response.getBody()).startsWith(invalid[2]);
        }
    }

    @Test
    void configsDriveTheGraph() throws Exception {
        // The config overrides the default queries. Expansion follows only worksFor, every node
        // label is "Boss", every predicate label is "employer", and properties keep only literal
        // values.
        Map<String, Object> config = Map.of("name", "People", "startIRI", EX + "bob",
                "expandQuery", "CONSTRUCT WHERE { ?node <" + EX + "worksFor> ?o }",
                "resourceQuery", "SELECT ?label { BIND(\"Boss\" AS ?label) }",
                "resourcePropertiesQuery", "SELECT ?property ?value { ?node ?property ?value FILTER(isLiteral(?value)) }",
                "predicateLabelQuery", "SELECT ?label { BIND(\"employer\" AS ?label) }");
        // The new config's id is returned in a response header; a second POST with the same name
        // is refused with a message.
        String id = call(POST, "config", config).getHeaders().getFirst("X-Saved-Graph-Config-Id");
        assertThat(call(POST, "config", config).getBody()).isEqualTo("Graph config with that name already exists.");
        assertThat(json("config").findValuesAsText("id")).contains(id);
        assertThat(json("config/" + id).get("startIRI").asText()).isEqualTo(EX + "bob");
        // Loading the config starts at bob and expands with expandQuery. The link's predicate is
        // labelled through predicateLabelQuery.
        assertThat(links(json("config/graph/" + id))).isEqualTo("bob [\"employer\"] acme\n");
        assertThat(json("config/graph/" + id + "?linksLimit=0")).isEmpty();
        assertThat(json("node?config=" + id + "&iri=" + EX + "bob").get("label").asText()).isEqualTo("Boss");
        // The literal-only properties query keeps both of alice's rdfs:label values, English and
        // Spanish.
        assertThat(json("properties?config=" + id + "&iri=" + EX + "alice").get("rdfs:label")).hasSize(2);
        // The built-in samples are listed first, followed by stored configs such as "People".
        assertThat(json("samples").findValuesAsText("name")).startsWith("Bare minimum", "Advanced").contains("People");

        // A PUT with only id and name drops startIRI. Loading the graph then has neither a start
        // IRI nor a graph query and answers 400.
        call(PUT, "config/" + id, Map.of("id", id, "name", "People"));
        ResponseEntity<String> noStart = call(GET, "config/graph/" + id, null);
        assertThat(noStart.getStatusCode().value()).isEqualTo(400);
        assertThat(noStart.getBody()).isEqualTo("Cannot load graph config. No start IRI or graph query.");
        call(DELETE, "config/" + id, null);
        assertThat(json("config").findValuesAsText("id")).doesNotContain(id);
    }

    @Test
    void savedGraphsAreKept() throws Exception {
        // Creating returns 201 with the new id in X-Saved-Graph-Id. Reusing the name "mine" is
        // rejected with 422.
        ResponseEntity<String> created = call(POST, "saved", Map.of("name", "mine", "data", Map.of("nodes", 1)));
        String id = created.getHeaders().getFirst("X-Saved-Graph-Id");
        assertThat(created.getStatusCode().value()).isEqualTo(201);
        assertThat(call(POST, "saved", Map.of("name", "mine")).getStatusCode().value()).isEqualTo(422);
        assertThat(json("saved").findValuesAsText("name")).contains("mine");
        assertThat(call(GET, "saved/unknown", null).getStatusCode().value()).isEqualTo(404);
        // PUT replaces both name and data, and data may be any JSON value, here the number 2.
        assertThat(call(PUT, "saved/" + id, Map.of("name", "ours", "data", 2)).getStatusCode().value()).isEqualTo(204);
        assertThat(json("saved/" + id).toString()).isEqualTo("{\"id\":\"" + id + "\",\"name\":\"ours\",\"data\":2}");
        // A fresh service over a new PersistedConfig sees the rename, so the update reached
        // persisted storage and not only the controller's instance.
        assertThat(new SavedGraphService(new PersistedConfig()).getSavedGraph(id).getName()).isEqualTo("ours");
        assertThat(call(DELETE, "saved/" + id, null).getStatusCode().value()).isEqualTo(204);
        assertThat(call(GET, "saved/" + id, null).getStatusCode().value()).isEqualTo(404);
    }
}
