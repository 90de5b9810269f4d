/*
 * Tests the local backup, restore and snapshot paths of RecoveryService against the two
 * repositories that the base class creates. Backups are written to byte arrays and read back as
 * tar archives to check their entry names, and restores are checked through statement counts. One
 * test uses an output stream that, on its first write, reads the in-progress status and tries
 * concurrent operations. This shows the busy state lasts for the whole backup and is cleared
 * afterwards. Other tests cover which repositories an operation affects, and the refusal of bad
 * requests without any partial change.
 */
package com.zenvatra.forest.recovery;

import static com.zenvatra.forest.recovery.BackupOperationStatus.BackupOperationInProgress.CREATE_BACKUP_IN_PROGRESS;
import static com.zenvatra.forest.recovery.BackupOperationStatus.BackupOperationInProgress.RESTORE_BACKUP_IN_PROGRESS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zenvatra.forest.persistence.PersistedConfig;
import com.zenvatra.graphdb.recovery.SnapshotMetadata;
import com.zenvatra.graphdb.recovery.SnapshotOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RecoveryServiceTest extends RecoveryTestBase {
	/**
	 * Used to show that restoring system data replaces settings stored after the backup was taken.
	 */
	@Autowired
	PersistedConfig persistedConfig;

	byte[] backup(SnapshotOptions options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		recovery.createBackup(options, out, "test");
		return out.toByteArray();
	}

	/**
	 * Names are returned in archive order, which the startsWith and containsExactly checks rely
	 * on.
	 */
	static List<String> entries(byte[] backup) throws IOException {
		List<String> names = new ArrayList<>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new ByteArrayInputStream(backup))) {
			// getNextEntry returns null after the last entry, which ends the loop.
			for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	@Test
	void backupHoldsTheChosenRepositoriesAndIsReportedWhileItRuns() throws Exception {
		// Holds what is observed mid-backup, so it can be asserted after createBackup returns.
		List<String> seen = new ArrayList<>();
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void write(byte[] b, int off, int len) {
				// Only the first chunk of the backup triggers the checks; later writes go straight
				// through.
				if (seen.isEmpty()) {
					// The message is a template with one %s, and "delete" makes it "Can not delete
					// while creating backup."
					seen.add(String.format(recovery.getRecoveryOperationInProgress().getErrorMsg(), "delete"));
					seen.add(recovery.getBackupOperationStatus().getOperation() + " " + recovery.getBackupOperationStatus().getUsername());
					assertThatThrownBy(() -> backup(options())).hasMessage(RecoveryService.CANNOT_CREATE_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING);
					assertThatThrownBy(() -> recovery.applyBackup(new ByteArrayInputStream(new byte[0]), options()))
						.hasMessage(RecoveryService.CANNOT_RESTORE_FROM_BACKUP_ANOTHER_BACKUP_PROCESS_IS_ALREADY_RUNNING);
				}
				// Without passing the bytes on, out would stay empty and the entry checks below
				// would fail.
				super.write(b, off, len);
			}
		};
		recovery.createBackup(options().setWithSystemData(true), out, "test");

		assertThat(seen).containsExactly("Can not delete while creating backup.", "CREATE_BACKUP_IN_PROGRESS admin");
		assertThat(recovery.getRecoveryOperationInProgress()).isNull();
		assertThat(recovery.getBackupOperationStatus()).isNull();
		// The metadata comes first, then the configuration and data of each repository, then
		// system entries. startsWith allows for further system entries after settings.json.
		assertThat(entries(out.toByteArray())).startsWith("metadata.json", "repositories/rec1/config.ttl",
			"repositories/rec1/data.brf", "repositories/rec2/config.ttl", "repositories/rec2/data.brf", "system/settings.json");
		// Selecting rec2 without system data leaves exactly three entries.
		assertThat(entries(backup(options("rec2")))).containsExactly("metadata.json", "repositories/rec2/config.ttl",
			"repositories/rec2/data.brf");
		// With no repository list set, the data of both test repositories is still included;
		// contains allows for other repositories in the location.
		assertThat(entries(backup(new SnapshotOptions().setWithRepositoryData(true)))).contains("repositories/rec1/data.brf",
			"repositories/rec2/data.brf");
	}

	@Test
	void restoreBringsBackDeletedAndChangedRepositoriesAndTheSystemData() throws Exception {
		byte[] backup = backup(options().setWithSystemData(true));
		// Three changes after the backup: rec1 is removed, rec2 gains a statement and a new
		// settings map is stored.
		location.removeRepository("rec1");
		update("rec2", "INSERT DATA { <urn:b> <urn:p> \"z\" }");
		persistedConfig.saveMap("recoveryTest", Map.of("k", "v"), String.class);

		// No repository list is given, so every repository in the backup is restored. The settings
		// map saved after the backup comes back empty, which shows system data was overwritten.
		recovery.applyBackup(new ByteArrayInputStream(backup), new SnapshotOptions().setWithRepositoryData(true).setWithSystemData(true));
		assertThat(count("rec1")).isEqualTo(2);
		assertThat(count("rec2")).isEqualTo(2);
		assertThat(persistedConfig.getMap("recoveryTest", String.class)).isEmpty();

		location.removeRepository("rec1");
		update("rec2", "INSERT DATA { <urn:b> <urn:p> \"z\" }");
		// Restoring only rec1 recreates it even though it was removed, while rec2 keeps its extra
		// statement (3).
		recovery.applyBackup(new ByteArrayInputStream(backup), options("rec1"));
		assertThat(count("rec1")).isEqualTo(2);
		assertThat(count("rec2")).isEqualTo(3);
	}

	@Test
	void snapshotsAreCreatedListedAppliedAndDeleted() throws Exception {
		recovery.createSnapshot("snap1", options());
		assertThat(recovery.getSnapshots()).anySatisfy(snapshot -> {
			// Each listed snapshot is a map with its name, its repositories, a positive size and a
			// creation date.
			assertThat(snapshot).containsEntry("name", "snap1").containsEntry("repositories", REPOSITORIES)
				.containsKeys("size", "dateCreated");
			assertThat((long) snapshot.get("size")).isPositive();
		});
		update("rec1", "DELETE WHERE { ?s ?p ?o }");
		recovery.applySnapshot("snap1", options());
		assertThat(count("rec1")).isEqualTo(2);

		// A second snapshot under an existing name is refused.
		assertThatThrownBy(() -> recovery.createSnapshot("snap1", options())).hasMessage("Backup snap1 already exists.");
		recovery.deleteSnapshotOrThrow("snap1");
		assertThat(recovery.getSnapshots()).noneSatisfy(snapshot -> assertThat(snapshot).containsEntry("name", "snap1"));
		// After deletion, both applying and deleting the snapshot report it as not found.
		assertThatThrownBy(() -> recovery.applySnapshot("snap1", options())).hasMessage("Backup not found: snap1");
		assertThatThrownBy(() -> recovery.deleteSnapshotOrThrow("snap1")).hasMessage("Backup not found: snap1");
	}

	@Test
	void affectedRepositoriesFollowTheOptionsAndTheBackup() {
		// With no repository list, a backup affects every repository in the current location.
		assertThat(recovery.resolveAffectedRepositories(CREATE_BACKUP_IN_PROGRESS, new SnapshotOptions()))
			.isEqualTo(location.getRepositoryIDs()).contains("rec1", "rec2");
		assertThat(recovery.resolveAffectedRepositories(CREATE_BACKUP_IN_PROGRESS, options("rec1"))).containsExactly("rec1");
		// Restoring with a clean data directory affects all existing repositories plus the
		// requested ones, even "x", which does not exist.
		assertThat(recovery.resolveAffectedRepositories(RESTORE_BACKUP_IN_PROGRESS, options("x").setCleanDataDir(true)))
			.containsAll(location.getRepositoryIDs()).contains("x");
		// Once snapshot metadata is set, a restore without a repository list takes its
		// repositories from the metadata, here just "m".
		recovery.setSnapshotMetadata(new SnapshotMetadata(List.of("m"), false, 0));
		assertThat(recovery.resolveAffectedRepositories(RESTORE_BACKUP_IN_PROGRESS, new SnapshotOptions())).containsExactly("m");
	}

	@Test
	void wrongRequestsAreRefusedAndChangeNothing() throws Exception {
		// Naming any repository that does not exist refuses the whole backup.
		assertThatThrownBy(() -> backup(options("rec1", "nope"))).hasMessage("Repositories do not exist: nope");
		// rec1 is emptied after its backup, so any restore that partly ran would change the count
		// checked at the end.
		byte[] backup = backup(options("rec1"));
		update("rec1", "DELETE WHERE { ?s ?p ?o }");
		// Input that does not begin with the metadata.json entry is rejected as no backup at all.
		assertThatThrownBy(() -> recovery.applyBackup(new ByteArrayInputStream("no backup".getBytes()), options()))
			.hasMessage("Not a backup: it does not start with its metadata entry metadata.json");
		// options() asks for rec1 and rec2, but the backup holds only rec1.
		assertThatThrownBy(() -> recovery.applyBackup(new ByteArrayInputStream(backup), options()))
			.hasMessage("The backup does not hold the repositories: rec2");
		assertThatThrownBy(() -> recovery.applyBackup(new ByteArrayInputStream(backup), options("rec1").setWithSystemData(true)))
			.hasMessage("The backup does not hold system data");
		// Only the first half of the bytes is offered, so the archive ends before rec1 has both
		// its configuration and its data.
		assertThatThrownBy(() -> recovery.applyBackup(new ByteArrayInputStream(backup, 0, backup.length / 2), options("rec1")))
			.hasMessage("The backup is incomplete: repository rec1 lacks its configuration or data");
		// rec1 is still empty, so none of the refused restores wrote anything.
		assertThat(count("rec1")).isZero();
		// A failed request must still release the busy state.
		assertThat(recovery.getRecoveryOperationInProgress()).isNull();
	}
}
