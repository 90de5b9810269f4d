// Stand-in for the database server's settings holder: system properties first, then
// <graphdb.home>/conf/graphdb.properties. Static, so it is usable before Spring starts.
package com.zenvatra.graphdb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class Config {
	private static volatile Properties fileProperties;
	private static volatile String loadedFor;

	private Config() {
	}

	public static String getHomeDirectory() {
		return new File(System.getProperty("graphdb.home", System.getProperty("user.dir"))).getAbsolutePath();
	}

	private static Properties fileProperties() {
		String home = getHomeDirectory();
		if (!home.equals(loadedFor)) {
			Properties properties = new Properties();
			Path file = Path.of(home, "conf", "graphdb.properties");
			if (Files.isRegularFile(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					properties.load(in);
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read " + file, e);
				}
			}
			fileProperties = properties;
			loadedFor = home;
		}
		return fileProperties;
	}

	public static String getProperty(String name) {
		String value = System.getProperty(name);
		return value != null ? value : fileProperties().getProperty(name);
	}

	public static String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return value != null ? value : defaultValue;
	}

	public static int getPropertyAsInt(String name, int defaultValue) {
		String value = getProperty(name);
		return value != null ? Integer.parseInt(value.trim()) : defaultValue;
	}

	public static long getPropertyAsLong(String name, long defaultValue) {
		String value = getProperty(name);
		return value != null ? Long.parseLong(value.trim()) : defaultValue;
	}

	public static float getPropertyAsFloat(String name, float defaultValue) {
		String value = getProperty(name);
		return value != null ? Float.parseFloat(value.trim()) : defaultValue;
	}

	public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		String value = getProperty(name);
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	private static String homeSubdirectory(String setting, String name) {
		return getProperty(setting, getHomeDirectory() + File.separator + name);
	}

	public static String getDataDirectory() {
		return homeSubdirectory("graphdb.home.data", "data");
	}

	public static String getWorkDirectory() {
		return homeSubdirectory("graphdb.home.work", "work");
	}

	public static String getConfDirectory() {
		return homeSubdirectory("graphdb.home.conf", "conf");
	}

	public static String getLogsDirectory() {
		return homeSubdirectory("graphdb.home.logs", "logs");
	}

	public static String getHostname() {
		return getProperty("graphdb.hostname", "localhost");
	}

	public static int getHttpPort() {
		return getPropertyAsInt("graphdb.connector.port", 7200);
	}

	/**
	 * The gRPC port of this node; by default 100 above the HTTP port.
	 */
	public static int getRPCPort() {
		return getPropertyAsInt("graphdb.rpc.port", getHttpPort() + 100);
	}

	/**
	 * host:port under which the other cluster nodes reach this node's gRPC server.
	 */
	public static String getRPCAddress() {
		return getProperty("graphdb.rpc.address", getHostname() + ":" + getRPCPort());
	}

	/**
	 * The configured external URL, or null when none is set.
	 */
	public static String getExternalUrl() {
		return stripSlash(getProperty("graphdb.external-url"));
	}

	/**
	 * The configured external URL, else this node's address built from the settings.
	 */
	public static String getExternalUrl(String referer) {
		String url = getExternalUrl();
		return url != null ? url : "http://" + getHostname() + ":" + getHttpPort();
	}

	/**
	 * The configured external URL, else the address the request came to.
	 */
	public static String getExternalUrl(String referer, String scheme, String serverName, int port) {
		String url = getExternalUrl();
		return url != null ? url : scheme + "://" + serverName + ":" + port;
	}

	/**
	 * The configured internal URL, else the external one.
	 */
	public static String getInternalUrl(String referer, String scheme, String serverName, int port) {
		String url = stripSlash(getProperty("graphdb.internal-url"));
		return url != null ? url : getExternalUrl(referer, scheme, serverName, port);
	}

	private static String stripSlash(String url) {
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
