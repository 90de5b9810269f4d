// Stand-in for the cluster engine's record of this node's cluster group: a file under the data
// directory; the cluster is disabled while none is recorded. Recording a group needs a licence.
package com.zenvatra.raft.config;

import com.zenvatra.graphdb.Config;
import com.zenvatra.license.License;
import com.zenvatra.license.LicenseRegistry;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class ClusterConfigService {

	public static ClusterConfigService defaultService() {
		return new ClusterConfigService();
	}

	protected File file() {
		return new File(Config.getDataDirectory(), "cluster-config.ser");
	}

	public boolean isClusterEnabled() {
		return file().isFile();
	}

	public void recordClusterGroup(ClusterConfig clusterConfig) {
		if (!LicenseRegistry.getInstance().hasCapability(License.Capability.CLUSTER)) {
			throw new IllegalStateException("The license of this node does not allow a cluster.");
		}
		file().getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file().toPath()))) {
			out.writeObject(clusterConfig);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ClusterConfig fetchClusterConfig() {
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file().toPath()))) {
			return (ClusterConfig) in.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeClusterGroup() {
		file().delete();
	}
}
