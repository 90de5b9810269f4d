// Stand-in for the cluster engine's transaction log entry: its index, the channel (repository) it
// belongs to and that repository's fingerprint after the entry.
package com.zenvatra.graphdb.raft.storage;

public class LogEntry {
	private final long index;
	private final int channel;
	private final String repository;
	private final String fingerprint;

	public LogEntry(long index, int channel, String repository, String fingerprint) {
		this.index = index;
		this.channel = channel;
		this.repository = repository;
		this.fingerprint = fingerprint;
	}

	public long getIndex() {
		return index;
	}

	public int getChannel() {
		return channel;
	}

	public String getRepository() {
		return repository;
	}

	public String getFingerprint() {
		return fingerprint;
	}
}
