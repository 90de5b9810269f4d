// Stand-in for the database server's backup engine. A backup (or snapshot) is one tar archive:
// first "metadata.json" (the SnapshotMetadata), then for each chosen repository
// "repositories/<id>/config.ttl" (its configuration file) and "repositories/<id>/data.brf" (its
// explicit statements and namespaces in binary RDF, exported while its store is frozen), then, with
// system data, "system/<path>" for each file of the workbench folder under the work directory (the
// workbench's settings and accounts). Applying one re-creates or replaces its repositories while the
// server is locked for maintenance.
package com.zenvatra.graphdb.recovery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.graphdb.Config;
import com.zenvatra.graphdb.GraphDBRepositoryManager;
import com.zenvatra.graphdb.ServerMaintenanceListener;
import com.zenvatra.trree.OwlimSchemaRepository;
import com.zenvatra.trree.monitorRepository.MonitorRepository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.config.RepositoryConfigUtil;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

public final class RecoveryUtil {
	private static final String METADATA = "metadata.json";
	private static final String CONFIG = "config.ttl";
	private static final String DATA = "data.brf";
	private static final String SYSTEM = "system/";
	private static final Pattern ENTRY = Pattern.compile(
		"repositories/[^/]+/(config\\.ttl|data\\.brf)|system(/[\\w-][\\w.-]*)+");
	private static final long FREEZE_TIMEOUT_MS = 60_000;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private RecoveryUtil() {
	}

	public static Path resolveSnapshotDir() {
		return Path.of(Config.getWorkDirectory(), "recovery");
	}

	private static File systemDataDir() {
		return new File(Config.getWorkDirectory(), "workbench");
	}

	/**
	 * Refuses a repository list that names a repository the manager does not have.
	 */
	public static void validateRepositoriesPartialCreate(GraphDBRepositoryManager manager, SnapshotOptions options)
		throws BackupException {
		if (options.getRepositories() == null) {
			return;
		}
		Set<String> existing = manager.getRepositoryIDs();
		List<String> missing = options.getRepositories().stream().filter(id -> !existing.contains(id)).toList();
		if (!missing.isEmpty()) {
			throw new BackupException("Repositories do not exist: " + String.join(", ", missing));
		}
	}

	/**
	 * No list and an empty list (as a list sent between nodes arrives) both mean every repository.
	 */
	private static boolean isListed(SnapshotOptions options) {
		return options.getRepositories() != null && !options.getRepositories().isEmpty();
	}

	private static List<String> repositoriesToTake(SnapshotOptions options, GraphDBRepositoryManager manager) {
		if (!options.isWithRepositoryData()) {
			return List.of();
		}
		return isListed(options) ? options.getRepositories() : new ArrayList<>(manager.getRepositoryIDs());
	}

	/**
	 * Writes the snapshot archive into dest; a failed snapshot leaves no file behind.
	 */
	public static void createSnapshot(File source, File dest, SnapshotOptions options, GraphDBRepositoryManager manager)
		throws BackupException, IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
			createSnapshot(source, options, manager, out);
		} catch (BackupException | IOException | RuntimeException e) {
			Files.deleteIfExists(dest.toPath());
			throw e;
		}
	}

	/**
	 * Writes the snapshot archive of the data directory source into out, which is left open.
	 */
	public static void createSnapshot(File source, SnapshotOptions options, GraphDBRepositoryManager manager,
		OutputStream out) throws BackupException, IOException {
		List<String> repositories = repositoriesToTake(options, manager);
		Map<String, File> entries = new LinkedHashMap<>();
		List<File> exports = new ArrayList<>();
		try {
			for (String id : repositories) {
				File exported = File.createTempFile("backup-", ".brf");
				exports.add(exported);
				exportRepository(manager, id, exported);
				entries.put("repositories/" + id + "/" + CONFIG, new File(source, "repositories/" + id + "/" + CONFIG));
				entries.put("repositories/" + id + "/" + DATA, exported);
			}
			if (options.isWithSystemData() && systemDataDir().isDirectory()) {
				for (File file : FileUtils.listFiles(systemDataDir(), null, true)) {
					entries.put(SYSTEM + systemDataDir().toURI().relativize(file.toURI()).getPath(), file);
				}
			}
			long size = entries.values().stream().mapToLong(File::length).sum();
			TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			byte[] metadata = MAPPER.writeValueAsBytes(new SnapshotMetadata(repositories, options.isWithSystemData(), size));
			TarArchiveEntry metadataEntry = new TarArchiveEntry(METADATA);
			metadataEntry.setSize(metadata.length);
			tar.putArchiveEntry(metadataEntry);
			tar.write(metadata);
			tar.closeArchiveEntry();
			for (Map.Entry<String, File> entry : entries.entrySet()) {
				tar.putArchiveEntry(new TarArchiveEntry(entry.getValue(), entry.getKey()));
				Files.copy(entry.getValue().toPath(), tar);
				tar.closeArchiveEntry();
			}
			tar.finish();
			out.flush();
		} finally {
			exports.forEach(FileUtils::deleteQuietly);
		}
	}

	/**
	 * Exports the repository's explicit statements and namespaces; commits to its store wait meanwhile.
	 */
	private static void exportRepository(GraphDBRepositoryManager manager, String id, File target)
		throws BackupException, IOException {
		Repository repository = manager.getRepository(id);
		OwlimSchemaRepository store = repository instanceof MonitorRepository monitor ? monitor.getOwlimSail() : null;
		if (store != null && !store.tryFreezeStorage(FREEZE_TIMEOUT_MS)) {
			throw new BackupException("Could not freeze the storage of repository " + id);
		}
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
			RepositoryConnection connection = repository.getConnection()) {
			connection.export(Rio.createWriter(RDFFormat.BINARY, out));
		} finally {
			if (store != null) {
				store.resumeStorage();
			}
		}
	}

	public static SnapshotMetadata getSnapshotMetadata(File snapshot) throws IOException, RecoveryException {
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(snapshot)))) {
			return readMetadata(tar);
		}
	}

	private static SnapshotMetadata readMetadata(TarArchiveInputStream tar) throws SnapshotValidationException {
		try {
			TarArchiveEntry entry = tar.getNextEntry();
			if (entry != null && METADATA.equals(entry.getName())) {
				return MAPPER.readValue(CloseShieldInputStream.wrap(tar), SnapshotMetadata.class);
			}
		} catch (IOException e) {
			// no tar archive or no readable metadata: refused below
		}
		throw new SnapshotValidationException("Not a backup: it does not start with its metadata entry " + METADATA);
	}

	/**
	 * @return the repositories of the backup that the options apply: the listed ones, else all of them,
	 * none without repository data
	 */
	private static Set<String> repositoriesToApply(SnapshotMetadata metadata, SnapshotOptions options)
		throws SnapshotValidationException {
		List<String> inBackup = metadata.getRepositories();
		if (options.getRepositories() != null) {
			List<String> missing = options.getRepositories().stream().filter(id -> !inBackup.contains(id)).toList();
			if (!missing.isEmpty()) {
				throw new SnapshotValidationException("The backup does not hold the repositories: " + String.join(", ", missing));
			}
		}
		if (options.isWithSystemData() && !metadata.isWithUserData()) {
			throw new SnapshotValidationException("The backup does not hold system data");
		}
		if (!options.isWithRepositoryData()) {
			return Set.of();
		}
		return new LinkedHashSet<>(isListed(options) ? options.getRepositories() : inBackup);
	}

	/**
	 * Checks that the stream is a backup holding what the options ask for, hands its metadata to
	 * metadataConsumer, then copies it, entry by entry, into the stream that output gives for the
	 * repositories the restore touches, and closes that. A SnapshotValidationException comes before
	 * output is asked; a stream that cannot be read or written fails with a RecoveryException. The
	 * stand-in validates a stream the same way in and out of a cluster.
	 */
	public static void validateAndRecordBackup(InputStream in, SnapshotOptions options,
		Function<Collection<String>, OutputStream> output, GraphDBRepositoryManager manager, boolean inCluster,
		Consumer<SnapshotMetadata> metadataConsumer) throws RecoveryException {
		TarArchiveInputStream tar = new TarArchiveInputStream(in);
		SnapshotMetadata metadata = readMetadata(tar);
		Set<String> affected = new TreeSet<>(repositoriesToApply(metadata, options));
		metadataConsumer.accept(metadata);
		if (options.isCleanDataDir()) {
			affected.addAll(manager.getRepositoryIDs());
		}
		Set<String> names = new HashSet<>();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(output.apply(affected))) {
			out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			byte[] bytes = MAPPER.writeValueAsBytes(metadata);
			TarArchiveEntry metadataEntry = new TarArchiveEntry(METADATA);
			metadataEntry.setSize(bytes.length);
			out.putArchiveEntry(metadataEntry);
			out.write(bytes);
			out.closeArchiveEntry();
			for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
				if (!ENTRY.matcher(entry.getName()).matches()) {
					throw new RecoveryException("The backup holds an unknown entry: " + entry.getName());
				}
				names.add(entry.getName());
				out.putArchiveEntry(entry);
				IOUtils.copy(tar, out);
				out.closeArchiveEntry();
			}
		} catch (IOException e) {
			throw new RecoveryException("Could not record the backup: " + e.getMessage(), e);
		}
		for (String id : metadata.getRepositories()) {
			if (!names.contains("repositories/" + id + "/" + CONFIG) || !names.contains("repositories/" + id + "/" + DATA)) {
				throw new RecoveryException("The backup is incomplete: repository " + id + " lacks its configuration or data");
			}
		}
	}

	/**
	 * Applies the snapshot archive: with cleanDataDir every existing repository is removed first; each
	 * chosen repository of the archive replaces the one of the same id or is created; with system data
	 * the workbench folder is replaced by the archive's.
	 */
	public static void applySnapshot(File snapshot, SnapshotOptions options, GraphDBRepositoryManager manager)
		throws RecoveryException, IOException {
		Set<String> repositories = repositoriesToApply(getSnapshotMetadata(snapshot), options);
		ServerMaintenanceListener listener = manager.getMaintenanceListener();
		listener.lockForMaintenance();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(snapshot)))) {
			if (options.isCleanDataDir()) {
				for (String id : manager.getRepositoryIDs()) {
					manager.removeRepository(id);
				}
			}
			boolean systemDataCleared = false;
			for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
				if (!ENTRY.matcher(entry.getName()).matches()) {
					continue;
				}
				String[] path = entry.getName().split("/");
				if (path[0].equals("repositories") && repositories.contains(path[1])) {
					String id = path[1];
					if (path[2].equals(CONFIG)) {
						if (manager.hasRepositoryConfig(id)) {
							manager.removeRepository(id);
						}
						manager.addRepositoryConfig(RepositoryConfigUtil.getRepositoryConfig(
							Rio.parse(CloseShieldInputStream.wrap(tar), manager.getRepositoryDir(id).toURI().toString(),
								RDFFormat.TURTLE), id));
					} else {
						try (RepositoryConnection connection = manager.getRepository(id).getConnection()) {
							connection.add(CloseShieldInputStream.wrap(tar), RDFFormat.BINARY);
						}
					}
				} else if (path[0].equals("system") && options.isWithSystemData()) {
					if (!systemDataCleared) {
						FileUtils.deleteDirectory(systemDataDir());
						systemDataCleared = true;
					}
					Path file = new File(systemDataDir(), entry.getName().substring(SYSTEM.length())).toPath();
					Files.createDirectories(file.getParent());
					Files.copy(tar, file, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			listener.unlockAfterMaintenance();
		}
	}

	public static long checkS3ReposAndEstimatePartSize(SnapshotOptions options, GraphDBRepositoryManager manager)
		throws BackupException {
		return estimatePartSize(options, manager, 5L << 20, 10_000);
	}

	public static long checkAzureReposAndEstimatePartSize(SnapshotOptions options, GraphDBRepositoryManager manager)
		throws BackupException {
		return estimatePartSize(options, manager, 4L << 20, 50_000);
	}

	public static long checkGCloudReposAndEstimatePartSize(SnapshotOptions options, GraphDBRepositoryManager manager)
		throws BackupException {
		return estimatePartSize(options, manager, 5L << 20, 10_000);
	}

	/**
	 * @return the part size that fits the chosen repositories' folders and the system data into at
	 * most maxParts parts, at least minPart
	 */
	private static long estimatePartSize(SnapshotOptions options, GraphDBRepositoryManager manager, long minPart,
		int maxParts) throws BackupException {
		validateRepositoriesPartialCreate(manager, options);
		long size = repositoriesToTake(options, manager).stream()
			.mapToLong(id -> FileUtils.sizeOfDirectory(manager.getRepositoryDir(id))).sum();
		if (options.isWithSystemData() && systemDataDir().isDirectory()) {
			size += FileUtils.sizeOfDirectory(systemDataDir());
		}
		return Math.max(minPart, size / maxParts + 1);
	}
}
