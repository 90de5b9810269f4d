// Stand-in for the database engine's state of a repository kept in its folder (owlim.properties):
// the numbers of statements, explicit statements and entities, the fingerprint of its content and
// its namespaces, written by the store stand-in after every commit and readable while the
// repository is not running.
package com.zenvatra.trree;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.SailConnection;

public class PersistedRepositoryState {
	private static final String FILE = "owlim.properties";
	private static final String NAMESPACE = "namespace.";

	private final Properties properties;

	private PersistedRepositoryState(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return the state kept in the repository folder, empty when there is none or it is unreadable
	 */
	public static Optional<PersistedRepositoryState> read(File repositoryDir) {
		File file = new File(repositoryDir, FILE);
		if (!file.isFile()) {
			return Optional.empty();
		}
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
			return Optional.of(new PersistedRepositoryState(properties));
		} catch (IOException | IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/**
	 * Counts the store's statements and entities and keeps them in its folder, with its
	 * fingerprint and namespaces.
	 */
	static void write(OwlimSchemaRepository store) {
		long total = 0;
		long explicit;
		Set<Value> entities = new HashSet<>();
		try (SailConnection connection = store.getConnection()) {
			explicit = connection.size();
			try (var statements = connection.getStatements(null, null, null, true)) {
				while (statements.hasNext()) {
					Statement st = statements.next();
					total++;
					entities.add(st.getSubject());
					entities.add(st.getPredicate());
					entities.add(st.getObject());
					if (st.getContext() != null) {
						entities.add(st.getContext());
					}
				}
			}
		}
		Properties properties = new Properties();
		properties.setProperty("statements", Long.toString(total));
		properties.setProperty("explicitStatements", Long.toString(explicit));
		properties.setProperty("entities", Integer.toString(entities.size()));
		properties.setProperty("fingerprint", store.getFingerprint());
		store.getNamespaceMappings().forEach((prefix, name) -> properties.setProperty(NAMESPACE + prefix, name));
		try (OutputStream out = Files.newOutputStream(new File(store.getDataDir(), FILE).toPath())) {
			properties.store(out, "Repository state");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private long number(String key) {
		return Long.parseLong(properties.getProperty(key, "0").trim());
	}

	public long getNumberOfStatements() {
		return number("statements");
	}

	public long getNumberOfExplicitStatements() {
		return number("explicitStatements");
	}

	public long getNumberOfEntities() {
		return number("entities");
	}

	public Optional<String> getFingerprint() {
		return Optional.ofNullable(properties.getProperty("fingerprint"));
	}

	/**
	 * @return the namespaces by prefix, in prefix order
	 */
	public Map<String, String> getNamespaces() {
		Map<String, String> namespaces = new TreeMap<>();
		properties.stringPropertyNames().stream().filter(key -> key.startsWith(NAMESPACE))
			.forEach(key -> namespaces.put(key.substring(NAMESPACE.length()), properties.getProperty(key)));
		return namespaces;
	}
}
