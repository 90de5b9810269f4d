// Stand-in for the engine's parallel load: the transaction setting asking the engine to load a
// transaction's data on several threads. The stand-in store loads on one thread, so the mode is off.
package com.zenvatra.trree;

import org.eclipse.rdf4j.common.transaction.TransactionSetting;

public final class ParallelImport implements TransactionSetting {
	public static final ParallelImport INSTANCE = new ParallelImport();
	public static final boolean IS_PARALLEL_MODE_ENABLED = false;

	private ParallelImport() {
	}
}
