/*
 * Tests the JSON-LD parser and writer that Rio supplies for RDFFormat.JSONLD. It parses a sample
 * document into statements and namespaces, loads a context from a file URI and rejects broken
 * JSON. It writes the sample in four profiles and parses each output back. It also reads profiles
 * and Link values with JsonLDUtils, which must see the whitelist property before it loads.
 */
package com.zenvatra.forest.core.jsonld;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zenvatra.forest.core.jsonld.settings.GraphDBJSONLDMode;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.BasicWriterSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * JsonLDUtils reads graphdb.jsonld.whitelist once, when it loads, so it is set here first.
 */
class JsonLD11Test {
    static {
        System.setProperty("graphdb.jsonld.whitelist", "http://example.org/*, file:*");
    }

    private static final String DOC = """
            {"@context": {"ex": "http://example.org/", "@vocab": "http://schema.org/",
                          "xsd": "http://www.w3.org/2001/XMLSchema#"},
             "@id": "ex:alice", "@type": "Person",
             "name": {"@value": "Alice", "@language": "en"},
             "age": {"@value": "42", "@type": "xsd:integer"},
             "knows": {"name": "Bob"}}""";

    /**
     * Asserts that Rio's JSON-LD parser is the GraphDB one, so every parse in these tests goes
     * through it.
     */
    private static Model parse(String json) throws Exception {
        assertThat(Rio.createParser(RDFFormat.JSONLD)).isInstanceOf(GraphDBJSONLD11Parser.class);
        return Rio.parse(new StringReader(json), RDFFormat.JSONLD);
    }

    @Test
    void parsesStatementsAndNamespacesAndRejectsMalformedJson(@TempDir Path dir) throws Exception {
        Model model = parse(DOC);
        Model expected = Rio.parse(new StringReader("""
                @prefix s: <http://schema.org/> .
                <http://example.org/alice> a s:Person ; s:name "Alice"@en ; s:age 42 ; s:knows [ s:name "Bob" ] ."""),
                RDFFormat.TURTLE);
        // Isomorphism is needed because the blank node for Bob gets different labels in the two
        // models.
        assertThat(Models.isomorphic(model, expected)).isTrue();
        assertThat(model.getNamespace("ex")).hasValueSatisfying(ns -> assertThat(ns.getName()).isEqualTo("http://example.org/"));
        // The @vocab mapping is kept as the namespace with the empty prefix.
        assertThat(model.getNamespace("")).hasValueSatisfying(ns -> assertThat(ns.getName()).isEqualTo("http://schema.org/"));
        Path context = Files.writeString(dir.resolve("context.jsonld"), "{\"@context\": {\"@vocab\": \"http://schema.org/\"}}");
        // The context is referenced by file URI, matching the file:* pattern. Plain equality works
        // because this model has no blank nodes.
        assertThat(parse("{\"@context\": \"" + context.toUri() + "\", \"@id\": \"http://example.org/bob\", \"name\": \"Bob\"}"))
                .isEqualTo(Rio.parse(new StringReader("<http://example.org/bob> <http://schema.org/name> \"Bob\" ."), RDFFormat.TURTLE));
        assertThatThrownBy(() -> parse("{\"@id\": ")).isInstanceOf(RDFParseException.class);
    }

    @Test
    void writesEachModeSoThatItParsesBack(@TempDir Path dir) throws Exception {
        Model model = parse(DOC);
        Path frame = Files.writeString(dir.resolve("frame.jsonld"), "{\"@type\": \"http://schema.org/Person\"}");
        for (String profile : new String[] {"expanded", "compacted", "flattened", "framed"}) {
            StringWriter out = new StringWriter();
            RDFWriter writer = Rio.createWriter(RDFFormat.JSONLD, out);
            assertThat(writer).isInstanceOf(GraphDBJSONLD11Writer.class);
            // Only the framed profile gets a link, the frame file, which picks Person nodes.
            String link = profile.equals("framed") ? "<" + frame.toUri() + ">" : null;
            ((GraphDBJSONLD11Writer) writer).setProfile(JsonLDUtils.parseProfile(
                    "application/ld+json;profile=http://www.w3.org/ns/json-ld#" + profile, link));
            // Pretty printing is on, so each output must contain line breaks.
            writer.getWriterConfig().set(BasicWriterSettings.PRETTY_PRINT, true);
            Rio.write(model, writer);
            String json = out.toString();
            assertThat(json).contains("\n");
            // Each profile must round-trip to a model isomorphic to the parsed sample.
            assertThat(Models.isomorphic(parse(json), model)).as(profile).isTrue();
            if (profile.equals("compacted")) {
                // Compacted output keeps the ex prefix from the parsed namespaces and shortens the
                // subject IRI with it.
                assertThat(json).contains("\"ex\": \"http://example.org/\"").contains("\"ex:alice\"");
            }
            if (profile.equals("framed")) {
                // The frame picks the one Person as the top node, with no @graph around it.
                assertThat(json).startsWith("{").doesNotContain("@graph");
            }
        }
    }

    @Test
    void profileModeAndWhitelistedLink() {
        JsonLDUtils.JsonLDProfile profile = JsonLDUtils.parseProfile(
                Optional.of("application/ld+json;profile=http://www.w3.org/ns/json-ld#flattened"),
                Optional.of("<http://example.org/context.jsonld>; rel=\"http://www.w3.org/ns/json-ld#context\""));
        assertThat(profile.mode).isEqualTo(GraphDBJSONLDMode.FLATTENED);
        assertThat(profile.link).hasToString("http://example.org/context.jsonld");
        // other.org matches no whitelist pattern, so parseProfile throws InvalidLinkException.
        assertThatThrownBy(() -> JsonLDUtils.parseProfile("application/ld+json", "<http://other.org/context.jsonld>"))
                .isInstanceOf(InvalidLinkException.class);
        // The whitelist sits in a static field. It is cleared to provoke
        // NoWhitelistPatternsException and restored in finally so later tests still see the
        // configured patterns.
        Object whitelist = ReflectionTestUtils.getField(JsonLDUtils.class, "configuredWhitelistedLinks");
        ReflectionTestUtils.setField(JsonLDUtils.class, "configuredWhitelistedLinks", null);
        try {
            assertThatThrownBy(() -> JsonLDUtils.parseProfile("application/ld+json", "<http://example.org/context.jsonld>"))
                    .isInstanceOf(NoWhitelistPatternsException.class);
        } finally {
            ReflectionTestUtils.setField(JsonLDUtils.class, "configuredWhitelistedLinks", whitelist);
        }
    }
}
