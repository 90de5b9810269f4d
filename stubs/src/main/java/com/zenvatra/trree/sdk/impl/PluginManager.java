// Stand-in for the database engine's plugin manager of a store. The stand-in store runs no
// plugins, so there is never a plugin to initialise or an operation of one to wait for.
package com.zenvatra.trree.sdk.impl;

import org.eclipse.rdf4j.sail.SailConnection;

public class PluginManager {

	public void waitForPluginsInitialization() {
	}

	public void waitPluginsUninterruptibleWithTimeout(SailConnection connection) {
	}
}
