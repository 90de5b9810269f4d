// Stand-in for the cluster engine's replicated transaction log. No Raft runs in the stand-in, so
// no entry is ever appended and no operation ever locks the log: it only hands out a channel per
// repository.
package com.zenvatra.graphdb.raft.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class TransactionLog {
	private final Map<String, Integer> channels = new ConcurrentHashMap<>();

	/**
	 * @return the repository's channel; a repository gets the next free one on first use
	 */
	public int getChannelId(String repository) {
		synchronized (channels) {
			return channels.computeIfAbsent(repository, id -> channels.size() + 1);
		}
	}

	public Map<String, Integer> getChannelIds() {
		return Map.copyOf(channels);
	}

	/**
	 * @return the index of the last entry; 0 while the log is empty
	 */
	public long getLastLogIndex() {
		return 0;
	}

	/**
	 * @return the entry at the index; null, as the log holds none
	 */
	public LogEntry fetchLogEntry(long index) {
		return null;
	}

	/**
	 * Hands the last entry of each channel to the consumer: none, as the log holds none.
	 */
	public void verifyLastChannelEntries(Consumer<LogEntry> consumer) {
	}

	public boolean isLocked() {
		return false;
	}
}
